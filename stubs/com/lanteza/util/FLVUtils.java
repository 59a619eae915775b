// Replaces the media server's FLVUtils: writes and patches FLV files.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FLVUtils
{
	public static void writeShortHeader(OutputStream out) throws IOException
	{
		out.write(new byte[] {'F', 'L', 'V', 1, 0, 0, 0, 0, 9, 0, 0, 0, 0});
	}

	public static void writeHeader(OutputStream out, double duration, int videoCodecId, int audioCodecId, String videoCodec, Map extraMetadata) throws IOException
	{
		AMFDataMixedArray metaData = new AMFDataMixedArray();
		metaData.put("duration", new AMFDataItem(duration));
		if (videoCodecId >= 0)
			metaData.put("videocodecid", new AMFDataItem(videoCodecId));
		if (audioCodecId >= 0)
			metaData.put("audiocodecid", new AMFDataItem(audioCodecId));
		if (videoCodec != null)
			metaData.put("videocodec", new AMFDataItem(videoCodec));
		if (extraMetadata != null)
			for (Object key : extraMetadata.keySet())
				metaData.put(key.toString(), AMFUtils.convertParams(new Object[] {extraMetadata.get(key)})[0]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		new AMFDataItem("onMetaData").serialize(data);
		metaData.serialize(data);
		writeShortHeader(out);
		writeChunk(out, ByteBuffer.wrap(bytes.toByteArray()), bytes.size(), 0, (byte) 18);
	}

	public static void writeChunk(OutputStream out, ByteBuffer data, int size, long timecode, byte type) throws IOException
	{
		DataOutputStream tag = new DataOutputStream(out);
		tag.writeInt(type << 24 | size);
		tag.writeInt((int) (timecode << 8) | (int) (timecode >>> 24) & 0xFF);
		tag.write(new byte[3]);
		if (size > 0)
			tag.write(bytes(data, size));
		tag.writeInt(11 + size);
	}

	public static List<AMFPacket> interleavePackets(List audioData, List videoData, List dataData, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataFlags, long[] currentTCs)
	{
		List[] data = {audioData, videoData, dataData};
		List[] timecodes = {audioTimecodes, videoTimecodes, dataTimecodes};
		List<AMFPacket> packets = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < data[i].size(); j++)
			{
				currentTCs[i] += (Long) timecodes[i].get(j);
				int type = i < 2 ? 8 + i : dataFlags == null ? 18 : (Integer) dataFlags.get(j);
				ByteBuffer buffer = (ByteBuffer) data[i].get(j);
				packets.add(new AMFPacket(type, currentTCs[i], bytes(buffer, buffer.limit())));
			}
		packets.sort(Comparator.comparingLong(AMFPacket::getAbsTimecode));
		return packets;
	}

	public static void writePackets(OutputStream out, List audioData, List videoData, List dataData, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataFlags, long[] currentTCs, IFLVWriterAdjustTimecode adjustTimecode) throws IOException
	{
		for (AMFPacket packet : interleavePackets(audioData, videoData, dataData, audioTimecodes, videoTimecodes, dataTimecodes, dataFlags, currentTCs))
		{
			ByteBuffer data = packet.getDataBuffer();
			if (packet.getType() != 8 && packet.getType() != 9)
			{
				ByteBuffer adjusted = adjustTimecode.adjustDataTimecode(data, packet.getSize(), packet.getAbsTimecode());
				if (adjusted != null)
					data = adjusted;
			}
			writeChunk(out, data, data.limit(), packet.getAbsTimecode(), (byte) packet.getType());
		}
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return packet.getSize() >= 2 && packet.getFirstByte() >> 4 == 10 && packet.getSecondByte() == 0;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getSize() >= 2 && (packet.getFirstByte() & 0x0F) == 7 && packet.getSecondByte() == 0;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getSize() >= 1 && packet.getFirstByte() >> 4 == 1 && !isVideoCodecConfig(packet);
	}

	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer data, int dataLen, long timecode)
	{
		AMFDataList list = new AMFDataList(ByteBuffer.wrap(bytes(data, dataLen)));
		if (list.size() < 2 || !"onCuePoint".equals(list.getString(0)) || !(list.get(1) instanceof AMFDataMixedArray))
			return null;
		AMFDataMixedArray cuePoint = (AMFDataMixedArray) list.get(1);
		if (!cuePoint.containsKey("time"))
			return null;
		cuePoint.put("time", new AMFDataItem(timecode / 1000.0));
		return ByteBuffer.wrap(list.serialize());
	}

	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		try
		{
			ByteBuffer data = updateOnCuePointTimecode(packet.getDataBuffer(), packet.getSize(), timecode);
			return data == null ? null : new AMFPacket(packet.getType(), packet.getAbsTimecode(), data.array());
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	public static long getLastTC(File file)
	{
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			in.seek(in.length() - 4);
			int tagSize = in.readInt();
			if (tagSize == 0)
				return 0;
			in.seek(in.length() - tagSize);
			int timestamp = in.readInt();
			return timestamp >>> 8 | (long) (timestamp & 0xFF) << 24;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static byte getHeaderFlags(File file)
	{
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			in.seek(4);
			return in.readByte();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static void writeHeaderFlags(File file, byte flags)
	{
		if (file.isFile())
			try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
			{
				out.seek(4);
				out.write(flags);
			}
			catch (IOException e)
			{
			}
	}

	public static void writeDuration(File file, double seconds)
	{
		if (file.isFile())
			try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
			{
				out.seek(13);
				int tag = out.readInt();
				if (tag >>> 24 != 18)
					return;
				byte[] data = new byte[tag & 0xFFFFFF];
				out.seek(24);
				out.readFully(data);
				int key = new String(data, StandardCharsets.ISO_8859_1).indexOf("\0\bduration\0");
				if (key < 0)
					return;
				out.seek(24 + key + 11);
				out.writeDouble(seconds);
			}
			catch (IOException e)
			{
			}
	}

	private static byte[] bytes(ByteBuffer data, int size)
	{
		byte[] bytes = new byte[size];
		data.duplicate().position(0).get(bytes);
		return bytes;
	}
}
