// Stands in for the media server's IMediaWriter interface.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	void setParent(IMediaStream mediaStream);

	void writePackets(List audioData, List videoData, List dataData, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataFlags, boolean isFirstSegment, boolean isLastSegment);

	Map getExtraMetadata();

	void putMetaData(String key, AMFData metaData);
}
