// Replaces the media server's AMF library: an AMF0 number, boolean, string or null.
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

public class AMFDataItem extends AMFData
{
	final Object value;

	public AMFDataItem(Object value)
	{
		this.value = value;
	}

	@Override
	public void serialize(DataOutputStream out) throws IOException
	{
		if (value instanceof Number)
		{
			out.write(0);
			out.writeDouble(((Number) value).doubleValue());
		}
		else if (value instanceof Boolean)
		{
			out.write(1);
			out.write((Boolean) value ? 1 : 0);
		}
		else if (value instanceof String)
		{
			out.write(2);
			writeString(out, (String) value);
		}
		else
			out.write(5);
	}
}
