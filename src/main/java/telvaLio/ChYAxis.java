/*
 * Implements a vertical chart axis that owns a list of series and both labels and plots them on a
 * JavaFX canvas. drawLabels recomputes dataMin/dataMax through calcMinMax while auto-scaling is
 * on, passes them to NiceScale, and then draws ticks, the group name, series names, units and the
 * readouts of two y widgets. drawData builds a DataToChart from the NiceScale's current state and
 * the canvas size, maps each enabled series on a thread pool, waits for the mapping to finish, and
 * then strokes each series as segments or vertical stripes depending on zoom. The lock methods
 * write dataMin/dataMax directly and turn auto-scaling off, and releaseAxesScale turns it back on.
 * drawData maps with whatever range drawLabels last gave the NiceScale.
 */
package telvaLio;

import ElraVio.ChartColorMap;

import BrireBex.YWidget;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;


import belbeVel.ChFont;
import belbeVel.NiceScale;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import properties.AppProperties;

public class ChYAxis extends ChAxis {

	/**
	 * The first entry is the reference for record numbers, timing and units, and several methods
	 * cast entries to Chart2dSeries_double, so entries must be of that type.
	 */
	public List<Chart2dSeries> seriesList = new ArrayList<Chart2dSeries>();

	NiceScale niceScale = new NiceScale();
	/**
	 * The pixel height of one tick interval, set in drawLabels as the bounding-box height divided
	 * by the tick count; it also positions the button.
	 */
	double gridDevisionHeight;
	boolean dbgDrawOutlines = false;
	Pane pane;
	Polygon maxInc = new Polygon();
	final Button maxIncBtn = new Button();
	final Button minIncBtn = new Button();
	final int rightPadAxesTest = 5;
	/**
	 * The pixel x of the last sample drawn by drawData, held as a double and truncated by the
	 * getter.
	 */
	private double finalXPointDrawn;
	private boolean autoScale = true; // if false, the scale is locked
	public double minimumMaxValue = 500.0;
	/**
	 * When true, calcMinMax lowers a positive minimum of the first series to 0, so the axis starts
	 * at zero.
	 */
	public boolean forceMinZero = true;
	public boolean maxHold = true; // plotted max value is retained as max until reset 
	private boolean calcStatistics = false;

	/**
	 * Flipped each time maxIncBtn is pressed.
	 */
	public boolean isRHS;
	private ChartColorMap chartColorMap;

	/**
	 * Pinned as both minimum and maximum button size; the height also sets how far the group name
	 * sits above the plot area.
	 */
	static final int buttonHeight = 13;
	static final int buttonWidth = 13;

	/**
	 * With noLabels no button is created, and widthPadding becomes 0, which widens the maximum
	 * text width given to strokeText.
	 */
	public ChYAxis(Pane pane, boolean noLabels, ChartColorMap colorMap) {
		this.pane = pane;
		this.noLabels = noLabels;
		chartColorMap = colorMap;
		if (!noLabels)
			decorations();
		else
			super.widthPadding = 0;
	}

	@Override
	public void setGroupName(String groupName) {
		super.setGroupName(groupName);
	}

	/**
	 * Long.MIN_VALUE is returned when there are no series, and getXValueAt checks for it.
	 */
	public long getFirstX() {
		long retVal = Long.MIN_VALUE;
		if (seriesList.size() > 0)
			retVal = ((Chart2dSeries_double) seriesList.get(0)).yData.startRecNumber;
		return retVal;
	}

	public long getLastX() {
		long retVal = Long.MIN_VALUE;
		if (seriesList.size() > 0)
			retVal = ((Chart2dSeries_double) seriesList.get(0)).yData.endRecNumber;
		return retVal;
	}

	public long getTimePerCountuS() {
		long retVal = Long.MIN_VALUE;
		if (seriesList.size() > 0)
			retVal = ((Chart2dSeries_double) seriesList.get(0)).yData.timePerCountuS;
		return retVal;
	}

	/**
	 * Index 0 gives the first record and -1 the last; other indices are interpolated linearly,
	 * which needs at least one series. Example: first 1000, last 2000, validDataLen 100, xIndex 10
	 * gives 10 * 10 + 1000 = 1100.
	 */
	public long getXValueAt(int xIndex) {
		long retVal = Long.MIN_VALUE;

		if (xIndex == 0)
			retVal = getFirstX();
		else if (xIndex == -1)
			retVal = getLastX();
		else {
			long first = getFirstX();
			long last = getLastX();
			int nPoints = ((Chart2dSeries_double) seriesList.get(0)).yData.validDataLen;

			if (first > Long.MIN_VALUE && last > Long.MIN_VALUE && nPoints > 1) {
				// The cast to double before dividing keeps the fractional step per point.
				double calc = (double) (last - first) / nPoints;
				calc = calc * xIndex + first;

				retVal = (long) calc;
			}
		}
		return retVal;
	}

	private void decorations() {

		setBScaleMinMaxBtn(maxIncBtn);
		// The button's visibility follows the application debug-mode property.
		maxIncBtn.visibleProperty().bind((ObservableValue) AppProperties.getInstance().getDebugModeProperty());

		maxIncBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				isRHS = !isRHS;

			}
		});
	}

	/**
	 * Setting equal min and max sizes fixes the button at 13 by 13, and the CSS removes borders
	 * and the focus ring; drawLabels later positions it with translate values.
	 */
	private void setBScaleMinMaxBtn(Button btn) {
		btn.setLayoutX(0);
		btn.setLayoutY(0);
		btn.setMinHeight(buttonHeight);
		btn.setMinWidth(buttonWidth);
		btn.setMaxHeight(buttonHeight);
		btn.setMaxWidth(buttonWidth);

		btn.setStyle("-fx-shadow-highlight-color : transparent;" + "-fx-outer-border : transparent;"
				+ "-fx-inner-border : transparent;" + "-fx-focus-color: transparent;"
				+ "-fx-faint-focus-color : transparent;" + "-fx-base : palegreen;"
				+ "-fx-font-size: 80px;");
		pane.getChildren().add(btn);
	}

	public void addSeries(Chart2dSeries series) {
		seriesList.add(series);
	}

	public void addSeries(Chart2dSeries_double series) {
		seriesList.add(series);
	}

	public void removed() {
	}

	/**
	 * releaseAxesScale, toggleAxisMode and setUseRawValues set this, and drawLabels consumes it
	 * atomically so each request triggers one redraw.
	 */
	public AtomicBoolean redrawLabelsNeeded = new AtomicBoolean(true);

	@Override
	public void drawLabels(GraphicsContext gc, List<YWidget> yWidgets) {

		int charHeight = 11;
		int charGroupHeight = 13;

		boolean enabled=false;

		// While the scale is locked, dataMin/dataMax keep the values written by the lock methods.
		if (autoScale)
			calcMinMax();

		niceScale.setNiceScaleFactorFromMax(dataMax);

		niceScale.setMinMaxPoints(dataMin, dataMax);

		boolean localRedrawNeeded = niceScale.dataChenged;

		// The flag is cleared here, before the enabled check, so it is consumed even when no
		// series is enabled.
		if (!redrawLabelsNeeded.getAndSet(false) && !localRedrawNeeded)
			return;

		// enabled becomes true if any series is enabled; with an empty list it stays false and
		// nothing is drawn.
		if (seriesList.size() > 0) {
			for (Chart2dSeries cs : seriesList) 
				enabled = enabled || cs.getChanelInfoRecord().isEnabled();
		}

		if(!enabled)
			return;

		gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR,
				prefFontDef.size));
		gc.setStroke(getLineDef().getColor(highlight));
		gc.setTextAlign(TextAlignment.RIGHT);
		gc.setTextBaseline(VPos.CENTER);

		double bbheight = getBoundingBox().getHeight();
		double bbMaxX = getBoundingBox().getMaxX();
		double bbMaxY = getBoundingBox().getMaxY();

		double areaTop = getBoundingBox().getMinY() - buttonHeight - charHeight;
		double areaLeft = getBoundingBox().getMinX();
		double areaBottom = bbMaxY + charHeight + (charHeight * seriesList.size());
		double areaRight = bbMaxX;

		if (dbgDrawOutlines) {
			gc.strokeLine(getBoundingBox().getMinX(), getBoundingBox().getMinY(),
					getBoundingBox().getMinX(), bbMaxY);
			gc.strokeLine(getBoundingBox().getMinX(), bbMaxY, bbMaxX, bbMaxY);
			gc.strokeLine(bbMaxX, getBoundingBox().getMinY(), getBoundingBox().getMinX(),
					getBoundingBox().getMinY());
		}

		gc.setFill(chartColorMap.get("background").getNormalColor());
		// Paints the axis column over the full canvas height; the +1 covers the right edge pixel.
		gc.fillRect(areaLeft, 0, areaRight - areaLeft + 1, gc.getCanvas().getHeight());

		if (!noLabels)
			drawYAxisLines(gc);

		// Example: bounding-box height 200 and 5 ticks give 40 pixels per interval.
		gridDevisionHeight = bbheight / niceScale.getMaxTicks();

		double yCoord = getBoundingBox().getMinY();

		double yScaleValue = niceScale.getNiceMin();
		int decimals = niceScale.decimals();
		// Labels get at least three decimals, so a scale reporting 1 decimal uses "%.3f".
		if (decimals < 3)
			decimals = 3;

		String labelFormat = "%." + decimals + "f";

		if (!noLabels) {
			// Index maxTicks is the bottom of the box, where niceMin goes, and each step up adds
			// one tick spacing, so index 0 at the top shows the highest value.
			for (int i = niceScale.getMaxTicks(); i >= 0; i--) {
				yCoord = getBoundingBox().getMinY() + (i * gridDevisionHeight);
				// "%7s" pads each label to at least seven characters before right alignment.
				gc.strokeText(String.format("%7s", String.format(labelFormat, yScaleValue)),
						bbMaxX - 5, yCoord, getBoundingBox().getWidth() - widthPadding);

				yScaleValue += niceScale.getTickSpacing();

			}
			yCoord = getBoundingBox().getMinY() - buttonHeight;

			// Capitalises the first letter, which requires a non-empty group name.
			String outName = getGroupName().substring(0, 1).toUpperCase() + getGroupName().substring(1);

			gc.strokeText(outName, bbMaxX - 5, yCoord, getBoundingBox().getWidth() - widthPadding);

			// The button is placed only when an interval exceeds 25 pixels, centred 1.5 intervals
			// below the top.
			if (gridDevisionHeight > 25) {

				maxIncBtn.setTranslateX(getBoundingBox().getMinX() + 5);
				maxIncBtn.setTranslateY(
						getBoundingBox().getMinY() + (gridDevisionHeight * 1.5) - (maxIncBtn.getMinHeight() / 2));

				maxIncBtn.toFront();
			} 
			if (seriesList.size() > 0) {

				double widthPerSeriesText = getBoundingBox().getWidth();
				double seriesTextOffset = 0;

				// The units come from the first series at the current scale factor and are shared
				// by every series label.
				String axisUnits = seriesList.get(0).getChanelInfoRecord()
						.getUnitsStringFor(niceScale.scaleFactor);

				// Disabled series still advance yCoord, so each series keeps its own text row
				// under the axis.
				yCoord = bbMaxY + charHeight;
				for (Chart2dSeries cs : seriesList) {
					if(cs.getChanelInfoRecord().isEnabled()) {
						String seriesText = cs.getChanelInfoRecord().name + " " + axisUnits;
						
						gc.strokeText(seriesText, bbMaxX - rightPadAxesTest + seriesTextOffset, yCoord,
								widthPerSeriesText);
						
					}
					yCoord += charHeight;
				}

				// With 5 ticks, integer division gives 2, so the units sit 2.5 intervals down, in
				// the middle of the axis.
				yCoord = getBoundingBox().getMinY() + ((niceScale.getMaxTicks() / 2) * gridDevisionHeight)
						+ (gridDevisionHeight / 2);
				gc.setFont(Font.font(largeFontDef.fontFamily, FontWeight.SEMI_BOLD, FontPosture.REGULAR,
						largeFontDef.getMaxSize()));
				gc.setStroke(getLineDef().getColor(highlight));
				gc.setTextAlign(TextAlignment.CENTER);
				gc.setTextBaseline(VPos.CENTER);

				gc.strokeText(axisUnits, bbMaxX - (widthPerSeriesText / 2), yCoord, widthPerSeriesText);
			}

			
				gc.setFont(Font.font(prefFontDef.fontFamily, FontWeight.EXTRA_LIGHT, FontPosture.REGULAR,
						prefFontDef.size));
				gc.setTextAlign(TextAlignment.RIGHT);
				gc.setTextBaseline(VPos.CENTER);
				gc.setStroke(Color.WHITESMOKE);
				ChFont.Metrics metrics = new ChFont.Metrics(gc.getFont());
				double txtHeight = metrics.getLineHeight();
				gc.setFill(Color.DARKGRAY.darker().darker());
				
				final double widthAdjust=6;
				
				// yWidgets must hold at least two widgets; a translate of 0 means the widget shows
				// no readout.
				double w1Translate = yWidgets.get(0).getTranslateY();
				double w2Translate = yWidgets.get(1).getTranslateY();

				double w1Value = niceScale.getNiceMax();
				double w2Value = niceScale.getNiceMax();
				boolean yWidgetActive=false;
				
				if (w1Translate != 0) {
					// The widget value is niceMax minus range * translate / height. Example: range
					// 0..100, height 200, translate 50 gives a ratio of 4 and a value of 75.
					double widgetRatio = bbheight / w1Translate;
					double range = niceScale.getNiceMax() - niceScale.getNiceMin();
					w1Value = niceScale.getNiceMax() - (range / widgetRatio);
					yWidgetActive=true;				
					
					String str = String.format("%7s", String.format(labelFormat, w1Value));
					double txtWidth = metrics.computeStringWidth(str)+widthAdjust;
					double wYPos= getBoundingBox().getMinY() + w1Translate;
					
					// The box is 6 pixels wider than the text, and a corner arc equal to the text
					// height gives it a pill shape.
					gc.fillRoundRect(bbMaxX - txtWidth, wYPos-txtHeight/2, txtWidth, txtHeight, txtHeight, txtHeight);				
					gc.strokeText(str, bbMaxX - 5, wYPos, getBoundingBox().getWidth() - widthPadding);
				} 
				
				if (w2Translate != 0) {
					double widgetRatio = bbheight / w2Translate;
					double range = niceScale.getNiceMax() - niceScale.getNiceMin();
					w2Value = niceScale.getNiceMax() - (range / widgetRatio);
					yWidgetActive=true;
					
					String str = String.format("%7s", String.format(labelFormat, w2Value));
					double txtWidth = metrics.computeStringWidth(str)+widthAdjust;
					double wYPos= getBoundingBox().getMinY() + w2Translate;
					
					gc.fillRoundRect(bbMaxX - txtWidth, wYPos-txtHeight/2, txtWidth, txtHeight, txtHeight, txtHeight);					
					gc.strokeText(str, bbMaxX - 5, wYPos, getBoundingBox().getWidth() - widthPadding);
				} 
				
				
				// The difference is drawn one character line above the widget with the smaller
				// value; an inactive widget counts as niceMax.
				if(yWidgetActive) {
					double diff=0;
					double wYPos=0;

					
					if(w1Value < w2Value){
						diff=w2Value-w1Value;	
						wYPos=getBoundingBox().getMinY() + w1Translate - charHeight;						
					} else {
						diff=w1Value-w2Value;
						wYPos=getBoundingBox().getMinY() + w2Translate - charHeight;						
					}
					String str = "\u0394" + String.format("%7s", String.format(labelFormat, diff));
					double txtWidth = metrics.computeStringWidth(str)+widthAdjust;
					
					gc.fillRoundRect(bbMaxX - txtWidth, wYPos-txtHeight/2, txtWidth, txtHeight, txtHeight, txtHeight);					
					gc.strokeText(str, bbMaxX - 5, wYPos, getBoundingBox().getWidth() - widthPadding);
				}
			

		}
	}

	/**
	 * Draws 5-pixel ticks at the top and bottom and the vertical spine on the right edge.
	 */
	private void drawYAxisLines(GraphicsContext gc) {
		double bbMaxY = getBoundingBox().getMaxY();

		gc.strokeLine(getBoundingBox().getMaxX() - 5, getBoundingBox().getMinY(),
				getBoundingBox().getMaxX(), getBoundingBox().getMinY());
		gc.strokeLine(getBoundingBox().getMaxX() - 5, bbMaxY,
				getBoundingBox().getMaxX(), bbMaxY);

		gc.strokeLine(getBoundingBox().getMaxX(), bbMaxY,
				getBoundingBox().getMaxX(), getBoundingBox().getMinY());
	}

	private DataToChart dataToChart = null;
	
	/**
	 * Reads and writes are synchronized; the mapping tasks in drawData read the field directly.
	 */
	public synchronized DataToChart getDataToChart() {
		return dataToChart;
	}

	private synchronized void setDataToChart(DataToChart value) {
		dataToChart = value;
	}

	/**
	 * A cached pool, so idle threads are reused across frames.
	 */
	ExecutorService es= Executors.newCachedThreadPool();
	
	@Override
	public void drawData(GraphicsContext gc, double xOffset, double yOffset) {
		


		// Only the call with both offsets at zero maps and draws; any other call does nothing.
		if (xOffset == 0 && yOffset == 0) { // is this the axis containing the
											// main series

			double areaWidth = gc.getCanvas().getWidth();
			double areaHeight = gc.getCanvas().getHeight();
			// Stored before any task is submitted, because the tasks read dataToChart when they
			// run.
			setDataToChart(new DataToChart(niceScale, areaWidth, areaHeight));					

			AtomicInteger threadCount=new AtomicInteger(0);
			
			for (Chart2dSeries ser : seriesList) // generate all mapped data
			// series.
			{
				if(ser.getChanelInfoRecord().isEnabled()==false)
					continue;
				
				// A series whose yData already holds a DataToChart made with this scale reuses that
				// mapped data instead of being remapped on the pool.
				if (dataToChart.isEqual(((Chart2dSeries_double) ser).yData.dataToChart)) {
					((Chart2dSeries_double) ser).mappedData = ((Chart2dSeries_double) ser).yData.dataToChart.mappedData;
				} else {
					
					// Incremented before submitting, so the wait loop cannot see zero before a
					// task has started.
					threadCount.incrementAndGet();
					
					es.execute(new Runnable() {
						
						@Override
						public void run() {
							((Chart2dSeries_double) ser).createMappedData(dataToChart);
							threadCount.decrementAndGet();
							
						}
					});

				}

				
			}
			
			// Busy-waits on the calling thread, because drawing below needs every series'
			// mappedData to be complete.
			while(threadCount.get()>0) {
				// wait until all mapping tasks have finished
			}


			for (Chart2dSeries ser : seriesList) // all series are sharing the
													// matrix of data.
			{
				Chart2dSeries_double series = (Chart2dSeries_double) ser;

				if (ser.getChanelInfoRecord().isEnabled() == false)
					continue;
				
				if(series.isCalcStatistics()) {
					
					// Hands the series statistics to the channel record only once, guarded by
					// isAssigned; the buffer statistics are copied on every frame.
					if(series.getChanelInfoRecord().isAssigned()==false)
						series.getChanelInfoRecord().assignSeries(series.seriesStatistics);

					series.setStats(series.getyData().bufferDataStats );
				}

				if (series.getyData().validDataLen > 1) {
					gc.setStroke(series.getLineDef().getColor(highlight));
					gc.setLineWidth(series.getLineDef().getWidth());
					gc.setLineDashes(series.getLineDef().getDashes());

					// Capped at the canvas width and then scaled by zoom. Example: 5000 valid
					// samples, width 800, zoom 2 give 1600 points.
					int pointsToDraw = Integer.min(series.getyData().validDataLen, (int) areaWidth);
					if(series.getyData().zoomLevel>1.0)
						pointsToDraw*=series.getyData().zoomLevel;

					double pIdx = 0;
					double idxIncrement = 0;

					if (series.getyData().zoomLevel <= 4.0) {
				

						// idxIncrement is the pixel step per sample: zoom 0.5 advances 2 pixels
						// per sample, and zoom 2 advances 0.5, so two samples share a column.
						if (series.getyData().zoomLevel < 1.0) {
							idxIncrement= (1.0/series.getyData().zoomLevel);
						}
						else if (series.getyData().zoomLevel == 1.0)
						{
							idxIncrement=1.0;

						}
						else 
						{
							idxIncrement= (1.0/series.getyData().zoomLevel);
							// Aligns the start to startRecNumber modulo zoom. Example: zoom 2,
							// start 7 gives an offset of 1 * 0.5 = 0.5.
							pIdx = ( series.getyData().startRecNumber % (int)series.getyData().zoomLevel)*idxIncrement;
						}
			

						double y = series.getMappedData(1);
						double yPrev = series.getMappedData(0);

						int dataLimit=series.getyData().data.length;

						int pointX=0;

						for (int dataIdx = 1; dataIdx < pointsToDraw && dataIdx<dataLimit; dataIdx++) {
							// Truncating to int puts samples from sub-pixel steps on the same
							// column.
							pointX=(int) pIdx;

							y =  series.getMappedData(dataIdx);

							// A NaN or infinite sample on either end leaves a gap instead of a
							// segment.
							if (Double.isFinite(yPrev) && Double.isFinite(y)) {

								gc.strokeLine(pointX - idxIncrement , yPrev, pointX, y);
							}
							yPrev = y;
							pIdx+=idxIncrement;
						}
						finalXPointDrawn = pointX;
					} else { // Render as stripes
						idxIncrement=1;
						pIdx=(series.getyData().startRecNumber % (int)series.getyData().zoomLevel)*idxIncrement;

						int count=0;
						double yPrev=0;

						int pixelStripeLength = series.getyData().pixelStripeLength;


						int dataLimit = series.getyData().data.length;

						int dataIdx=0;

						yPrev=series.getMappedData(dataIdx++);

						// The first stripe at x 0.5 uses the initial sample plus pixelStripeLength
						// - 1 more.
						for(int i=1;i<pixelStripeLength && dataIdx<dataLimit;i++)
						{
							double y=series.getMappedData(dataIdx++);

							if (!(!Double.isFinite(yPrev) || !Double.isFinite(y))) {
								gc.strokeLine(1 - 0.5, yPrev, 1 - 0.5, y);
							}

							yPrev=y;
						}
						// The half-pixel offset centres one-pixel lines on pixel columns. Each
						// column reads one joining sample, pixelStripeLength - 2 stripe samples
						// and one lead sample for the next column; with length 8 that is 8 samples
						// per column.
						double pointX = 1.5;

						for(;pointX<pointsToDraw && dataIdx<dataLimit;pointX++){
							double y=series.getMappedData(dataIdx++);

							if (!(!Double.isFinite(yPrev) || !Double.isFinite(y))) {

								gc.strokeLine(pointX - 1 , yPrev, pointX, y);
							}
							yPrev=y;
							for(int i=1;i<pixelStripeLength-1 && dataIdx<series.getyData().data.length;i++)
							{
								y=series.getMappedData(dataIdx++);

								if (!(!Double.isFinite(yPrev) || !Double.isFinite(y))) {
									gc.strokeLine(pointX, yPrev, pointX, y);
								}

								yPrev=y;
							}

							if(dataIdx<series.getyData().data.length)
								yPrev=series.getMappedData(dataIdx++); 
						}

						finalXPointDrawn = pointX;


					}

				}
			}
		}
	}

	/**
	 * With no series the range is 0..1. The first series is always included even when disabled;
	 * the others count only when enabled.
	 */
	@Override
	public void calcMinMax() {

		if (seriesList.size() == 0) {
			dataMin = 0;
			dataMax = 1;
			return;
		}

		double seriesMin = dataMin;
		double seriesMax = dataMax;

		Chart2dSeries series = seriesList.get(0);
		series.calcYMinMax();

		seriesMin = series.getMinMax().min;
		if(forceMinZero && seriesMin>0) seriesMin=0;
		
		
		seriesMax = series.getMinMax().max;

		for (int i = 1; i < seriesList.size(); i++) {
			
			series = seriesList.get(i);
			
			if(series.getChanelInfoRecord().isEnabled()) {
				series.calcYMinMax();
	
				seriesMin = Math.min(seriesMin, series.getMinMax().min);
				seriesMax = Math.max(seriesMax, series.getMinMax().max);
			} 
		}

		dataMin = seriesMin;

		// With maxHold, dataMax can only grow here, including past a value that was set by
		// locking.
		if (maxHold) {
			if (dataMax < seriesMax)
				dataMax = seriesMax;

		} else {
			dataMax = seriesMax;

		}

	}

	/**
	 * Returns true only when the highlight state changes, so the caller redraws only then; the
	 * right edge is exclusive.
	 */
	public boolean handleMouseOverYAxes(double x, double y) {
		boolean mHighLight = false;

		if (getBoundingBox() == null)
			return false;

		if (y >= getBoundingBox().getMinY() && y <= getBoundingBox().getMaxY()
				&& x >= getBoundingBox().getMinX() && x < getBoundingBox().getMaxX())
			mHighLight = true; // axis area

		if (this.highlight != mHighLight) {
			this.highlight = mHighLight;
			return true;
		}
		return false;
	}

	public int getFinalXPointDrawn() {
		return (int) finalXPointDrawn;
	}

	public void setFinalXPointDrawn(int finalXPointDrawn) {
		this.finalXPointDrawn = finalXPointDrawn;
	}

	/**
	 * yChartPos is measured from the top of the box, so 0 maps to niceMax. Example: height 200,
	 * range 0..100, position 50 gives 150 * 0.5 = 75, then it is multiplied by scaleFactor.
	 */
	private double getScaleValueAtY(double yChartPos) {
		double yRange = getBoundingBox().getMaxY() - getBoundingBox().getMinY();
		double scaleRange = niceScale.getNiceRange();

		double adjustedYPos = yRange - yChartPos;

		double retVal = ((scaleRange / yRange) * adjustedYPos) + niceScale.getNiceMin();
		// image top=max

		retVal *= niceScale.scaleFactor;

		return retVal;
	}

	public double[] getScaleValuePairAt(double minYChartPos, double maxYChartPos) {
		double[] retVal = new double[2];

		retVal[0] = getScaleValueAtY(minYChartPos);
		retVal[1] = getScaleValueAtY(maxYChartPos);

		return retVal;

	}

	/**
	 * The stored limits include the scaleFactor multiplication from getScaleValueAtY.
	 */
	public void lockAxesScaleFromChartPos(double minYChartPos, double maxYChartPos) {

		dataMin = getScaleValueAtY(minYChartPos);
		dataMax = getScaleValueAtY(maxYChartPos);

		autoScale = false;

	}

	public void lockAxesScaleFromLimits(double minYLimit, double maxYLimit) {

		dataMin = minYLimit;
		dataMax = maxYLimit;

		autoScale = false;

	}

	/**
	 * Re-enables auto-scaling, turns off raw-value mode and forces the labels to redraw.
	 */
	public void releaseAxesScale() {
		autoScale = true;
		niceScale.setUseRawValues(false);
		redrawLabelsNeeded.set(true);
	}

	public boolean isCalcStatistics() {
		return calcStatistics;
	}

	/**
	 * Applies only to series already in the list; addSeries does not set the flag on series added
	 * later.
	 */
	public void setCalcStatistics(boolean calcStatistics) {
		this.calcStatistics = calcStatistics;
		for(Chart2dSeries series:seriesList)
		{
			series.setCalcStatistics(calcStatistics);
		}
	}

	/**
	 * Clamps the value into dataMin..dataMax and returns range / (value - dataMin), using 1 when
	 * the value equals dataMin. Example: range 0..100 and value 25 give 4.
	 */
	public double getYAsRatioAt(double value) {

		if (value > dataMax)
			value = dataMax;
		if (value < dataMin)
			value = dataMin;

		double range = (dataMax - dataMin);
		double y = (value - dataMin);

		if (y == 0)
			y = 1;

		return ((range) / y);

	}

	/**
	 * Splits the added range, with relativePos of it going to the top. Example: range 100, zoom
	 * 1.5, relativePos 0.2 give newRange 150, top +10 and bottom -40.
	 */
	public void lockAxesScaleFromRelative(double relativePos, double zoomRelative) {

		double min = dataMin;
		double max = dataMax;

		double range = (max - min);
		double newRange = (range * zoomRelative);

		double topAdjust = (newRange - range) * relativePos;
		double bottomAdjust = newRange - range - topAdjust;

		autoScale = false;
		dataMin = min - bottomAdjust;
		dataMax = max + topAdjust;

	}

	public void toggleAxisMode() {
		
		
		// Flips between raw and nice values and forces the labels to redraw.
		niceScale.setUseRawValues(!niceScale.isUseRawValues());
		redrawLabelsNeeded.set(true);

	}


	public void setUseRawValues(boolean value) {
		niceScale.setUseRawValues(value);
		redrawLabelsNeeded.set(true);
		
	}

	public int getSeriesCount() {

		return seriesList.size();
	}

	

}
