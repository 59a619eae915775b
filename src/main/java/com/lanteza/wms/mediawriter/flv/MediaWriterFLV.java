/*
 * Writes batches of audio, video and data packets into one FLV stream file, one call per segment.
 * On the first segment it either resumes an existing file from its last timecode and header flags,
 * or versions or deletes it and writes a fresh header, using the first metadata packet when one is
 * found. Later segments append. In key-frame mode, packets are interleaved, gated until a video
 * key frame and rebased. Otherwise FLVUtils writes them. The last segment patches the header flags
 * and duration and notifies the application once. setParent must run before writePackets, and
 * timecode and key-frame state carry over between calls.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes passed to FLVUtils. All three are seeded with the start timecode on each
	 * first segment, and outside key-frame mode their maximum becomes the duration.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	
	/**
	 * Keys here are merged into the metadata array or handed to writeHeader. putMetaData fills
	 * this map, and setExtraMetadata can replace it.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<>();

	/**
	 * When set, an existing file that is not being appended to is versioned instead of deleted.
	 */
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean dataWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	/**
	 * Set together with waitForVideoKeyFrame by its setter, and chooses the interleaving path in
	 * writePackets.
	 */
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest output timecode written in key-frame mode, used as the duration on the last segment.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode in key-frame mode: the last timecode of an appended
	 * file, otherwise 0.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	
	/**
	 * Re-armed on each first segment and cleared after notifying, so completion is reported once
	 * per file.
	 */
	protected boolean notifyWriteComplete = true;
	
	protected boolean hasAudio = false;
	protected boolean hasVideo = false;
	/**
	 * Header flags read from a file being appended to. They are OR-ed with this run's audio and
	 * video bits at the end.
	 */
	protected byte audioVideoFlags = 0;
	
	private boolean useCalculatedAudioTimecodes = true;
	
	/**
	 * Absolute timecode of the first packet actually written. Later packets are written relative
	 * to it, so a first packet at 5000 ms goes out at 0 and one at 5040 ms at 40.
	 */
	private long firstRealFrameTC = 0;

	public MediaWriterFLV()
	{
	}

	@Override
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	@Override
	public void setParent(IMediaStream mediaStream)
	{
		this.parent = mediaStream;
	}

	@Override
	public void writePackets(List audioData, List videoData, List dataData, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataFlags, boolean isFirstSegment, boolean isLastSegment)
	{
		long startTC = 0;
		// parent must already be set, since it is dereferenced here without a check.
		File streamFile = parent.getStreamFileForWrite();
		boolean isAppend = parent.isAppend();

		if (isFirstSegment)
		{
			if (streamFile.exists())
			{
				if (isAppend)
				{
					// Appending resumes after the file's last tag and keeps its existing audio and
					// video flags.
					startTC = FLVUtils.getLastTC(streamFile);
					audioVideoFlags = FLVUtils.getHeaderFlags(streamFile);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(streamFile);
					else
					{
						try
						{
							streamFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
				isAppend = false;

			currentTCs[0] = startTC;
			currentTCs[1] = startTC;
			currentTCs[2] = startTC;
			waitForKeyStartTC = startTC;
			notifyWriteComplete = true;
		}
		else
			isAppend = true;

		FileOutputStream out = null;
		try
		{
			// These checks only log a warning. Opening is still attempted, and a failure lands in
			// the catch below.
			if (streamFile.getParentFile() == null)
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(StringDecoder.decode("", 3) + streamFile.getPath());
			else if (!streamFile.getParentFile().exists())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(StringDecoder.decode("", 200) + streamFile.getParentFile().getPath());
			else if (streamFile.exists() && !streamFile.canWrite())
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(StringDecoder.decode("", 104) + streamFile.getPath());

			out = new FileOutputStream(streamFile, isAppend);
			if (isFirstSegment)
			{

				String videoCodec = null;
				int audioCodecId = -1;
				int videoCodecId = -1;

				if (!isAppend)
				{
					boolean doWriteHeader = true;
					// The first data packet may become the header's script tag: an optional
					// leading name entry is dropped, and if the remaining name matches, element 1
					// is taken as the metadata array.
					if (dataData.size() > 0)
					{
						try
						{
							ByteBuffer dataBuffer = (ByteBuffer) dataData.get(0);
							if (dataBuffer != null)
							{
								AMFDataList amfDataList = new AMFDataList(dataBuffer);
								if (amfDataList != null && amfDataList.size() >= 2)
								{
									String dataDesc = amfDataList.getString(0);
									if (dataDesc != null)
									{
										if (dataDesc.equalsIgnoreCase(StringDecoder.decode("", 118)))
										{
											amfDataList.remove(0);
											dataDesc = amfDataList.getString(0);
										}

										if (dataDesc.equalsIgnoreCase(StringDecoder.decode("", 5)))
										{
											// A non-array element throws here. The catch logs it
											// and the generic header is written instead.
											AMFDataMixedArray metaDataArray = (AMFDataMixedArray) amfDataList.get(1);
											if (metaDataArray != null)
											{
												if (!metaDataArray.containsKey(StringDecoder.decode("", 459)))
													metaDataArray.put(StringDecoder.decode("", 47), new AMFDataItem(0.0));
												if (!metaDataArray.containsKey(StringDecoder.decode("", 60)))
												{
													// Stamps the current time, formatted in
													// SystemUtils.defaultTimeZone with a US locale.
													Date d = new Date();
													String dateStr = FastDateFormat.getInstance(StringDecoder.decode("", 455), SystemUtils.defaultTimeZone, Locale.US).format(d);
													metaDataArray.put(StringDecoder.decode("", 76), new AMFDataItem(dateStr));
												}

												if (!metaDataArray.containsKey(StringDecoder.decode("", -31)) && audioCodecId >= 0)
													metaDataArray.put(StringDecoder.decode("", 6), new AMFDataItem(audioCodecId));
												if (!metaDataArray.containsKey(StringDecoder.decode("", 157)) && videoCodecId >= 0)
													metaDataArray.put(StringDecoder.decode("", 4), new AMFDataItem(videoCodecId));
												if (!metaDataArray.containsKey(StringDecoder.decode("", 341)) && videoCodec != null)
													metaDataArray.put(StringDecoder.decode("", 3), new AMFDataItem(videoCodec));

												// Lets the application add entries to extraMetadata
												// before they are merged.
												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);

												// Each extra value is converted alone through a
												// one-element array and overwrites any entry with
												// the same key. Values that don't convert are
												// skipped.
												if (extraMetadata != null)
												{
													Object[] params = new Object[1];
													Iterator<String> itrParams = extraMetadata.keySet().iterator();
													while (itrParams.hasNext())
													{
														String key = itrParams.next();
														params[0] = extraMetadata.get(key);
														AMFData[] amfData = AMFUtils.convertParams(params);
														if (amfData != null)
														{
															metaDataArray.put(key, amfData[0]);
														}
													}
												}

												// AMF0 data packet type
												byte packetType = 18;

												// The whole list, name and array, is written as one
												// script tag at timecode 0 after the short header.
												byte[] amf0Data = amfDataList.serialize();
												int amf0Count = amf0Data.length;
												FLVUtils.writeShortHeader(out);
												FLVUtils.writeChunk(out, ByteBuffer.wrap(amf0Data), amf0Count, 0, packetType);
												doWriteHeader = false;

												// The consumed packet is removed from all parallel
												// lists so it is not written again, which requires
												// mutable, index-aligned lists.
												dataData.remove(0);
												dataTimecodes.remove(0);
												if (dataFlags != null)
													dataFlags.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(StringDecoder.decode("", 5), ex);
						}
					}

					// Fallback header with zero duration, used when no usable metadata packet was
					// found.
					if (doWriteHeader)
						FLVUtils.writeHeader(out, 0.0, videoCodecId, audioCodecId, videoCodec, this.extraMetadata);

					// An empty audio tag is written at the start unless the first audio packet is
					// already empty with timecode 0. For example, a first packet of limit 0 at tc
					// 0 suppresses it, but tc 40 does not.
					boolean needsAudioZeroFrame = true;
					if(audioData.size()!=0)
					 {
						 ByteBuffer audioBuffer = (ByteBuffer)audioData.get(0);
						 long audioTC = (Long)audioTimecodes.get(0);
						 if(audioTC==0 && audioBuffer.limit()==0)
							 needsAudioZeroFrame = false;
					 }
					
					if (needsAudioZeroFrame)
					{
						hasAudio = true;
						// This alone marks the file as having audio in the header flags.
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte) 8);
					}

				}
			}

			if (waitForKeyFrameMode)
			{
				// Merges the three streams into one list. The caller's lists are then cleared, so
				// they come back empty.
				List allPackets = FLVUtils.interleavePackets(audioData, videoData, dataData, audioTimecodes, videoTimecodes, dataTimecodes, dataFlags, currentTCs);

				audioData.clear();
				videoData.clear();
				dataData.clear();
				audioTimecodes.clear();
				videoTimecodes.clear();
				dataTimecodes.clear();
				if (dataFlags != null)
					dataFlags.clear();
				
				for (Iterator iterator = allPackets.iterator(); iterator.hasNext();)
				{
					AMFPacket amf = (AMFPacket) iterator.next();

					// Packets older than the first written frame clamp to 0.
					long currentTC = amf.getAbsTimecode()-this.firstRealFrameTC;

					if(currentTC < 0)
						currentTC = 0;
					
					int size = amf.getSize();
					int amfType = amf.getType();
					int firstByte = 0;
					if (size > 0)
						firstByte = amf.getFirstByte();

					// audio
					if (amfType == 8)
					{
						// While waiting, audio is dropped but the latest codec config is kept to
						// be written ahead of the first audio packet.
						if (audioWaitForVideoKeyFrame)
						{
							if (FLVUtils.isAudioCodecConfig(amf))
								audioCodecConfig = amf;
							continue;
						}
						
						if(!hitFirstRealFrame)
						{
							this.firstRealFrameTC = currentTC;
							currentTC = 0;
							hitFirstRealFrame = true;
						}

						if (audioCodecConfig != null)
						{
							writePacket(out, audioCodecConfig, currentTC + waitForKeyStartTC);
							audioCodecConfig = null;
						}

						writePacket(out, amf, currentTC + waitForKeyStartTC);
						waitForKeyDuration = Math.max(currentTC + waitForKeyStartTC, waitForKeyDuration);

						hasAudio = true;
					}
					// video
					else if (amfType == 9)
					{
						// skip two-byte video info packets
						if (size >= 2)
						{
							int secondByte = amf.getSecondByte();
							// 0x50 equals 80, so both bits 0x40 and 0x10 must be set in a 2-byte
							// packet whose second byte is 0 or 1 for it to be skipped.
							if (size == 2 && ((firstByte & 0x50) == 80) && (secondByte == 0 || secondByte == 1))
								continue;
						}

						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amf);
						// Non-key video before the first key frame is dropped, keeping only its
						// codec config. That key frame also releases the audio and data gates, and
						// nothing in this class resets hitVideoKeyFrame.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (FLVUtils.isVideoCodecConfig(amf))
									videoCodecConfig = amf;
								continue;
							}
							else
							{
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
								dataWaitForVideoKeyFrame = false;
							}
						}
						
						if(!hitFirstRealFrame)
						{
							this.firstRealFrameTC = currentTC;
							currentTC = 0;
							hitFirstRealFrame = true;
						}

						if (videoCodecConfig != null)
						{
							writePacket(out, videoCodecConfig, currentTC + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writePacket(out, amf, currentTC + waitForKeyStartTC);
						waitForKeyDuration = Math.max(currentTC + waitForKeyStartTC, waitForKeyDuration);

						hasVideo = true;
					}
					// AMF0 or AMF3 data
					else if (amfType == 18 || amfType == 15)
					{
						// Data packets are discarded until the first video key frame.
						if (dataWaitForVideoKeyFrame)
							continue;
						
						if(!hitFirstRealFrame)
						{
							this.firstRealFrameTC = currentTC;
							currentTC = 0;
							hitFirstRealFrame = true;
						}

						// Rewrites a cue point's embedded time to the output timecode. A null
						// result keeps the packet unchanged.
						AMFPacket updatedAMF = FLVUtils.updateOnCuePointTimecode(amf, currentTC + waitForKeyStartTC);
						if (updatedAMF != null)
							amf = updatedAMF;
						
						writePacket(out, amf, currentTC + waitForKeyStartTC);
						waitForKeyDuration = Math.max(currentTC + waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// These flags accumulate across segments.
				hasAudio |= audioData != null && !audioData.isEmpty();
				hasVideo |= videoData != null && !videoData.isEmpty();

				// Adapter through which FLVUtils rewrites data timecodes. Any failure yields null.
				class MyTimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int dataLen, long timecode)
					{
						try
						{
							return FLVUtils.updateOnCuePointTimecode(dataBuffer, dataLen, timecode);
						}
						catch (Exception e)
						{
						}
						return null;
					}
				}

				FLVUtils.writePackets(out, audioData, videoData, dataData, audioTimecodes, videoTimecodes, dataTimecodes, dataFlags, currentTCs, new MyTimecodeFixer());
			}

			out.flush();
			// The finally block closes again when an exception skipped this line.
			out.close();
		}
		catch (Exception e)
		{
			// Errors are logged, not rethrown, so last-segment finishing still runs.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(StringDecoder.decode("", -76) + streamFile.getPath(), e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}

		if (isLastSegment)
		{
			// FLV header flag bits: 0x04 means audio present and 0x01 means video present.
			byte flags = 0;
			if (hasAudio)
				flags |= 0x04;
			if (hasVideo)
				flags |= 0x01;

			FLVUtils.writeHeaderFlags(streamFile, (byte) (audioVideoFlags | flags));

			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			// Milliseconds become seconds, so 12345 is written as 12.345.
			FLVUtils.writeDuration(streamFile, duration / 1000.0);
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes the packet's buffer up to its limit as one tag of the packet's own type at the given
	 * timecode.
	 */
	private final void writePacket(OutputStream out, AMFPacket amf, long currentTC) throws IOException
	{
		ByteBuffer amfBuff = amf.getDataBuffer();
		FLVUtils.writeChunk(out, amfBuff, amfBuff.limit(), currentTC, (byte) amf.getType());
	}

	@Override
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map used by later header and metadata writes.
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	/**
	 * Exceptions from put, such as on a null or unmodifiable map, are swallowed.
	 */
	@Override
	public void putMetaData(String key, AMFData metaData)
	{
		try
		{
			this.extraMetadata.put(key, metaData);
		}
		catch (Exception e)
		{
		}
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Enabling this also switches writePackets to the interleaved key-frame path. The audio and
	 * data gates have their own setters.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
		this.waitForKeyFrameMode = waitForVideoKeyFrame;
	}

	/**
	 * In milliseconds. It is set only when a last segment is written.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isAudioWaitForVideoKeyFrame()
	{
		return audioWaitForVideoKeyFrame;
	}

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
	}

	public boolean isDataWaitForVideoKeyFrame()
	{
		return dataWaitForVideoKeyFrame;
	}

	public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame)
	{
		this.dataWaitForVideoKeyFrame = dataWaitForVideoKeyFrame;
	}

	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
}
