/*
 * Holds one chart's navigation state in volatile fields, plus newDataNeeded, a flag that changes
 * to zoom, start record, chart width and pause set and that readNewData clears. The caller polls
 * readNewData to decide when to fetch, then reports the drawn range and the dataset bounds, which
 * resize the scroll bar. The buttons and the scroll bar change the same state, and the two
 * optional callbacks report the reset and scroll actions.
 */
package application;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import properties.AppProperties;
import telvaLio.XAxisModes;

/**
 * The navigation of one chart: records per pixel (zoom; -1 fits the whole recording), the start
 * record (-1 follows the latest data), paused or live, and the range of the data last drawn. The
 * debug tool bar and the box with the "new zoom mode" button and the scroll bar drive it.
 */
public class ChartNavigationControls {

	/**
	 * The lowest zoom setZoomLevel accepts: from 1.0, the + button gives 0.5, 0.25 and 0.125, then
	 * stops at 0.1.
	 */
	static final double minZoom = 0.1;

	public ToolBar toolBar = new ToolBar();
	public HBox newToolBarHBox = new HBox(2);
	public BooleanProperty pausedProperty = new SimpleBooleanProperty(false);

	private volatile double zoomLevel = 1.0;
	private volatile double actualZoom = 1.0;
	private volatile long chartStartRecNo = -1;
	private volatile int pointsInChart = 0;
	private volatile boolean newDataNeeded = true;
	private volatile boolean liveSource = false;
	private volatile boolean dragZoomActive = false;
	private volatile boolean panDisabled = false;

	private final LongProperty chartLastUpdateStartRecNo = new SimpleLongProperty(-1);
	private volatile long chartLastUpdateEndRecNo = -1;
	private volatile long chartDatasetStartRecNo = -1;
	private volatile long chartDatasetFinalRecNo = -1;

	private final ToggleButton tbtnPause = new ToggleButton("Pause");
	private final Button btnPanLeft = new Button("<");
	private final Button btnPanRight = new Button(">");
	private final Button btnLatest = new Button(">|");
	private final Button btnZoomIn = new Button("+");
	private final Button btnZoomOut = new Button("-");
	private final Label lbZoom = new Label();
	private final Button btnNewZoomMode = new Button("[ ]");
	private final ScrollBar scrollBar = new ScrollBar();
	/**
	 * True while updateScrollBar sets up the bar, so the listener does not take those value
	 * changes for a user scroll.
	 */
	private boolean scrollBarUpdating = false;

	private Callback<Void, Void> newZoomModeOnActionCallback = null;
	private Callback<Void, Void> scrollBarOnChangeCallback = null;

	public ChartNavigationControls() {
		tbtnPause.selectedProperty().bindBidirectional(pausedProperty);
		btnPanLeft.setOnAction(e -> doPanLeft());
		btnPanRight.setOnAction(e -> doPanRight());
		btnLatest.setOnAction(e -> forceLatestData());
		// Zoom in halves the records per pixel and zoom out doubles them. From the fit value -1,
		// both give a negative number that setZoomLevel raises to 0.1.
		btnZoomIn.setOnAction(e -> setZoomLevel(getZoomLevel() / 2));
		btnZoomOut.setOnAction(e -> setZoomLevel(getZoomLevel() * 2));
		toolBar.getItems().addAll(tbtnPause, btnPanLeft, btnPanRight, btnLatest, btnZoomIn, btnZoomOut, lbZoom);

		btnNewZoomMode.setTooltip(new Tooltip("Reset Zoom"));
		btnNewZoomMode.setOnAction(e -> {
			if (newZoomModeOnActionCallback != null) {
				newZoomModeOnActionCallback.call(null);
			}
		});
		HBox.setHgrow(scrollBar, Priority.ALWAYS);
		scrollBar.setMaxWidth(Double.MAX_VALUE);
		scrollBar.valueProperty().addListener((obs, oldValue, newValue) -> {
			// A user scroll pauses the chart, moves the start to the thumb's position and runs the
			// scroll callback. Changes made while panning is disabled are ignored.
			if (!scrollBarUpdating && !panDisabled) {
				setPaused(true);
				setChartStartRecNo(newValue.longValue());
				notifyScrollBarChange();
			}
		});
		newToolBarHBox.getChildren().addAll(btnNewZoomMode, scrollBar);
		newToolBarHBox.setVisible(false);
	}

	public XAxisModes getxAxisMode() {
		return AppProperties.getInstance().getxAxisMode();
	}

	public boolean isPaused() {
		return pausedProperty.get();
	}

	public void setPaused(boolean paused) {
		pausedProperty.set(paused);
		newDataNeeded = true;
	}

	public boolean isLiveSource() {
		return liveSource;
	}

	public void setLiveSource(boolean liveSource) {
		this.liveSource = liveSource;
	}

	/**
	 * True when a new request is due: always for live data that is not paused, else once after
	 * each change of the range.
	 */
	public boolean readNewData() {
		boolean retVal = newDataNeeded || (liveSource && !isPaused());
		// Clearing here means one call uses up a change, so a second call at once returns false
		// unless the source is live and running.
		newDataNeeded = false;
		return retVal;
	}

	public void forceLatestData() {
		chartStartRecNo = -1;
		newDataNeeded = true;
	}

	public boolean isNewZoomModeLive() {
		return liveSource;
	}

	public double getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * -1 fits the whole recording; other values are held at the finest zoom or above.
	 */
	public void setZoomLevel(double zoomLevel) {
		if (zoomLevel != -1 && zoomLevel < minZoom) {
			zoomLevel = minZoom;
		}
		// Only a real change marks new data, but the label is set on every call and shows the
		// clamped value.
		if (zoomLevel != this.zoomLevel) {
			this.zoomLevel = zoomLevel;
			newDataNeeded = true;
		}
		lbZoom.setText("x" + zoomLevel);
	}

	public void setActualZoom(double actualZoom) {
		this.actualZoom = actualZoom;
	}

	public int getPointsInChart() {
		return pointsInChart;
	}

	public void setPointsInChart(int pointsInChart) {
		if (pointsInChart != this.pointsInChart) {
			this.pointsInChart = pointsInChart;
			newDataNeeded = true;
		}
	}

	public long getChartStartRecNo() {
		return chartStartRecNo;
	}

	public void setChartStartRecNo(long chartStartRecNo) {
		// Values below -1 become 0, while -1 itself is kept as the follow-latest value, e.g. -5
		// gives 0.
		if (chartStartRecNo < -1) {
			chartStartRecNo = 0;
		}
		this.chartStartRecNo = chartStartRecNo;
		newDataNeeded = true;
	}

	/**
	 * The records one chart width spans at the zoom of the data last drawn.
	 */
	private long span() {
		// In fit mode the zoom last passed to setActualZoom is used. E.g. zoom 2.0 over 800 points
		// spans 1600 records.
		double zoom = (zoomLevel == -1) ? actualZoom : zoomLevel;
		return (long) (zoom * pointsInChart);
	}

	public void setChartCentreRecNo(long centreRecNo) {
		// Starts half a span before the centre, at 0 or later: with a span of 1600, centre 1000
		// starts at 200 and centre 500 at 0.
		setChartStartRecNo(Math.max(0, centreRecNo - span() / 2));
	}

	public void setChartRecRange(long startRecNo, long endRecNo) {
		setStartEndRec(startRecNo, endRecNo);
	}

	public void setStartEndRec(long startRecNo, long endRecNo) {
		// Zoom changes only with a known chart width and a non-empty range. E.g. records 1000 to
		// 5000 over 800 points give zoom 5.0 and start 1000.
		if (pointsInChart > 0 && endRecNo > startRecNo) {
			setZoomLevel((double) (endRecNo - startRecNo) / pointsInChart);
		}
		// Math.max keeps a negative start from becoming -1, so this never switches to following
		// the latest data.
		setChartStartRecNo(Math.max(0, startRecNo));
	}

	public void setStartRecZoom(long startRecNo, double zoom) {
		setZoomLevel(zoom);
		setChartStartRecNo(startRecNo);
	}

	public long getChartLastUpdateStartRecNo() {
		return chartLastUpdateStartRecNo.get();
	}

	public void setChartLastUpdateStartRecNo(long recNo) {
		chartLastUpdateStartRecNo.set(recNo);
		// updateScrollBar reads the end record, so setting the end before the start lets this call
		// use the new visible width.
		updateScrollBar();
	}

	public LongProperty getChartLastUpdateStartRecNoProperty() {
		return chartLastUpdateStartRecNo;
	}

	public long getChartLastUpdateEndRecNo() {
		return chartLastUpdateEndRecNo;
	}

	public void setChartLastUpdateEndRecNo(long recNo) {
		chartLastUpdateEndRecNo = recNo;
	}

	public void setChartDatasetStartRecNo(long recNo) {
		chartDatasetStartRecNo = recNo;
	}

	public void setChartDatasetFinalRecNo(long recNo) {
		chartDatasetFinalRecNo = recNo;
		updateScrollBar();
	}

	private void updateScrollBar() {
		// Unset bounds of -1 count as 0, and the thumb's left edge stands for the drawn start.
		// E.g. with dataset 0..10000 and records 4000 to 5000 drawn, max is 9000, the thumb is
		// 1000 wide, the value is 4000, the arrows step 100 and a page steps 1000.
		long first = Math.max(0, chartDatasetStartRecNo);
		long last = Math.max(first, chartDatasetFinalRecNo);
		long visible = Math.max(1, chartLastUpdateEndRecNo - getChartLastUpdateStartRecNo());
		scrollBarUpdating = true;
		scrollBar.setMin(first);
		scrollBar.setMax(Math.max(first, last - visible));
		scrollBar.setVisibleAmount(visible);
		scrollBar.setUnitIncrement(Math.max(1, visible / 10));
		scrollBar.setBlockIncrement(visible);
		scrollBar.setValue(Math.max(first, getChartLastUpdateStartRecNo()));
		scrollBarUpdating = false;
	}

	private long panBase() {
		// While following the latest data there is no fixed start, so panning begins at the start
		// last drawn, or 0 if nothing has been drawn yet.
		return (chartStartRecNo == -1) ? Math.max(0, getChartLastUpdateStartRecNo()) : chartStartRecNo;
	}

	/**
	 * Moves a tenth of the chart width.
	 */
	public void doPanLeft() {
		if (!panDisabled) {
			// E.g. a span of 1600 moves 160 records; left stops at 0, and right has no upper limit
			// here.
			setChartStartRecNo(Math.max(0, panBase() - span() / 10));
		}
	}

	public void doPanRight() {
		if (!panDisabled) {
			setChartStartRecNo(panBase() + span() / 10);
		}
	}

	public void doScrollBarPanLeft() {
		doPanLeft();
		// Pans started from the scroll bar also run the scroll callback, which the tool-bar pan
		// buttons do not.
		notifyScrollBarChange();
	}

	public void doScrollBarPanRight() {
		doPanRight();
		notifyScrollBarChange();
	}

	private void notifyScrollBarChange() {
		if (scrollBarOnChangeCallback != null) {
			scrollBarOnChangeCallback.call(null);
		}
	}

	public boolean isDragZoomActive() {
		return dragZoomActive;
	}

	public void setDragZoomActive(boolean dragZoomActive) {
		this.dragZoomActive = dragZoomActive;
	}

	public void setPanDisabled(boolean panDisabled) {
		// Besides disabling the two buttons, the flag blocks pan calls made in code and scroll-bar
		// moves.
		this.panDisabled = panDisabled;
		btnPanLeft.setDisable(panDisabled);
		btnPanRight.setDisable(panDisabled);
	}

	/**
	 * Disables what only live data uses: pause and following the latest data.
	 */
	public void setRunTimeControlsDisabled(boolean disabled) {
		tbtnPause.setDisable(disabled);
		btnLatest.setDisable(disabled);
	}

	public void setNewZoomModeOnActionCallback(Callback<Void, Void> callback) {
		newZoomModeOnActionCallback = callback;
	}

	public void setScrollBarOnChangeCallback(Callback<Void, Void> callback) {
		scrollBarOnChangeCallback = callback;
	}
}
