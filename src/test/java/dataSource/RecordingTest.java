/*
 * Writes a small two-channel recording with StreamFileSet and reads it back through StreamSource
 * and its views. writeRecording is the shared fixture, and StatsGridTest uses it too. It writes
 * records 0 to 999 in four blocks of 250, with values that follow from the record number, so every
 * read can be checked exactly. read wraps the request-and-reply-queue exchange of a
 * StreamSourceView. The tests cover the file layout, raw and zoomed reads, a range with no data,
 * refusal of a folder that is not a recording, saving a sub-range, and sparse user channels that
 * are logged, read and reopened.
 */
package dataSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Channels.ChannelInfoRecord;
import FileIO.StreamFileSet;
import FileIndex.StreamFileIndexType;

/**
 * A small recording written through StreamFileSet, as a stream writes it, then reopened.
 */
public class RecordingTest {

	/**
	 * Must stay a multiple of 250: writeRecording writes records / 250 whole blocks, so any
	 * remainder would never be written.
	 */
	static final int records = 1000;

	@TempDir
	Path root;

	/** Channel 0 holds the record number, channel 1 a thousand plus twice it. */
	public static String writeRecording(Path root, String name) {
		// The reopened source reports this header's second channel in group "Current" and a 256 us
		// sample period; reopensAndReadsBack asserts both, and the logValue times below are built
		// on that period.
		StreamHeader_V2 header = new StreamHeader_V2(Arrays.asList("Version: 2", "Format: 15", "Average: 6",
				"@channels", "5V Voltage mV", "5V Current uA", "@channels_end"));
		// The recording goes into a folder called name under root, which is the path this method
		// returns.
		StreamFileSet fs = new StreamFileSet(root.toString(), name, "usb_QTL0000-00-000", header, 0, StreamFileIndexType.BUFFER);
		for (int block = 0; block < records / 250; block++) {
			// Each block starts at record block * 250. For block 2 that is records 500 to 749, so
			// channel 0 holds 500 at index 0 and channel 1 holds 1000 + 2 * 500 = 2000.
			SourceDataBufferList list = new SourceDataBufferList(2, block * 250, 250, null);
			for (int i = 0; i < 250; i++) {
				list.bufferList.get(0).data[i] = block * 250 + i;
				list.bufferList.get(1).data[i] = 1000 + 2 * (block * 250 + i);
			}
			fs.writeDataList(list);
		}
		// Flushed and shut down before the path is returned, so callers open a finished recording.
		fs.flush();
		fs.shutdown();
		return root.resolve(name).toString();
	}

	/**
	 * Gives null if no reply arrives within ten seconds, and callers dereference it straight away.
	 * Each call opens its own view and shuts it down after use.
	 */
	public static SourceDataBufferList read(StreamSource src, long start, long end, int len, double zoom) throws InterruptedException {
		StreamSourceView view = src.createView(0);
		LinkedBlockingQueue<SourceDataBufferList> replyQ = new LinkedBlockingQueue<SourceDataBufferList>();
		// Asks for every channel of the source. start and end are both inclusive: 100 to 199 with
		// a length of 100 gives 100 records.
		view.requestData(replyQ, len, zoom, src.deviceChannels, start, end, null);
		SourceDataBufferList reply = replyQ.poll(10, TimeUnit.SECONDS);
		view.shutdown();
		return reply;
	}

	@Test
	void writesTheRecordingLayout() {
		String dir = writeRecording(root, "test1");
		assertTrue(new File(dir, "test1.qps").isFile());
		assertTrue(new File(dir, "data000.idx").isFile());
		File channel1 = new File(dir, "data000/data000_001_000000000");
		// Channel 1's file holds one 8-byte double per record: 1000 records give 8000 bytes.
		assertEquals(records * 8L, channel1.length());
	}

	@Test
	void reopensAndReadsBack() throws Exception {
		String dir = writeRecording(root, "test1");
		StreamSource src = new StreamSource(dir);
		// the recording's folder, where its annotations are kept
		assertTrue(src.getLiveFileBasePath().startsWith(dir));
		assertEquals(2, src.deviceChannels.size());
		assertEquals("Current", src.deviceChannels.get(1).group);
		assertEquals(256, src.getSamplePeriodUS());
		assertEquals(0, src.getFirstRecordNumber());
		assertEquals(records - 1, src.getLastRecordNumber());

		// Records 100 to 199, so index 50 is record 150 and channel 1 holds 1000 + 2 * 150 = 1300.
		SourceDataBufferList raw = read(src, 100, 199, 100, 1);
		assertEquals(SourceDataBufferListErrorCode.Ok, raw.errorCode);
		assertEquals(100, raw.bufferList.get(0).startRecNumber);
		assertEquals(100.0, raw.bufferList.get(0).data[0]);
		assertEquals(1000 + 2 * 150.0, raw.bufferList.get(1).data[50]);

		// zoom 10: each pixel stripe holds first, min, max and last of ten records
		SourceDataBufferList stripes = read(src, 0, records - 1, 50, 10);
		SourceDataBuffer_double ch0 = stripes.bufferList.get(0);
		// Stripe 0 covers records 0 to 9 (first 0, min 0, max 9, last 9), and stripe 1 covers
		// records 10 to 19.
		assertArrayEquals(new double[] { 0, 0, 9, 9, 10, 10, 19, 19 }, Arrays.copyOf(ch0.data, 8));
		assertEquals(0, ch0.bufferDataStats.getMeasuredDataMin());
		assertEquals(499, ch0.bufferDataStats.getMeasuredDataMax());
		src.shutdown();
	}

	@Test
	void readPastTheLastRecordHasNoData() throws Exception {
		StreamSource src = new StreamSource(writeRecording(root, "test1"));
		// The whole range lies past the last record, 999, so the reply carries an error code
		// instead of values.
		assertEquals(SourceDataBufferListErrorCode.NoDataForRange, read(src, records + 500, records + 600, 100, 1).errorCode);
		src.shutdown();
	}

	@Test
	void folderThatIsNotARecordingIsRefused() throws IOException {
		Path notRecording = Files.createDirectories(root.resolve("notes"));
		assertThrows(IOException.class, () -> new StreamSource(notRecording.toString()));
	}

	@Test
	void savesARangeThatReopens() throws Exception {
		StreamSource src = new StreamSource(writeRecording(root, "test1"));
		// Creates the user channel at index 2. logValue takes a time in us, so 150 * 256 is record
		// 150, before the saved range, and 250 * 256 is record 250, inside it.
		src.createSparseChannel("Temp", "Sensor", "C", "no");
		src.logValue(src.deviceChannels.get(2), 150 * 256, 20.0);
		src.logValue(src.deviceChannels.get(2), 250 * 256, 30.0);
		File target = root.resolve("part").toFile();
		assertTrue(target.mkdirs());
		SaveDataStruct save = new SaveDataStruct(200, 400, target, "part.qps", null);
		StreamSourceView view = src.createView(0);
		view.saveRangeAs(save);
		// saveRangeAs returns before the save ends, so this loop polls the complete flag for up to
		// ten seconds.
		long until = System.currentTimeMillis() + 10000;
		while (!save.complete.get() && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertTrue(save.complete.get());
		view.shutdown();
		src.shutdown();

		assertTrue(new File(target, "part.qps").isFile());
		StreamSource part = new StreamSource(target.getPath());
		// The saved part keeps its original record numbers and starts at 200, not 0.
		assertEquals(200, part.getFirstRecordNumber());
		SourceDataBufferList reply = read(part, 200, 299, 100, 1);
		assertEquals(200.0, reply.bufferList.get(0).data[0]);
		assertEquals(1000 + 2 * 299.0, reply.bufferList.get(1).data[99]);
		// the user channel holds the value logged before the range, then the one inside it
		assertEquals(20.0, reply.bufferList.get(2).data[0]);
		// Record 250 is index 50 of a reply that starts at 200.
		assertEquals(30.0, reply.bufferList.get(2).data[50]);
		part.shutdown();
	}

	@Test
	void userChannelValuesReadBack() throws Exception {
		StreamSource src = new StreamSource(writeRecording(root, "test1"));
		assertTrue(src.createSparseChannel("Temp", "Sensor", "C", "no"));
		ChannelInfoRecord temp = src.deviceChannels.get(2);
		assertEquals("Temp", temp.name);
		// values at records 10 and 20, held until the end of the sequence at 30
		src.logValue(temp, 10 * 256, 21.5);
		src.logValue(temp, 20 * 256, 22.5);
		// Negative infinity ends the sequence: records from 30 on read NaN, as records before the
		// first value (such as record 9) do.
		src.logValue(temp, 30 * 256, Double.NEGATIVE_INFINITY);

		SourceDataBufferList reply = read(src, 0, 39, 40, 1);
		double[] values = reply.bufferList.get(2).data;
		assertTrue(Double.isNaN(values[9]));
		assertEquals(21.5, values[10]);
		assertEquals(21.5, values[19]);
		assertEquals(22.5, values[29]);
		assertTrue(Double.isNaN(values[30]));
		src.shutdown();

		// a reopened recording lists the user channel after the header channels
		StreamSource again = new StreamSource(root.resolve("test1").toString());
		assertEquals(3, again.deviceChannels.size());
		// Record 25 lies between the values at 20 and 30, so it still reads 22.5 after the reopen.
		assertEquals(22.5, read(again, 25, 25, 1, 1).bufferList.get(2).data[0]);
		again.shutdown();
	}
}
