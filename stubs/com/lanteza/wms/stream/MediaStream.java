// Stands in for the media server: one stream being recorded, and a start that records an FLV file's tags through MediaWriterFLV.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStream implements IMediaStream
{
	private final File file;
	private final boolean append;
	private final MediaStreamMap streams;

	public MediaStream(File file, boolean append, MediaStreamMap streams)
	{
		this.file = file;
		this.append = append;
		this.streams = streams;
	}

	@Override
	public File getStreamFileForWrite()
	{
		return file;
	}

	@Override
	public boolean isAppend()
	{
		return append;
	}

	@Override
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public static List<AMFPacket> readTags(File flv) throws IOException
	{
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(flv.toPath()));
		in.position(in.getInt(5) + 4);
		List<AMFPacket> tags = new ArrayList<>();
		while (in.remaining() >= 15)
		{
			int tag = in.getInt();
			int timestamp = in.getInt();
			byte[] data = new byte[tag & 0xFFFFFF];
			in.position(in.position() + 3);
			in.get(data);
			in.getInt();
			tags.add(new AMFPacket(tag >>> 24, timestamp >>> 8 | (long) (timestamp & 0xFF) << 24, data));
		}
		return tags;
	}

	public static void record(IMediaWriter writer, List<AMFPacket> tags, int segmentSize)
	{
		long[] lastTCs = new long[3];
		for (int start = 0; start < tags.size(); start += segmentSize)
		{
			List[] lists = new List[7];
			for (int i = 0; i < lists.length; i++)
				lists[i] = new ArrayList();
			for (AMFPacket tag : tags.subList(start, Math.min(start + segmentSize, tags.size())))
			{
				int kind = tag.getType() == 8 ? 0 : tag.getType() == 9 ? 1 : 2;
				lists[kind].add(tag.getDataBuffer());
				lists[kind + 3].add(tag.getAbsTimecode() - lastTCs[kind]);
				lastTCs[kind] = tag.getAbsTimecode();
				if (kind == 2)
					lists[6].add(tag.getType());
			}
			writer.writePackets(lists[0], lists[1], lists[2], lists[3], lists[4], lists[5], lists[6], start == 0, start + segmentSize >= tags.size());
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.out.println("usage: <in.flv> <out.flv> [append] [version] [keyframe]");
			return;
		}
		List<String> words = Arrays.asList(args);
		MediaStream stream = new MediaStream(new File(args[1]).getAbsoluteFile(), words.contains("append"), new MediaStreamMap(new ApplicationInstance()));
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setMediaWriterItem(new MediaWriterItem());
		writer.setParent(stream);
		writer.setVersionFile(words.contains("version"));
		boolean keyframe = words.contains("keyframe");
		writer.setWaitForVideoKeyFrame(keyframe);
		writer.setAudioWaitForVideoKeyFrame(keyframe);
		writer.setDataWaitForVideoKeyFrame(keyframe);
		record(writer, readTags(new File(args[0])), 100);
		System.out.println(stream.getStreamFileForWrite() + " " + writer.getDuration());
	}
}
