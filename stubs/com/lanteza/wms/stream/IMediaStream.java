// Stands in for the media server's IMediaStream interface.
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStream
{
	File getStreamFileForWrite();

	boolean isAppend();

	MediaStreamMap getStreams();
}
