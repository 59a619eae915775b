// Replaces the media server's AMF library: an AMF0 object or ECMA array, its keys in order.
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class AMFDataMixedArray extends AMFData
{
	private final Map<String, AMFData> members = new LinkedHashMap<>();
	private final int marker;

	public AMFDataMixedArray()
	{
		marker = 8;
	}

	AMFDataMixedArray(ByteBuffer in, int marker)
	{
		this.marker = marker;
		if (marker == 8)
			in.getInt();
		while (true)
		{
			String key = readString(in);
			if (key.isEmpty() && in.get(in.position()) == 9)
			{
				in.get();
				break;
			}
			members.put(key, deserialize(in));
		}
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public void put(String key, AMFData value)
	{
		members.put(key, value);
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException
	{
		out.write(marker);
		if (marker == 8)
			out.writeInt(members.size());
		for (Map.Entry<String, AMFData> member : members.entrySet())
		{
			writeString(out, member.getKey());
			member.getValue().serialize(out);
		}
		out.write(new byte[] {0, 0, 9});
	}
}
