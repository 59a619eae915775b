// Replaces the media server's AMF library: one audio, video or data packet of a stream.
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

public class AMFPacket
{
	private final int type;
	private final long absTimecode;
	private final byte[] data;

	public AMFPacket(int type, long absTimecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public int getSize()
	{
		return data.length;
	}

	public int getFirstByte()
	{
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return data[1] & 0xFF;
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(data);
	}
}
