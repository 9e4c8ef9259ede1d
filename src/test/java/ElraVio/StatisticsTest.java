package ElraVio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dataSource.RecordingTest;
import dataSource.SourceDataBufferList;
import dataSource.StreamSource;

/**
 * The four figures the statistics window shows, for data with known values.
 */
class StatisticsTest {

	@TempDir
	Path root;

	static void assertFigures(SourceDataBufferList reply, int channel, double min, double max, double mean, double rms) {
		SeriesStatistics stats = new SeriesStatistics();
		stats.setStats(reply.bufferList.get(channel).bufferDataStats);
		assertEquals(min, stats.getMinProperty().get());
		assertEquals(max, stats.getMaxProperty().get());
		assertEquals(mean, stats.getMeanProperty().get(), 1e-9);
		assertEquals(rms, stats.getRmsProperty().get(), 1e-9);
	}

	static double rms(int from, int to) {
		double sum = 0;
		for (int i = from; i <= to; i++) {
			sum += (double) i * i;
		}
		return Math.sqrt(sum / (to - from + 1));
	}

	@Test
	void figuresOfTheVisibleRange() throws Exception {
		StreamSource src = new StreamSource(RecordingTest.writeRecording(root, "stats"));
		// records 100 to 199 one per pixel: channel 0 holds the record number
		assertFigures(RecordingTest.read(src, 100, 199, 100, 1), 0, 100, 199, 149.5, rms(100, 199));
		// the whole recording in 50 pixels, 20 records each
		assertFigures(RecordingTest.read(src, 0, 999, 50, 20), 0, 0, 999, 499.5, rms(0, 999));
		src.shutdown();
	}
}
