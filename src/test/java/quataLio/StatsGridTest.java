/*
 * Builds the statistics grid of a recording that RecordingTest.writeRecording writes, with one
 * annotation at record 500, and checks the CSV text the grid produces. The statistics fill in
 * after init, so the test polls the CSV until no "?" cell is left, for up to fifteen seconds. Then
 * it checks the header, one row per region and the change of delimiter and line end.
 */
package quataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import annotations.Annotation;
import annotations.AnnotationData;
import annotations.AnnotationTypes;
import annotations.Annotations;
import dataSource.RecordingTest;
import dataSource.StreamSource;
import javafx.beans.property.SimpleLongProperty;
import testsupport.Fx;

/**
 * The statistics grid of a recording and the CSV text it gives.
 */
class StatsGridTest {

	@TempDir
	Path root;

	static String csv(StatsGridController grid, String delimiter, String lineEnd) {
		StringBuilder sb = new StringBuilder();
		grid.csvSaveToStringBuilder(sb, delimiter, lineEnd);
		return sb.toString();
	}

	@Test
	void gridOfRegionsAsCsv() throws Exception {
		String dir = RecordingTest.writeRecording(root, "grid");
		StreamSource src = new StreamSource(dir);
		// The annotation list is a shared singleton, so it is cleared first; otherwise annotations
		// from earlier tests would add rows.
		AnnotationData.getInstance().observableAnnotationList.clear();
		Annotations annotations = Fx.call(() -> new Annotations(dir + "/", src.getSamplePeriodUS()));
		annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 500, -1, "Half"));
		StatsGridWindow window = Fx.call(() -> new StatsGridWindow(null));
		StatsGridController grid = window.getController();
		Fx.run(() -> grid.init(src, window, true, src.deviceChannels, annotations, new SimpleLongProperty(999)));

		long until = System.currentTimeMillis() + 15000;
		while (csv(grid, ",", "\n").contains("?") && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		String[] lines = csv(grid, ",", "\n").split("\n", -1);
		assertEquals("\"Start\",\"End\",\"Text\",\"Voltage 5V Min\",\"Voltage 5V Max\",\"Voltage 5V Mean\",\"Voltage 5V RMS\"", lines[0].substring(0, lines[0].indexOf(",\"Current")));
		// the recording start row ends where the annotation starts, at record 500 (500 x 256 us)
		assertTrue(lines[1].startsWith("0,128000,\"Recording Start\",0.000,499.000,249.500,"), lines[1]);
		// The row ends at 255744 = 999 * 256, so record 999 is left out: the maximum is 998 and
		// the mean is (500 + 998) / 2 = 749.
		assertTrue(lines[2].startsWith("128000,255744,\"Half\",500.000,998.000,749.000,"), lines[2]);
		assertTrue(lines[3].startsWith("255744,-----,\"Recording End\",-----"), lines[3]);
		assertEquals("", lines[4]);

		String semicolonCrLf = csv(grid, ";", "\r\n");
		// The two outputs differ only in delimiter and line end; no other comma or newline appears
		// in the text.
		assertEquals(csv(grid, ",", "\n").replace(",", ";").replace("\n", "\r\n"), semicolonCrLf);
		Fx.run(grid::shutDown);
		src.shutdown();
	}
}
