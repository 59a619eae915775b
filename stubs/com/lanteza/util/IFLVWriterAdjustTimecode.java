// Replaces the media server's IFLVWriterAdjustTimecode interface.
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int dataLen, long timecode);
}
