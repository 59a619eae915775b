// Replaces the media server's AMF library: the AMF0 values of a data packet, in order.
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList extends AMFData
{
	private final List<AMFData> values = new ArrayList<>();

	public AMFDataList(ByteBuffer in)
	{
		while (in.hasRemaining())
			values.add(deserialize(in));
	}

	public int size()
	{
		return values.size();
	}

	public AMFData get(int index)
	{
		return values.get(index);
	}

	public void remove(int index)
	{
		values.remove(index);
	}

	public String getString(int index)
	{
		AMFData value = values.get(index);
		return value instanceof AMFDataItem && ((AMFDataItem) value).value instanceof String ? (String) ((AMFDataItem) value).value : null;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException
	{
		for (AMFData value : values)
			value.serialize(out);
	}
}
