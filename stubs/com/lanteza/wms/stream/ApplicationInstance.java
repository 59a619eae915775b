// Stands in for the media server's application instance: it logs what the writer tells it.
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;

public class ApplicationInstance
{
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map extraMetadata)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("add metadata to " + stream.getStreamFileForWrite() + ": " + extraMetadata.keySet());
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("write complete: " + file);
	}
}
