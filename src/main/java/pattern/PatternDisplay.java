/*
 * Any change to a series, the canvas size or the repeats check box redraws the whole canvas from
 * scratch. Both channels share one time axis and one voltage axis: the period is the latest point
 * time of either channel, and the top is the highest base voltage or point voltage of either, with
 * headroom added.
 */
package pattern;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * A transparent overlay of the chart pane that draws each channel's pattern: voltage against
 * time, starting from the channel's base voltage, stepping to each point or ramping to it. With
 * "show repeats" on, the pattern is drawn three times over.
 */
public class PatternDisplay extends Canvas {

	/**
	 * The points of one channel.
	 */
	public class PatternSeries {
		/**
		 * The level the trace starts from; it counts toward the vertical scale even when the
		 * series has no points, and assigning it does not redraw by itself.
		 */
		public int baseVoltage;
		public Color drawColor = Color.WHITE;
		/**
		 * Drawn in the order added, not sorted by time.
		 */
		private final List<PatternDataPoint> points = new ArrayList<PatternDataPoint>();

		/**
		 * Every clear or add redraws at once, so adding n points draws n times.
		 */
		public void clear() {
			points.clear();
			draw();
		}

		public void add(PatternDataPoint point) {
			points.add(point);
			draw();
		}
	}

	public PatternSeries v12Data = new PatternSeries();
	public PatternSeries v5Data = new PatternSeries();
	private final PatternTableNodes nodes;

	public PatternDisplay(Pane chartPane, PatternTableNodes nodes) {
		this.nodes = nodes;
		setMouseTransparent(true);
		widthProperty().bind(chartPane.widthProperty());
		heightProperty().bind(chartPane.heightProperty());
		widthProperty().addListener(o -> draw());
		heightProperty().addListener(o -> draw());
		if (nodes.chkshowRepeats != null) {
			nodes.chkshowRepeats.selectedProperty().addListener(o -> draw());
		}
	}

	public void setOpacitySlider(Slider opacitySlider) {
		opacitySlider.setMin(0);
		opacitySlider.setMax(1);
		opacitySlider.setValue(getOpacity());
		opacityProperty().bindBidirectional(opacitySlider.valueProperty());
	}

	private void draw() {
		GraphicsContext gc = getGraphicsContext2D();
		gc.clearRect(0, 0, getWidth(), getHeight());
		long cycle = 0;
		// Starting from the base voltages lets a pattern that only falls below its base still fit
		// on the canvas.
		double maxMV = Math.max(v12Data.baseVoltage, v5Data.baseVoltage);
		for (PatternSeries series : new PatternSeries[] { v12Data, v5Data }) {
			for (PatternDataPoint p : series.points) {
				cycle = Math.max(cycle, p.timeUS);
				maxMV = Math.max(maxMV, p.mV);
			}
		}
		// With no points, or only points at time zero, there is no period to scale by, so the
		// canvas is left blank.
		if (cycle == 0 || maxMV <= 0) {
			return;
		}
		int repeats = (nodes.chkshowRepeats != null && nodes.chkshowRepeats.isSelected()) ? 3 : 1;
		// E.g. width 600, cycle 500000 uS, 3 repeats gives 0.0004 px per uS, so a point at 250000
		// uS in repeat 1 lands at (500000 + 250000) * 0.0004 = 300.
		double xScale = getWidth() / (cycle * repeats);
		// The extra 10% leaves room above the peak: a 1200 mV peak on a 330 px canvas gives 0.25
		// px per mV, so the peak sits at y = 30.
		double yScale = getHeight() / (maxMV * 1.1);
		gc.setLineWidth(2);
		for (PatternSeries series : new PatternSeries[] { v12Data, v5Data }) {
			if (series.points.isEmpty()) {
				continue;
			}
			gc.setStroke(series.drawColor);
			gc.beginPath();
			// Canvas y grows downward, so voltages are subtracted from the height.
			gc.moveTo(0, getHeight() - series.baseVoltage * yScale);
			// Carries the previous level across points and across repeats, so each repeat after
			// the first starts from the last point's level, not the base.
			double mV = series.baseVoltage;
			for (int r = 0; r < repeats; r++) {
				for (PatternDataPoint p : series.points) {
					double x = (r * cycle + p.timeUS) * xScale;
					// A stepped point draws a horizontal line at the old level and then a vertical
					// jump to the new one. An interpolated point draws one straight line from the
					// previous point.
					if (!p.interpolate) {
						gc.lineTo(x, getHeight() - mV * yScale);
					}
					mV = p.mV;
					gc.lineTo(x, getHeight() - mV * yScale);
				}
			}
			gc.stroke();
		}
	}
}
