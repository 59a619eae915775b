/*
 * Drives MediaWriterFLV end to end. Each test builds packets, feeds them through
 * MediaStream.record in segments of a chosen size, then reads the written file back with
 * MediaStream.readTags. It checks tags, timecodes, header bytes and metadata. Every writer gets a
 * fresh MediaStream over a file in a JUnit temporary folder, and its application instance counts
 * write-complete notices into writeCompletes. The tests expect a new recording to hold an
 * onMetaData tag, then an empty audio tag, then the recorded packets.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit 4 makes a new test object for each test method, so this count starts at zero in every
	 * test.
	 */
	private int writeCompletes = 0;

	/**
	 * Six packets at timecodes 0 to 50, with a segment size of 4, reach the writer as a first
	 * segment of four and a last segment of two. The test expects header flags 5 at byte 4 and a
	 * duration of 0.05 seconds, which is the last timecode of 50 ms. It also expects one
	 * write-complete notice and a last tag timecode of 50.
	 */
	@Test
	public void recordsNewFileOverTwoSegments() throws IOException
	{
		File file = new File(tmp.getRoot(), "a.flv");
		List<AMFPacket> in = media(3);
		MediaStream.record(writer(file, false), in, 4);
		List<AMFPacket> out = MediaStream.readTags(file);
		assertEquals(5, Files.readAllBytes(file.toPath())[4]);
		assertTrue(has(out.get(0), "duration", 0.05));
		assertEquals(8, out.get(1).getType());
		assertEquals(0, out.get(1).getSize());
		// The first two tags are the writer's own, so recorded packets start at index 2 with no
		// timecode shift.
		assertRecorded(in, out.subList(2, out.size()), 0);
		assertEquals(1, writeCompletes);
		assertEquals(50, FLVUtils.getLastTC(file));
	}

	/**
	 * The first recording of four packets ends at timecode 30, so the appended audio packet at 5
	 * is expected at 35. It should be the seventh tag, after two header tags and four media tags,
	 * and appending must keep header flags at 5.
	 */
	@Test
	public void appendContinuesFromLastTimecode() throws IOException
	{
		File file = new File(tmp.getRoot(), "a.flv");
		MediaStream.record(writer(file, false), media(2), 10);
		List<AMFPacket> audioOnly = Arrays.asList(packet(8, 5, 0xAF, 1));
		MediaStream.record(writer(file, true), audioOnly, 10);
		List<AMFPacket> out = MediaStream.readTags(file);
		assertEquals(7, out.size());
		assertRecorded(audioOnly, out.subList(6, 7), 30);
		assertEquals(5, Files.readAllBytes(file.toPath())[4]);
	}

	/**
	 * A versioning writer moves the existing a.flv to a_0.flv before writing; that file keeps four
	 * tags, two header tags plus the two packets of media(1). A plain writer afterwards overwrites
	 * a.flv in place, so no a_1.flv appears.
	 */
	@Test
	public void versionFileKeepsOldFileElseReplacesIt() throws IOException
	{
		File file = new File(tmp.getRoot(), "a.flv");
		MediaStream.record(writer(file, false), media(1), 10);
		MediaWriterFLV versioning = writer(file, false);
		versioning.setVersionFile(true);
		MediaStream.record(versioning, media(2), 10);
		assertEquals(4, MediaStream.readTags(new File(tmp.getRoot(), "a_0.flv")).size());
		MediaStream.record(writer(file, false), media(1), 10);
		assertEquals(4, MediaStream.readTags(file).size());
		assertFalse(new File(tmp.getRoot(), "a_1.flv").exists());
	}

	/**
	 * Runs twice on the same file: once with media only, and once with a leading type-18 packet
	 * whose third value carries width 320. Both runs must put the title from putMetaData into the
	 * header tag and write only four tags, so the leading data packet is folded into the header
	 * rather than written as a tag of its own. The final check sees the second run's width.
	 */
	@Test
	public void metadataGoesIntoHeader() throws IOException
	{
		File file = new File(tmp.getRoot(), "a.flv");
		AMFDataMixedArray metaData = new AMFDataMixedArray();
		metaData.put("width", new AMFDataItem(320));
		List<AMFPacket> withHeader = new ArrayList<>(media(1));
		withHeader.add(0, new AMFPacket(18, 0, amf(new AMFDataItem(""), new AMFDataItem(""), metaData)));
		for (List<AMFPacket> in : Arrays.asList(media(1), withHeader))
		{
			MediaWriterFLV writer = writer(file, false);
			writer.putMetaData("title", new AMFDataItem("x"));
			MediaStream.record(writer, in, 10);
			List<AMFPacket> out = MediaStream.readTags(file);
			assertTrue(has(out.get(0), "title", "x"));
			assertEquals(4, out.size());
		}
		assertTrue(has(MediaStream.readTags(file).get(0), "width", 320));
	}

	@Test
	public void waitForKeyFrameDropsEarlierFrames() throws IOException
	{
		File file = new File(tmp.getRoot(), "a.flv");
		MediaWriterFLV writer = writer(file, false);
		writer.setWaitForVideoKeyFrame(true);
		writer.setAudioWaitForVideoKeyFrame(true);
		writer.setDataWaitForVideoKeyFrame(true);
		// A first byte of 0x27 is an inter frame and 0x17 a key frame of codec 7, and a second
		// byte of 0 marks codec configuration. The only real key frame is at 40, so everything
		// before it is expected to go except the video and audio configuration packets, and the
		// data packet at 30 is dropped. The expected timecodes are rebased so that 40 becomes 0
		// and 50 becomes 10.
		MediaStream.record(writer, Arrays.asList(packet(9, 0, 0x27, 1), packet(8, 0, 0xAF, 0), packet(8, 10, 0xAF, 1), packet(9, 20, 0x17, 0), packet(18, 30, 5), packet(9, 40, 0x17, 1), packet(8, 50, 0xAF, 1)), 10);
		List<AMFPacket> out = MediaStream.readTags(file);
		assertRecorded(Arrays.asList(packet(9, 0, 0x17, 0), packet(9, 0, 0x17, 1), packet(8, 10, 0xAF, 0), packet(8, 10, 0xAF, 1)), out.subList(2, out.size()), 0);
		// 0.01 seconds is the 10 ms span from the key frame at 40 to the last audio packet at 50.
		assertTrue(has(out.get(0), "duration", 0.01));
		// Every write to /dev/full fails for lack of space. media(2) holds only 0x27 inter frames,
		// so no key frame arrives, and the duration must stay 0 without an exception escaping
		// record.
		MediaWriterFLV full = writer(new File("/dev/full"), true);
		full.setWaitForVideoKeyFrame(true);
		MediaStream.record(full, media(2), 10);
		assertEquals(0, full.getDuration());
	}

	/**
	 * The cue point's time field starts at 0.0 and its packet sits at timecode 500. The fifth tag,
	 * after two header tags and two media tags, must carry time 0.5, which is that timecode in
	 * seconds.
	 */
	@Test
	public void cuePointTimeBecomesItsTimecode() throws IOException
	{
		File file = new File(tmp.getRoot(), "a.flv");
		AMFDataMixedArray cuePoint = new AMFDataMixedArray();
		cuePoint.put("time", new AMFDataItem(0.0));
		List<AMFPacket> in = new ArrayList<>(media(1));
		in.add(new AMFPacket(18, 500, amf(new AMFDataItem("onCuePoint"), cuePoint)));
		MediaStream.record(writer(file, false), in, 10);
		assertTrue(has(MediaStream.readTags(file).get(4), "time", 0.5));
	}

	@Test
	public void amfListRoundTripsEachMarkerAndRejectsUnknownOne()
	{
		byte[] bytes = HexFormat.of().parseHex("02000161004008000000000000010105030001620500000908000000010001630101000009");
		// The bytes must survive a parse and a reserialize unchanged. A lone 0x0A byte, a marker
		// the parser does not know, must raise IllegalArgumentException.
		assertArrayEquals(bytes, new AMFDataList(ByteBuffer.wrap(bytes)).serialize());
		assertThrows(IllegalArgumentException.class, () -> new AMFDataList(ByteBuffer.wrap(new byte[] {0x0A})));
	}

	@Test
	public void missingFolderLeavesNoFileAndThrowsNothing()
	{
		// The folder none does not exist, so the file cannot be opened; record must still return
		// normally and leave no file behind.
		File file = new File(tmp.getRoot(), "none/a.flv");
		MediaStream.record(writer(file, false), media(1), 10);
		assertFalse(file.exists());
	}

	/**
	 * Each call makes a new MediaStream, so two writers on one file in the same test share only
	 * the file on disk and the writeCompletes counter.
	 */
	private MediaWriterFLV writer(File file, boolean append)
	{
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(new MediaStream(file, append, new MediaStreamMap(new ApplicationInstance()
		{
			@Override
			public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File written)
			{
				writeCompletes++;
			}
		})));
		return writer;
	}

	/**
	 * Makes count audio and video pairs, 10 ms apart within a pair and 20 ms from one pair to the
	 * next; for a count of 3 the timecodes run 0, 10, 20, 30, 40, 50. Audio bodies start 0xAF 0x01
	 * and video bodies 0x27 0x01, and the last byte is the pair index, so no two bodies are the
	 * same.
	 */
	private static List<AMFPacket> media(int count)
	{
		List<AMFPacket> packets = new ArrayList<>();
		for (int i = 0; i < count; i++)
		{
			packets.add(packet(8, i * 20, 0xAF, 1, i));
			packets.add(packet(9, i * 20 + 10, 0x27, 1, i));
		}
		return packets;
	}

	/**
	 * Takes ints so that values above 127, such as 0xAF, need no casts at the call site; each one
	 * is cut to its low byte.
	 */
	private static AMFPacket packet(int type, long timecode, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		return new AMFPacket(type, timecode, data);
	}

	/**
	 * Joins the serialized values, in argument order, into one data tag body.
	 */
	private static byte[] amf(AMFData... values)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (AMFData value : values)
			bytes.writeBytes(value.serialize());
		return bytes.toByteArray();
	}

	/**
	 * Builds the AMF0 object entry as it is laid out in bytes: a two-byte length with a zero high
	 * byte, so keys must be shorter than 256, then the key, then the serialized value. It then
	 * looks for that entry in the tag body. ISO-8859-1 maps each byte to one char, so a substring
	 * match is a byte match. For "duration" and 0.05 the entry is 0x00 0x08, "duration", marker 0
	 * and the 8-byte double.
	 */
	private static boolean has(AMFPacket tag, String key, Object value)
	{
		String entry = new String(new byte[] {0, (byte) key.length()}, StandardCharsets.ISO_8859_1) + key + new String(new AMFDataItem(value).serialize(), StandardCharsets.ISO_8859_1);
		return new String(tag.getDataBuffer().array(), StandardCharsets.ISO_8859_1).contains(entry);
	}

	/**
	 * Compares type, timecode shifted by startTC, and body for each pair. ByteBuffer.equals
	 * compares the remaining bytes, so bodies match by content, not by identity.
	 */
	private static void assertRecorded(List<AMFPacket> expected, List<AMFPacket> actual, long startTC)
	{
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++)
		{
			assertEquals(expected.get(i).getType(), actual.get(i).getType());
			assertEquals(expected.get(i).getAbsTimecode() + startTC, actual.get(i).getAbsTimecode());
			assertEquals(expected.get(i).getDataBuffer(), actual.get(i).getDataBuffer());
		}
	}
}
