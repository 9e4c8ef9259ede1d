/*
 * Checks that ChYAxis draws with its own current scale and finds its data range. Both tests build
 * the axis, a series and a four-value buffer on the JavaFX thread through Fx.call, then return one
 * number to be checked off that thread. The first maps the data with an empty NiceScale, then sets
 * the axis scale and draws; the series' mapped values must follow the axis scale. The second
 * checks the minimum that calcMinMax finds.
 */
package telvaLio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;
import belbeVel.NiceScale;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;
import dataSource.SourceDataBuffer_double;
import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;
import properties.AppProperties;
import testsupport.Fx;

/**
 * A trace is drawn with its axis' current scale, not with one that came with its data.
 */
class AxisDrawTest {

	@Test
	void dataMappedWithAnotherScaleIsMappedAgain() throws Exception {
		double[] mapped = Fx.call(() -> {
			ChYAxis axis = new ChYAxis(new Pane(), true, AppProperties.getInstance().getColorMap());
			Chart2dSeries_double series = new Chart2dSeries_double(16);
			series.setChanelInfoRecord(new ChannelInfoRecord("5V", "5V", "mV", "mV", "Voltage", true, ChannelSourceType.MAINSTREAM, false));
			SourceDataBuffer_double data = new SourceDataBuffer_double(0, 4);
			data.data = new double[] { 50, 50, 50, 50 };
			data.validDataLen = 4;
			data.zoomLevel = 1;
			series.setyData(data);
			axis.addSeries(series);

			// mapped on arrival while the axis had no usable scale
			data.dataToChart = new DataToChart(new NiceScale(), 100, 100);
			data.dataToChart.createMappedData(data.data);

			// Points 0 to 87 give the axis a 0 to 100 scale, which the assertion below relies on.
			axis.niceScale.setMinMaxPoints(0, 87);
			axis.drawData(new Canvas(100, 100).getGraphicsContext2D(), 0, 0);
			return series.mappedData;
		});
		// 50 on a 0 to 100 scale over 100 pixels
		assertEquals(50, mapped[0], 1e-9);
	}

	@Test
	void autoscaleTakesTheFirstSeriesMinimum() throws Exception {
		double min = Fx.call(() -> {
			ChYAxis axis = new ChYAxis(new Pane(), true, AppProperties.getInstance().getColorMap());
			Chart2dSeries_double series = new Chart2dSeries_double(16);
			series.setChanelInfoRecord(new ChannelInfoRecord("5V", "5V", "mA", "mA", "Current", true, ChannelSourceType.MAINSTREAM, false));
			SourceDataBuffer_double data = new SourceDataBuffer_double(0, 4);
			data.data = new double[] { -50, -40, -30, -20 };
			data.validDataLen = 4;
			series.setyData(data);
			axis.addSeries(series);
			// All four values are negative and rising, so the minimum is -50, the first value.
			axis.calcMinMax();
			return axis.dataMin;
		});
		assertEquals(-50, min);
	}
}
