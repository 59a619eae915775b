// Replaces the media server's AMF library: the base of AMF0 values, which read and write themselves.
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public abstract class AMFData
{
	public abstract void serialize(DataOutputStream out) throws IOException;

	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			serialize(new DataOutputStream(bytes));
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	static AMFData deserialize(ByteBuffer in)
	{
		// Only markers 0, 1, 2, 3, 5 and 8 are read here; any other AMF0 type, such as strict
		// array 10 or date 11, throws, which makes an AMFDataList fail.
		int marker = in.get();
		switch (marker)
		{
			case 0:
				return new AMFDataItem(in.getDouble());
			case 1:
				return new AMFDataItem(in.get() != 0);
			case 2:
				return new AMFDataItem(readString(in));
			case 3:
			case 8:
				return new AMFDataMixedArray(in, marker);
			case 5:
				return new AMFDataItem(null);
			default:
				throw new IllegalArgumentException("unknown AMF0 marker " + marker);
		}
	}

	static String readString(ByteBuffer in)
	{
		byte[] bytes = new byte[in.getShort() & 0xFFFF];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
