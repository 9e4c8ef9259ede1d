/*
 * Draws a JavaFX 2D chart in layers: this background canvas paints axes, grid, key bar and cursor
 * lines; two alternating data canvases hold the plotted series; a transparent event canvas on top
 * takes mouse input and hosts the highlight and annotation nodes. Each mainDraw runs draw, which
 * reads the view's buffer list, binds each buffer to the series with the same channel name and
 * units, takes the record range and zoom from it, rebuilds the inner rect, lays out the Y axes,
 * then places cursors, annotations and the progress indicator. setYAxes must first build axes and
 * series from the device channels, and mainView must be set, before any data can be matched. The
 * flags needRedraw, redrawNeededGrid, redrawFullRedrawNeeded and hasResizedProperty decide how
 * much of each frame is repainted.
 */
package ElraVio;

import Channels.ChannelInfoRecord;

import BrireBex.GroupKeys;
import BrireBex.XWidget;
import BrireBex.YWidget;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import telvaLio.ChAxisNamedDoublePair;
import telvaLio.ChYAxis;
import telvaLio.XAxisModes;
import telvaLio.YAxisList;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;
import chartSeries.DataToChart;


import dataSource.BufferStatus;
import dataSource.DeviceChannels;
import dataSource.SourceDataBuffer;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSourceView;

import lanmeLia.EcnAnnotation;
import lanmeLia.EcnDragGesture;
import lanmeLia.EcnDragNavigation;
import lanmeLia.EventCanvas;
import lanmeLia.EventCanvasNode;

import belbeVel.ChFont;
import belbeVel.ChLine;
import belbeVel.Chart2dInnerRect;
import belbeVel.NiceScale;
import belbeVel.Quadrents;
import belbeVel.ResizableCanvas;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import properties.AppProperties;

/**
 * A 2D chart drawn on a background canvas with two double buffered data canvases and a transparent
 * *EventCanvas* on top that catches user input. Series are grouped by channel group, each group having its own y axis.
 */
@SuppressWarnings("rawtypes")
public class FXChart2d extends ResizableCanvas {
	/**
	 * drawDataCanvas flips the index with (idx+1)&1, so this list must hold exactly the two
	 * entries added in the constructor.
	 */
	private List<DataCanvas> dataArea = new ArrayList<>();	//	two data canvases, drawn alternately

	/**
	 * Receives every handler passed to the setDataArea and setDataCanvas methods, is resized over
	 * the newest data canvas on each data draw, and holds the drag highlight and annotation nodes.
	 */
	private EventCanvas mouseEventArea = new EventCanvas();

	/**
	 * The main container for the chart objects
	 */
	private Pane pane;

	/**
	 * The font used to draw the axis labels.
	 */
	private
	Font yAxisFont = new Font(8);

	/**
	 * set when the chart needs to be redrawn
	 */
	private boolean needRedraw = true;

	/**
	 * a list of vertical axes controllers.
	 */
	public YAxisList		yAxisList;

	/**
	 * Used to store the X point in the event area for the right click mouse menu
	 */
	public double popupX;
	/**
	 * Used to store the Y point in the event area for the right click mouse menu
	 */
	public double popupY;
	/**
	 * Used to store the record number for the right click mouse menu
	 */
	@SuppressWarnings("javadoc")
	public long popupRecNo = -1;

	Timer timer = new Timer();

	long durationAvg = 0;

	/*
	 * Running average of the time to draw a chart (in nanoseconds)
	 */
	private Average frameAvg = new Average(256);
	/**
	 * The last figure returned by frameAvg, in nanoseconds; mainDraw publishes it before adding
	 * the current frame, so the shown value trails by one frame.
	 */
	private long lastAvg = 0;

	/**
	 * Starts true so the first draw does a full layout. The width and height listeners set it,
	 * draw clears it, and it is passed to processBufferList as boundsChanged, where it invalidates
	 * each matched series' data map.
	 */
	public BooleanProperty hasResizedProperty = new SimpleBooleanProperty(true);

	/*
	 * This is the data area currently being written too. One of two canvases is used to reduce flicker
	 */
	private  int dataAreaIdx = 0;

	/**
	 * Added to the pane and shown in the constructor; promoteIndicators sizes and centres it over
	 * the inner rect on each ready frame.
	 */
	@SuppressWarnings("javadoc")
	final public ChartProgressIndicator progressIndicator = new ChartProgressIndicator();

	Group group = new Group();

	/**
	 * The average draw time in microseconds, as text.
	 */
	public StringProperty avgChartDrawTime = new SimpleStringProperty();

    /**
     * Set at the start of each mainDraw before draw reads it; processBufferList uses it to turn
     * the record range into axis label values, and xWidgetDetails uses it to choose between record
     * counts and microseconds.
     */
    private XAxisModes xAxisMode;

	private ChartColorMap chartColorMap;
	private ChLine backgroundColor;
	private ChLine axisColor;
	private HBox keyHBar;

	private List<GroupKeys> groupKeys = new ArrayList<>();
	private FXChart2dOptions fxChart2dOptions;

	/**
	 * The constructor creates at most one of these two, and dragGesture takes precedence. Most
	 * public highlight methods dereference dragNavigationHighlight without a null check, so they
	 * expect the dragNavigation option to be set.
	 */
	EcnDragGesture dragGestureHighlight = null;
	EcnDragNavigation dragNavigationHighlight = null;
	private EventHandler<MouseEvent> dataCanvasMouseHandler = null;

	ChFont fontDef = new ChFont(8, 10,"Monospaced", Color.WHITE, Color.WHITE.invert());
	ChFont fontLargeLable = new ChFont(8, 12,"Monospaced", Color.WHITE, Color.WHITE.invert());

	final ChoiceBox<String> cbRecNumberMode = new ChoiceBox<>(FXCollections.observableArrayList("Absolute", "Relative"));

	private ToolBar tbNavigation = null;

	/**
	 * Ensures setYAxes hands the series to the statistics controller only once; clearYAxes resets
	 * it so the next setYAxes assigns them again.
	 */
	private boolean statsInitialised = false;

	/**
	 * Passed to every new axis through addAxis; any change to its value runs fullRedrawNeeded
	 * through the listener set in the constructor.
	 */
	private IntegerProperty fullRedrawNeededProperty = new SimpleIntegerProperty();

	/**
	 * The _L values hold microseconds in ABSOLUTE and RELATIVE mode and record numbers in COUNT
	 * mode; the _D values are the same figures divided by usRelativeTimebaseOrder for display. For
	 * example, ABSOLUTE with minXRecNo 1000 and 50 uS per count gives 50000 uS, which becomes 50.0
	 * when the order is 1000.
	 */
	private long minXValue_L = 0;
	private long maxXValue_L = 0;
	private double minXValue_D = 0;
	private double maxXValue_D = 0;
	private long usRelativeTimebaseOrder = 1;
	/**
	 * The record range of the current buffer; every conversion between a pixel x and a record
	 * number is based on these two values.
	 */
	private long minXRecNo = 0;
	private long maxXRecNo = 0;
	private String minMaxXValueBaseUnits = "";
	private String minMaxXValueModifiedUnits = "";
	/**
	 * Formats the zoom label, for example 2.5 becomes "x2.5" and 1.23456 becomes "x1.235".
	 */
	private final DecimalFormat xAxisZoomFormat = new DecimalFormat("#.###");

	// Y cursor stuff

	private YWidget yCursorWidget_1;
	private YWidget yCursorWidget_2;

	/**
	 * Holds both Y widgets; each axis receives the list when it draws its labels.
	 */
	private List<YWidget> yCursors = new ArrayList<>();

	// X cursor stuff
	private XWidget xCursorWidget_1;
	private XWidget xCursorWidget_2;
	/**
	 * List to hold the two X axes vertical markers
	 */
	public List<XWidget> xCursors = new ArrayList<>();

	/**
	 * grid color
	 */
	private final ChLine gridColor;

	/**
	 * The constructor builds a provisional rect so the cursor widgets have bounds; draw replaces
	 * it on every frame, and the drag handlers read this field at event time, so they always see
	 * the latest rect.
	 */
	private Chart2dInnerRect irect = null;

	private NiceScale yNScale = new NiceScale();

	/**
	 * Null means there is no data source; draw then treats the frame as having no data, and clear
	 * sets it back to null.
	 */
	public StreamSourceView mainView = null;

	/**
	 * Set true when the grid needs to be redrawn
	 */
	public AtomicBoolean redrawNeededGrid = new AtomicBoolean(true);

	/**
	 * colour for area below the data series
	 */
	private ChLine dataAreaColor;

	/**
	 * last processed buffer list, reused while the view isn't ready
	 */
	private List<SourceDataBuffer_double> prevBufferList = null;

	/**
	 * Records per pixel, copied from each buffer's zoomLevel in processBufferList; every
	 * annotation node binds its sourceZoomProperty to it.
	 */
	private DoubleProperty chartZoomLevelProperty = new SimpleDoubleProperty(1);

	static final int axesPadding = 10;
	/**
	 * Left edges of the strips beside the data area that draw repaints with the background colour
	 * on every frame.
	 */
	private double yWidgetAreaLeft = 0;
	private final double yWidgetAreaWidth = 10;
	private double spaceRHSAreaLeft = 0;
	private final double spaceRHSAreaWidth = 10;

	/**
	 * While true, draw fills the whole background before painting; draw clears it at the end of
	 * each frame.
	 */
	private boolean redrawFullRedrawNeeded = true;

	/**
	 * Null means annotation handling has not started or has been cleared. The fair single-permit
	 * semaphore serialises the methods that clear, create or reposition these nodes.
	 */
	private CopyOnWriteArrayList<EcnAnnotation> encAnnotations = null;
	private Semaphore annotationSemaphore = new Semaphore(1, true);
    private AnnotationChangeEventListener annotationChangeEventListener;
	private HBox newTbNavigation;
	/**
	 * Volatile, so a value set by enableAnnotations on any thread is seen by the next
	 * promoteAxisOverlays.
	 */
	private volatile boolean annotationsEnabled = true;

	/**
	 * The label is set before the current duration is added to the running average, so it shows
	 * the average up to the previous frame, divided by 1000 to give microseconds.
	 */
	public void mainDraw(XAxisModes xAxisMode) {
		long startTime = System.nanoTime();
		this.xAxisMode = xAxisMode;
		draw();
		avgChartDrawTime.set(Long.toString(lastAvg / 1000));
		clearNeedRedraw();
		long endTime = System.nanoTime();
		long  duration = (endTime-startTime);
		lastAvg = frameAvg.addAndCalc(duration);
	}

	/**
	 * Constructor for a new FXChart2d chart. Initialisation is left to the set methods.
	 * @param pane
	 * @param keyBar 
	 * @param colorMap
	 * @param fxChart2dOptions 
	 */
	public FXChart2d(Pane pane, HBox keyBar, ChartColorMap colorMap, FXChart2dOptions fxChart2dOptions) {
		// The order matters. The first data canvas is added before the event canvas so the event
		// canvas sits above it, irect is built before the cursors because the widgets take it as
		// their bounds, and the progress indicator is added after the cursors so it lies above
		// them.
		super(pane);

		chartColorMap = colorMap;
		// A colour map change only marks the chart for full repaint; the new colours appear on the
		// next draw.
		colorMap.colorMapChangedProperty.addListener(
				new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable,
							Number oldValue, Number newValue) {
						fullRedrawNeeded();
					}
				});

		this.pane = pane;
		this.fxChart2dOptions = fxChart2dOptions;
		this.keyHBar = keyBar;

		yAxisList = new YAxisList(colorMap);
		// Each toggle of this option rebuilds the annotation nodes and their list listener through
		// setAnnotationChangeEvent.
		fxChart2dOptions.annotationsChangeToggle.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
					Boolean newValue) {
				setAnnotationChangeEvent();
			}
		});

		backgroundColor = colorMap.get("background");
		pane.setBackground(new Background(
				new BackgroundFill(
						backgroundColor.getNormalColor(), CornerRadii.EMPTY, Insets.EMPTY)));

		gridColor = colorMap.get("grid");
		dataAreaColor = colorMap.get("dataarea");
		axisColor = colorMap.get("axis");


		dataArea.add(new DataCanvas(new ResizableCanvas(null)));
		dataArea.add(new DataCanvas(new ResizableCanvas(null)));

		pane.getChildren().add(dataArea.get(0).canvas);		// the active dataArea

		// The transparent data canvas used to catch user input
		GraphicsContext gc = getMouseEventArea().getGraphicsContext2D();
		// A global alpha of 0 makes any fill or stroke drawn through this context invisible.
		gc.setGlobalAlpha(0);

		pane.getChildren().add(getMouseEventArea());

		// From here on the size follows the pane, and each change sets hasResizedProperty so the
		// next draw redoes the full layout.
		widthProperty().set(pane.widthProperty().get());
		heightProperty().set(pane.heightProperty().get());

		widthProperty().bind((ObservableValue<? extends Number>) pane.widthProperty());
		heightProperty().bind((ObservableValue<? extends Number>) pane.heightProperty());

		widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,Number oldValue, Number newValue) {
				hasResizedProperty.set(true);
			}
		});

		heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,Number oldValue, Number newValue) {
				hasResizedProperty.set(true);
			}
		});

		// X axis and X cursors
		createXAxes();	
		// The cursors are made on a provisional inner rect. They get real bounds from boundsChange
		// during draw.
		irect = new Chart2dInnerRect(getWidth(),getHeight(),axesPadding,!fxChart2dOptions.labels);
		createXCursors();

		// Y axes and Y cursors
		createYAxes();
		createYCursors();

		pane.getChildren().add(progressIndicator);
		progressIndicator.showProgressIndicator();

		// Only the background canvas gets this handler; hovering over a Y axis asks for a redraw
		// when any axis reports that it handled the position.
		setOnMouseMoved(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						double y = event.getY();
						double x = event.getX();
						if(mouseOverYAxes(x, y))
							setNeedRedraw();
					}
				});

		if(fxChart2dOptions.dragGesture) {
			initDragGesture();
		} else
			if(fxChart2dOptions.dragNavigation) {
				initDragNagigationHighlight();
			}

		fullRedrawNeededProperty.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue,
					Number newValue) {
				fullRedrawNeeded();
			}
		});
	}

	/**
	 * Starts hidden with a unit rectangle; highlightDataAreaRegionDraw gives it real corners and
	 * shows it.
	 */
	private void initDragGesture() {
		dragGestureHighlight = new EcnDragGesture(getMouseEventArea(), new Point2D(0, 0), new Point2D(1, 1)); 
		dragGestureHighlight.setVisible(false);
		dragGestureHighlight.setAlpha(0.5);
		dragGestureHighlight.setColor(chartColorMap.get("axis").getNormalColorProperty());
		getMouseEventArea().addNode(dragGestureHighlight);
	}

	/**
	 * Unlike the gesture highlight, this one is visible from the start and spans the full height
	 * of the event canvas.
	 */
	private void initDragNagigationHighlight() {
		dragNavigationHighlight = new EcnDragNavigation(getMouseEventArea(), new Point2D(0, 0), null); 
		dragNavigationHighlight.setVisible(true);
		dragNavigationHighlight.setAlpha(0.5);
		dragNavigationHighlight.setColor(chartColorMap.get("axis").getNormalColorProperty());
		getMouseEventArea().addNode(dragNavigationHighlight);
		maximiseHighlightDataAreaYHeight();
	}
	/*
	 * FXChart2d interface
	 */
	public void setDataCanvasOnMouseOver(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseMoved(handler);
	}
	public void setDataCanvasOnMouseExited(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseExited(handler);
	}
	public void setDataCanvasMouseHandler(EventHandler<MouseEvent> handler) {
		dataCanvasMouseHandler = handler;
		getMouseEventArea().setOnMouseClicked(dataCanvasMouseHandler);
	}
	/**
	 * Always false, so callers never treat an event as consumed by the event canvas.
	 */
	public boolean handledByEventCanvas(MouseEvent event) {
		return false;
	}
	public void setDataCanvasContextMenu(ContextMenu contextMenu) {
		//NA
	}
	public void setDataAreaOnMouseDragged(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseDragged(handler);
	}
	public void setDataAreaOnMousePressed(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMousePressed(handler);
	}
	public void setDataAreaOnMouseReleased(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseReleased(handler);
	}
	public void setDataAreaOnMouseDragReleased(EventHandler<MouseEvent> handler) {
		getMouseEventArea().setOnMouseDragReleased(handler);
	}
	public void setDataAreaOnScroll(EventHandler<ScrollEvent> handler) {
		getMouseEventArea().setOnScroll(handler);
	}

	/**
	 * Converts the highlight's left and right pixel edges to record numbers with xToRecNumber;
	 * each is -1 when no axes exist.
	 */
	public long[] getAreaHighlightRecordRange() {
		long[] retVal = new long[2];
		retVal[0] = xToRecNumber(dragNavigationHighlight.getX());
		retVal[1] = xToRecNumber(dragNavigationHighlight.getX()+dragNavigationHighlight.getWidth());
		return retVal;
	}

	/**
	 * Screen y grows downward, so the bottom edge gives the smaller scale value and goes first.
	 * With an inner height of 200 and a highlight at y 50 of height 100, this returns {0.75,
	 * 0.25}, measured from the top.
	 */
	public double[] getAreaHighlightYScaleRatios() {
		double[] retVal = new double[2];

		double maxPos = dragNavigationHighlight.getY();
		double minPos = dragNavigationHighlight.getY()+dragNavigationHighlight.getHeight();

		retVal[0] = minPos/irect.getInnerHeight();
		retVal[1] = maxPos/irect.getInnerHeight();

		return retVal;
	}

	public Point2D[] getAreaHighlightStartEndPoints() {
		Point2D[] retVal = new Point2D[2];

		retVal[0] = new Point2D(dragNavigationHighlight.getX(), dragNavigationHighlight.getY());
		retVal[1] = new Point2D(dragNavigationHighlight.getX()+dragNavigationHighlight.getWidth(), dragNavigationHighlight.getY()+dragNavigationHighlight.getHeight());

		return retVal;
	}

	/**
	 * Passes the bottom edge first and the top edge second, matching the ordering used by
	 * getAreaHighlightYScaleRatios.
	 */
	public ArrayList<ChAxisNamedDoublePair> getAreaHighlightYScaleData() {
		return yAxisList.getScaleValuePairsAt(dragNavigationHighlight.getY()+dragNavigationHighlight.getHeight(),dragNavigationHighlight.getY());
	}

	public void setYScaleMinMax(ArrayList<ChAxisNamedDoublePair> scaleData) {
		yAxisList.setYScaleMinMax(scaleData);
	}

	public void addAreaHighlightXPos(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.xPosProperty.addListener(changeListener);
	}

	public void addAreaHighlightYPos(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.yPosProperty.addListener(changeListener);
	}
	public void addAreaHighlightWidth(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.widthProperty.addListener(changeListener);
	}
	public void addAreaHighlightHeight(ChangeListener<Number> changeListener) {
		dragNavigationHighlight.heightProperty.addListener(changeListener);
	}

	public Cursor setCursorForRegion(MouseEvent event) {
		return dragNavigationHighlight.setCursorForRegion(event);
	}

	public boolean isPointInHighlightDataArea(double x, double y) {
		return (dragNavigationHighlight.isPointInArea(x, y));
	}

	public Quadrents isPointInHighlightDataActiveArea(double x, double y) {
		return (dragNavigationHighlight.isPointInActiveQuadrent(x, y));
	}

	public boolean isHighlightDataAreaVisible() {
		return dragNavigationHighlight.isVisible();
	}

	public void setHighlightDataAreaDragging(boolean dragging) {
		dragNavigationHighlight.dragging = dragging;
	}

	public boolean isHighlightDataAreaDragging() {
		return dragNavigationHighlight.dragging;
	}

	/**
	 * Moves the highlight by a percentage of its own size, trimmed to stay within 0 to the data
	 * width horizontally and within the event canvas height vertically. With x 890, width 100,
	 * data width 1000 and 20%, deltaX is 20, and the right edge at 1010 trims it to 10. Returns
	 * true only if it actually moved.
	 */
	public boolean panHighlightDataArea(double percentageX, double percentageY) {
		boolean retVal = false;
		double epsilon = 0.0000001;

		if(dragNavigationHighlight==null)
			return retVal;
		double deltaX = dragNavigationHighlight.getWidth()*(percentageX/100);
		double deltaY = dragNavigationHighlight.getHeight()*(percentageY/100);

		// trim for low end
		double newX = dragNavigationHighlight.getX()+deltaX; 
		double newY = dragNavigationHighlight.getY()+deltaY;
		// The low and high trims both start from newX and newY as computed before either
		// adjustment.
		if(newX<0)
			deltaX+=0-newX;
		if(newY<0)
			deltaY+=0-newY;

        // trim for high end
		double dataWidth = getDataWidth();

		if(newX+dragNavigationHighlight.getWidth()>dataWidth)
			deltaX+=dataWidth-(newX+dragNavigationHighlight.getWidth());
		if(newY+dragNavigationHighlight.getHeight()>(getMouseEventArea().getHeight()))
			deltaY+=getMouseEventArea().getHeight()-(newY+dragNavigationHighlight.getHeight());

        // trim for float error
		if(Math.abs(deltaX)<epsilon) deltaX = 0;
		if(Math.abs(deltaY)<epsilon) deltaY = 0;

        // move
		if((deltaX==0) && (deltaY==0)) return retVal;
		dragNavigationHighlight.moveBy(deltaX, deltaY);
		return true;
	}

	/**
	 * Only the horizontal move is clamped; deltaY is applied unchanged. When both clamps apply,
	 * the left one runs second and wins, placing the left edge at 0.
	 */
	public void moveHighlightDataArea(double deltaX, double deltaY) {

		if(dragNavigationHighlight.getX()+deltaX+dragNavigationHighlight.getWidth()>getDataWidth()) {
			deltaX = getDataWidth()-(dragNavigationHighlight.getX()+dragNavigationHighlight.getWidth());
		} if(dragNavigationHighlight.getX()+deltaX<=0) {
			deltaX = -dragNavigationHighlight.getX();
		}
		dragNavigationHighlight.moveBy(deltaX, deltaY);
	}

	public Cursor getHighlightDataAreaCursor() {
		return dragNavigationHighlight.getCursor();
	}

	/**
	 * Does no ordering check, so end must lie right of and below start for the width and height to
	 * be positive.
	 */
	public void setHighlightDataArea(Point2D start, Point2D end) {
		dragNavigationHighlight.setX(start.getX());
		dragNavigationHighlight.setY(start.getY());
		dragNavigationHighlight.setHeight(end.getY()-start.getY());
		dragNavigationHighlight.setWidth(end.getX()-start.getX());
	}
	public void adjustHighlightDataAreaXWidth(double newX, double newWidth) {
		dragNavigationHighlight.setWidth(newWidth);
		dragNavigationHighlight.setX(newX);
	}

	/**
	 * Moves both edges inward by adjust; for example, x 100 and width 300 with adjust 20 give x
	 * 120 and width 260. A negative adjust widens the area about the same centre.
	 */
	public void adjustHighlightDataAreaXWidth(double adjust) {
		double x = dragNavigationHighlight.getX()+adjust;
		double w = dragNavigationHighlight.getWidth()-(2*adjust);
		adjustHighlightDataAreaXWidth(x, w);
	}

	public void adjustHighlightDataAreaYHeight(double newY, double newHeight) {
		dragNavigationHighlight.setHeight(newHeight);
		dragNavigationHighlight.setY(newY);
	}

	/**
	 * The locals x and w hold the top and the height here; the adjustment is symmetric in the same
	 * way as the X version.
	 */
	public void adjustHighlightDataAreaYHeight(double adjust) {
		double x = dragNavigationHighlight.getY()+adjust;
		double w = dragNavigationHighlight.getHeight()-(2*adjust);
		adjustHighlightDataAreaYHeight(x, w);
	}

	/**
	 * With canvas height H, height becomes H/maxRatio minus H/minRatio and the top becomes H minus
	 * H/maxRatio. For H 200, min 4 and max 2, that gives height 50 at y 100. A ratio of zero
	 * divides by zero.
	 */
	public void adjustHighlightDataAreaYHeightByRatio(double minRatio, double maxRatio) {
		dragNavigationHighlight.setHeight((getMouseEventArea().getHeight()/maxRatio)-(getMouseEventArea().getHeight()/minRatio));
		dragNavigationHighlight.setY(getMouseEventArea().getHeight()-(getMouseEventArea().getHeight()/maxRatio));
	}

	public void maximiseHighlightDataAreaYHeight() {
		dragNavigationHighlight.setY(0);
		dragNavigationHighlight.setHeight(getMouseEventArea().getHeight());
	}

	/**
	 * Each quadrant names the corner being dragged: qI moves the right and top edges, qII the left
	 * and top, qIII the left and bottom, and qIV the right and bottom. Both resulting corners are
	 * then clamped to the event canvas. Any other value leaves all four numbers at zero.
	 */
	public void actionHighlightDataArea(double deltaX, double deltaY, Quadrents quad) {
		// adjust the dimensions of the dragZone based on the dragging quadranrt quad.
		double w=0,h=0,x=0,y=0; 
		switch(quad) {
		case qI:
			w = dragNavigationHighlight.getWidth()+deltaX;
			h = dragNavigationHighlight.getHeight()-deltaY;
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY()+deltaY;
			break;
		case qII:
			w = dragNavigationHighlight.getWidth()-deltaX;
			h = dragNavigationHighlight.getHeight()-deltaY;
			x = dragNavigationHighlight.getX()+deltaX;
			y = dragNavigationHighlight.getY()+deltaY;
			break;
		case qIII:
			w = dragNavigationHighlight.getWidth()-deltaX;
			h = dragNavigationHighlight.getHeight()+deltaY;
			x = dragNavigationHighlight.getX()+deltaX;
			y = dragNavigationHighlight.getY();
			break;
		case qIV:
			w = dragNavigationHighlight.getWidth()+deltaX;
			h = dragNavigationHighlight.getHeight()+deltaY;
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY();
			break;
		default:
			break;
		}

		// apply constraints to canvas bounds
		dragNavigationHighlight.setDimensions(
				constrainToCanvas(getMouseEventArea(), new Point2D(x,y)),
				constrainToCanvas(getMouseEventArea(), new Point2D(x+w,y+h)));
	}

	/**
	 * The change is w times resizeRatio minus w, split so the left edge takes adjust*(1-xPosRatio)
	 * and the right edge takes adjust*xPosRatio. For w 200, ratio 1.5 and xPosRatio 0.25, adjust
	 * is 100; the left edge moves right by 75 and the right edge left by 25, leaving a width of
	 * 100.
	 */
	public void resizeAboutHighlightDataArea(double xPosRatio, double yPosRatio, double resizeRatio) {
		// resize the highlighted area horizontally, splitting the change between left and right by xPosRatio

		double w = dragNavigationHighlight.getWidth();
		double adjust = (w*resizeRatio)-w;
		double lhsAdjust = adjust-(adjust*xPosRatio);
		double rhsAdjust = adjust-lhsAdjust;

		actionHighlightDataArea(lhsAdjust,0, Cursor.W_RESIZE);
		actionHighlightDataArea(-rhsAdjust,0,Cursor.E_RESIZE);
	}

	/**
	 * The E_RESIZE test is a separate if ahead of the else-if chain; the cursors are distinct, so
	 * at most one branch runs. Corner cursors go to the quadrant version: NE to qI, NW to qII, SE
	 * to qIV and SW to qIII.
	 */
	public void actionHighlightDataArea(double deltaX, double deltaY, Cursor cur) {
		// adjust the dimensions of the dragZone based on the dragging cursor
		double w=0,h=0,x=0,y=0; 

		if(cur.equals(Cursor.E_RESIZE)) {
			w = dragNavigationHighlight.getWidth()+deltaX;
			h = dragNavigationHighlight.getHeight();
			x = dragNavigationHighlight.getX();
			y = dragNavigationHighlight.getY();
			dragNavigationHighlight.setDimensions(
					constrainToCanvas(getMouseEventArea(), new Point2D(x,y)),
					constrainToCanvas(getMouseEventArea(), new Point2D(x+w,y+h)));
		}
		if(cur.equals(Cursor.W_RESIZE)) {
			w = dragNavigationHighlight.getWidth()-deltaX;
			h = dragNavigationHighlight.getHeight();
			x = dragNavigationHighlight.getX()+deltaX;
			y = dragNavigationHighlight.getY();
			dragNavigationHighlight.setDimensions(
					constrainToCanvas(getMouseEventArea(), new Point2D(x,y)),
					constrainToCanvas(getMouseEventArea(), new Point2D(x+w,y+h)));
		} else
			if(cur.equals(Cursor.N_RESIZE)) {
				w = dragNavigationHighlight.getWidth();
				h = dragNavigationHighlight.getHeight()-deltaY;
				x = dragNavigationHighlight.getX();
				y = dragNavigationHighlight.getY()+deltaY;
				dragNavigationHighlight.setDimensions(
						constrainToCanvas(getMouseEventArea(), new Point2D(x,y)),
						constrainToCanvas(getMouseEventArea(), new Point2D(x+w,y+h)));
			} else
				if(cur.equals(Cursor.S_RESIZE)) {
					w = dragNavigationHighlight.getWidth();
					h = dragNavigationHighlight.getHeight()+deltaY;
					x = dragNavigationHighlight.getX();
					y = dragNavigationHighlight.getY();
					dragNavigationHighlight.setDimensions(
							constrainToCanvas(getMouseEventArea(), new Point2D(x,y)),
							constrainToCanvas(getMouseEventArea(), new Point2D(x+w,y+h)));
				} else
					if(cur.equals(Cursor.NE_RESIZE) || cur.equals(Cursor.NW_RESIZE) ||cur.equals(Cursor.SE_RESIZE) ||cur.equals(Cursor.SW_RESIZE)) {

						// perform the above calculation for each resize mode NE,NW,SE,SW

						if(cur.equals(Cursor.NE_RESIZE))
							actionHighlightDataArea(deltaX, deltaY, Quadrents.qI);
						else
							if(cur.equals(Cursor.NW_RESIZE))
								actionHighlightDataArea(deltaX, deltaY, Quadrents.qII);
							else
								if(cur.equals(Cursor.SE_RESIZE))
									actionHighlightDataArea(deltaX, deltaY, Quadrents.qIV);
								else
									if(cur.equals(Cursor.SW_RESIZE))
										actionHighlightDataArea(deltaX, deltaY, Quadrents.qIII);

					}

	}

	/**
	 * Lower bounds come from the canvas translation and upper bounds from its size, so a point
	 * beyond any edge is pulled back onto that edge.
	 */
	private Point2D constrainToCanvas(Canvas c, Point2D p) {
		double px = p.getX();
		double py = p.getY();

		if(px<c.getTranslateX()) px = c.getTranslateX();
		if(px>c.getWidth()) px = c.getWidth();
		if(py<c.getTranslateY()) py = c.getTranslateY();
		if(py>c.getHeight()) py = c.getHeight();
		return new Point2D(px,py);
	}

	/**
	 * Sets whichever highlights exist to the clamped rectangle and shows them.
	 */
	public void highlightDataAreaRegionDraw(Point2D p1, Point2D p2, boolean decorate) {
		if(dragGestureHighlight!=null) {
			dragGestureHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), p1), constrainToCanvas(getMouseEventArea(), p2));
			dragGestureHighlight.setVisible(true);
		}
		if(dragNavigationHighlight!=null) {
			dragNavigationHighlight.setDimensions(constrainToCanvas(getMouseEventArea(), p1), constrainToCanvas(getMouseEventArea(), p2));
			dragNavigationHighlight.setVisible(true);
		}
	}

	public void highlightDataAreaRegionClear() {
		if(dragGestureHighlight!=null)
			dragGestureHighlight.setVisible(false);
		if(dragNavigationHighlight !=null)
			dragNavigationHighlight.setVisible(false);
	}

	/**
	 * Uses the smaller of the first axis's last drawn x and the event canvas width. It returns 1
	 * when there are no axes, so callers that divide by it get a finite result.
	 */
	private double getDataWidth() {
		if(yAxisList.yAxisList.size()>0)
			return Math.min(yAxisList.yAxisList.get(0).getFinalXPointDrawn(), getMouseEventArea().getWidth());
		return 1;
	}

	/**
	 * A linear map from pixel to record. With records 1000 to 3000 and a data width of 500, x 125
	 * gives a ratio of 0.25, which is 500 records past the start, giving 1500. It returns -1 when
	 * there are no axes.
	 */
	public long xToRecNumber(double x) {
		long retVal = -1;

		if(yAxisList.yAxisList.size()>0) {

			// get offscreen length of buffer
			double dataWidth = getDataWidth();

			// ratio the x to the buffer lenth get index on buffer
			double ratio = x / dataWidth;

			// recalc translated to screen address
			double tmp = (maxXRecNo-minXRecNo)*(ratio);

			// scnenair=0 transalted address
			retVal = (long)(tmp+minXRecNo);
		}
		return retVal;
	}

	/**
	 * The result is rounded down to a whole multiple of the current zoom; see normaliseRecNumber.
	 */
	public long xToRecNumberNormalised(double x) {
		long retVal = -1;
		if(yAxisList.yAxisList.size()>0)
			retVal = normaliseRecNumber(xToRecNumber(x));
		return retVal;
	}

	/**
	 * Divides the distance from minXRecNo by records per pixel. With minXRecNo 1000 and zoom 4,
	 * record 1500 gives x 125. It returns 0, the first pixel, when there are no axes or the range
	 * is empty.
	 */
	public double xFromRecNumberFloor(long r) {
		double retVal = 0;
		if((yAxisList.yAxisList.size()>0) && (maxXRecNo>minXRecNo)) {
			double zoom = getZoomLevel();
			retVal = (double)(r-minXRecNo)/zoom;
		}
		return retVal;
	}

	public double xFromRecNumber(long r) {
		double retVal = 0;
		if((yAxisList.yAxisList.size()>0) && (maxXRecNo>minXRecNo)) {
			double zoom = getZoomLevel();
			double rX = (double)(r-minXRecNo)/zoom;
			retVal = rX;
		}
		return retVal;
	}

	public double xFromRecNumberAdaptive(long r) {
		return xFromRecNumber(r);
	}

	/**
	 * Inclusive of both cursor positions, and works whichever cursor lies further left.
	 */
	public boolean boundedByCursors(double xPos) {
		boolean retVal = false;
		if( (xPos>=xCursorWidget_1.getTranslateX() && xPos<=xCursorWidget_2.getTranslateX()) || (xPos<=xCursorWidget_1.getTranslateX() && xPos>=xCursorWidget_2.getTranslateX()) )
			retVal  = true;		
		return retVal;
	}


	/**
	 * Returns {0, 0} when no navigation highlight exists.
	 */
	public long[] getEnclosedRecordRange() {
		long[] retVal = new long[2];
		if(dragNavigationHighlight!=null) {
			retVal[0] = xToRecNumber(dragNavigationHighlight.getLeft());
			retVal[1] = xToRecNumber(dragNavigationHighlight.getRight());
		}
		return retVal;
	}

	/**
	 * A fixed range from 0 to Long.MAX_VALUE, independent of the loaded data.
	 */
	public long[] getFullRecordRange() {
		long[] retVal = new long[2];
		retVal[0] = 0;
		retVal[1] = Long.MAX_VALUE;
		return retVal;
	}

	public void lockAxesScaleFromChartPos(double minYChartPos, double maxYChartPos) {
		yAxisList.lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
	}

	/**
	 * Expects ratios measured from the top, as getAreaHighlightYScaleRatios returns them, and
	 * scales them by the full rect height. With height 200, {0.75, 0.25} gives chart positions 150
	 * and 50.
	 */
	public void lockAxesScaleFromRatios(double[] yScaleRatios) {
		double minYChartPos;
		double maxYChartPos;

		minYChartPos = irect.height*yScaleRatios[0];
		maxYChartPos = irect.height*yScaleRatios[1];
		lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
	}

	public void releaseAxesScale() {
		yAxisList.releaseAxesScale();
	}

	public void setAxisUseRawValues(boolean rawValues) {
		yAxisList.setUseRawValues(rawValues);
	}

	/**
	 * Cancels the timer and removes the annotation listener and nodes; shutdown does not release
	 * the axes or the view.
	 */
	public void shutdown() {
		timer.cancel();
		detachAnnotations();
	}

	/**
	 * Removes the list listener first, so no new nodes are linked while the existing ones are
	 * being cleared.
	 */
	private void detachAnnotations() {
        if(annotationChangeEventListener!=null)
            fxChart2dOptions.getAnnotations().getObservableAnnotationList().removeListener(annotationChangeEventListener);
        clearEncAnnotations();
	}

	/**
	 * Synchronized because redraw requests and clears can come from more than one thread; a redraw
	 * request also asks for the grid to be repainted.
	 */
	synchronized private void setNeedRedraw() {
		needRedraw = true;
		redrawNeededGrid.set(true);
	}
	synchronized private void clearNeedRedraw() {
		needRedraw = false;
	}

	synchronized private boolean getNeedRedraw() {
		return needRedraw;
	}

	private void initRecNumberControls() {
	}

	private void createXAxes() {
		initRecNumberControls();
	}

	private void createYAxes() {
		// Channels in the "status" group never get an axis, because setYAxes skips ignored groups.
		yAxisList.addIgnoreGroup("status");
		groupKeys.clear();
	}

	/**
	 * Does nothing when there are no channels or the axis list is locked. Otherwise it syncs the
	 * axes with the enabled, non-ignored groups: it adds axes for new groups, removes axes whose
	 * group has gone, then adds one series per channel not yet on its group's axis, with name plus
	 * units as the identity. A disabled channel still gets a series when another channel keeps its
	 * group enabled.
	 */
	public void setYAxes(DeviceChannels deviceChannels, boolean noLabels) {
		ArrayList<String> groupNames = new ArrayList<String>();

		if(deviceChannels.size()==0) return;
		if(yAxisList.locked.get()) return;

		// Iterates a copy, so changes to deviceChannels during the loop do not affect this pass.
		for(ChannelInfoRecord cir:new ArrayList<ChannelInfoRecord>(deviceChannels)) {
			// group names not yet asigned to axes
			if(!groupNames.contains(cir.group) && cir.isEnabled() && !yAxisList.isIgnore(cir.group))
				groupNames.add(cir.group);
		}
		// Sorting fixes the order in which new axes are added, and so the left-to-right stacking
		// order of the axes.
		Collections.sort(groupNames);

		// create Groups and assign Devices
		if(yAxisList.getKeyHBar()==null) 
			if(keyHBar!=null) {
				keyHBar.getChildren().clear();
				yAxisList.setKeyHBar(keyHBar);
			}

		for(String str: groupNames) {

			// do we have an axis for this group
			boolean found = false;

			for(ChYAxis yAxis:yAxisList.yAxisList) {
				if(str.equals(yAxis.getGroupName())) {
					found = true;
					break;
				}
			}
			if(!found) {
				// No = create new group
				ChYAxis yAxisNew = new ChYAxis(pane, noLabels, chartColorMap);
				yAxisNew.setGroupName(str);
					// hack to go RHS
					if(str.toLowerCase().equals("power")) 
						yAxisNew.isRHS = true;
				yAxisList.addAxis(yAxisNew, noLabels, fullRedrawNeededProperty);
			}
		}
		int idx = 0;
		// The index advances only when the axis is kept, because removing an axis shifts the next
		// one into the same slot.
		while(idx<yAxisList.yAxisList.size()) {
			ChYAxis yAxis = yAxisList.yAxisList.get(idx);

			//do we have a group with this name in the list?
			boolean found = false;

			for(String str : groupNames) {
				// group existss
				if(str.equals(yAxis.getGroupName())) {
					found = true;
					break;
				}
			}
			if(!found){
				// remove the group form the list
				yAxisList.removeFromList(idx);
			}
			else
				idx++;
		}
		// assign Channels to axes
		boolean statsAssigned = false;
		for(ChannelInfoRecord cir:new ArrayList<ChannelInfoRecord>(deviceChannels)) {			
			for(ChYAxis yAxis:yAxisList.yAxisList) {

				// set the axes color
				String key = "axis";
				if(chartColorMap.containsKey(key))
					yAxis.setLineDef(chartColorMap.get(key));

				if(yAxis.getGroupName().equals(cir.group)) {
					// check if the name - group combo has been added to the axis
					boolean found = false;
					for(Chart2dSeries cSer : yAxis.seriesList) {
						if((cSer.getChanelInfoRecord().name.equals(cir.name)) && (cSer.getChanelInfoRecord().getUnits().equals(cir.getUnits()))) {
							found = true;
							break;
						}
					}
					if(!found) {
						statsAssigned = true;
						Chart2dSeries_double ser = new Chart2dSeries_double(1024);
						ser.setChanelInfoRecord(cir);
						ser.setCalcStatistics(fxChart2dOptions.calcStatistics);

						// assign symbols
						key = cir.name.toLowerCase()+cir.group.toLowerCase();

						if(chartColorMap.containsKey(key))
							ser.setLineDef(chartColorMap.get(key));
						else
							ser.setLineDef(chartColorMap.generateColorFor(key,  chartColorMap.keySet().size()));

						// does the series have its own Y Axes anyway?
						if(noLabels) {
							yAxis.addSeries(ser);
						} else {
							yAxisList.addSeriesAndKeyTo(yAxis, ser, true);
						}
						setNeedRedraw();
					}
				}
			}
		}

		// Runs once per set of axes, and only when this call created at least one series; every
		// series on every axis is then assigned, not just the new ones.
		if(!statsInitialised && fxChart2dOptions.calcStatistics && fxChart2dOptions.statsController!=null && statsAssigned) {
			statsInitialised = true;
			fxChart2dOptions.statsController.clearAssignments();
			for(ChYAxis yAxis:yAxisList.yAxisList)		
				for(Chart2dSeries cSer : yAxis.seriesList) 
					fxChart2dOptions.statsController.assign(cSer);
		}
	}

	/**
	 * Stacks axes that have at least one enabled channel: left axes go rightward from leftX and
	 * right-side axes go leftward from rightX. It returns {total left width, total right width,
	 * largest series count times 11}. For example, two left axes of widths 40 and 35 give 75 in
	 * slot 0; axes with no enabled series get no new bounds.
	 */
	private double[] setYAxesBounds(double leftX, double rightX, double startY, double width, double height){	
        double wd;
        double[] retVal = new double[3];
		retVal[2] = 0;
		retVal[1] = 0;
		retVal[0] = 0;
		int	maxSeriesCount = 1;
		for(ChYAxis yAxis:yAxisList.yAxisList) {

			boolean enabled = false;

			maxSeriesCount = Math.max(maxSeriesCount, yAxis.getSeriesCount());

			if(yAxis.seriesList.size()>0) {
				for(Chart2dSeries cs:yAxis.seriesList) {
					enabled =  enabled || cs.getChanelInfoRecord().isEnabled();
				}
			}
			if(enabled)	
				if(yAxis.isRHS) {
					yAxis.setBoundsRight(rightX, startY, width, height);
					wd = yAxis.getBoundingBox().getWidth();
					rightX-=wd;
					retVal[1]+=wd;
				} else {
					yAxis.setBoundsLeft(leftX, startY, width, height);
					wd = yAxis.getBoundingBox().getWidth();
					leftX+=wd;
					retVal[0]+=wd;
				}
		}

		// add in the text height of force line
		retVal[2]= maxSeriesCount*11;
		return retVal;
	}

	private void drawYAxes(GraphicsContext gc) {
		for(ChYAxis yAxis:yAxisList.yAxisList)
			yAxis.drawLabels(gc, yCursors);
	}


	/**
	 * The shared time format is set to the configured precision on every call, which also undoes
	 * the minimum digits that xWidgetDetails changes on the same object. In bottom mode the strip
	 * under the data area is cleared before the range, zoom and cursor labels are drawn; in top
	 * mode the range labels go above it.
	 */
	private void drawXAxis(GraphicsContext gc,Chart2dInnerRect irect) {
        // hack to set x axis precision
        int timePrecision = AppProperties.getInstance().getxAxisTimePrecision();
		fxChart2dOptions.xAxisTimeFormat.setMinimumFractionDigits(timePrecision);
		fxChart2dOptions.xAxisTimeFormat.setMaximumFractionDigits(timePrecision);


		String minXStr = fxChart2dOptions.xAxisTimeFormat.format(minXValue_D)+" "+minMaxXValueModifiedUnits;
		String maxXStr = fxChart2dOptions.xAxisTimeFormat.format(maxXValue_D)+" "+minMaxXValueModifiedUnits;

		gc.setStroke(axisColor.getNormalColor());
		gc.setFont(Font.font(fontDef.fontFamily,FontWeight.EXTRA_LIGHT, FontPosture.REGULAR, fontDef.size));
		gc.setTextBaseline(VPos.CENTER);

		// draw on the bottom
		gc.setFill(backgroundColor.getNormalColor());
		
		gc.fillRect(irect.left, irect.bottom+2, irect.width+1, irect.bottom+20);
		if(fxChart2dOptions.xAxisBottom) {
			gc.setTextAlign(TextAlignment.LEFT);
			gc.strokeText(minXStr, irect.left, irect.bottom+20);
			gc.setTextAlign(TextAlignment.RIGHT);
			gc.strokeText(maxXStr, irect.right, irect.bottom+20);
			gc.strokeText("x"+xAxisZoomFormat.format(getZoomLevel()), (irect.right-irect.left)/2, irect.bottom+20);
			xWidgetDetails(gc,irect);
		} else {
			gc.setFill(backgroundColor.getNormalColor());
			gc.fillRect(irect.left, 0, (irect.width), irect.top);
			gc.setTextAlign(TextAlignment.LEFT);
			gc.strokeText(minXStr, irect.left, irect.top-5);
			gc.setTextAlign(TextAlignment.RIGHT);
			gc.strokeText(maxXStr, irect.right, irect.top-5);
		}

		if(fxChart2dOptions.midXAxisLabel) {
			String midXStr = fxChart2dOptions.xAxisTimeFormat.format(((maxXValue_D-minXValue_D)/2)+minXValue_D)+" "+minMaxXValueModifiedUnits;
			gc.setTextAlign(TextAlignment.CENTER);
			gc.strokeText(midXStr, irect.left+(irect.width)/2, irect.top-5);
		}

		if(getNewTbNavigation()!=null) {
			getNewTbNavigation().setVisible(true);
			// The position is left alone when it is bound, so an outside binding wins over this
			// layout.
			if(!getNewTbNavigation().translateXProperty().isBound()) {
				getNewTbNavigation().setTranslateX(irect.left);
				getNewTbNavigation().setPrefWidth(irect.width);
			}
			getNewTbNavigation().setTranslateY(irect.bottom+2);
			getNewTbNavigation().toFront();
		}

		// The older toolbar is shown only when the data area is wider than 500 pixels; at narrower
		// widths its visibility is not changed here.
		if((irect.width > 500) && (getTbNavigation()!=null)) {
			getTbNavigation().setVisible(true);
			if(!getTbNavigation().translateXProperty().isBound())
				getTbNavigation().setTranslateX(irect.left+(irect.width/2)-(getTbNavigation().getWidth()/2));
			getTbNavigation().setTranslateY(irect.bottom+3);	
			getTbNavigation().toFront();
		}
	}

	/**
	 * Labels the two X cursors below the data area. Values are record numbers in COUNT mode and
	 * otherwise record times count times uS per count; a parked cursor gets no value of its own.
	 * The cursor with the larger value also gets the difference, and the other label drops from
	 * offset 10 to 20 so the two do not overlap.
	 */
	private void xWidgetDetails(GraphicsContext gc,Chart2dInnerRect irect) {
		String x1Str  = "";
		String x2Str  = "";
		double widthAdjust = 3 * 2;

		if(xCursors.size()<2) return;

		XWidget xCur1 = xCursors.get(0);
		XWidget xCur2 = xCursors.get(1);

        long timePerCountuS = yAxisList.getTimePerCountuS();

		long x1RecordTime;
		long x2RecordTime;
        if(xAxisMode == XAxisModes.COUNT) {
            x1RecordTime = xCur1.getCalculatedRecNumber();
            x2RecordTime = xCur2.getCalculatedRecNumber();
        } else {
            // For example, records 2000 and 1500 at 10 uS per count give 20000 and 15000, a
            // difference of 5000 shown on the first cursor's label.
            x1RecordTime = xCur1.getCalculatedRecNumber() * timePerCountuS;
            x2RecordTime = xCur2.getCalculatedRecNumber() * timePerCountuS;
        }
		boolean xWidgetActive = false;
		fxChart2dOptions.xAxisTimeFormat.setMinimumFractionDigits(0);
		if(!xCur1.isParked()) {
			x1Str = fxChart2dOptions.xAxisTimeFormat.format(x1RecordTime)+minMaxXValueBaseUnits;
			xWidgetActive = true;
		}
		if(!xCur2.isParked()) {
			x2Str = fxChart2dOptions.xAxisTimeFormat.format(x2RecordTime)+minMaxXValueBaseUnits;
			xWidgetActive = true;
		}

		double x1Offset = 10;
		double x2Offset = 10;

		if(xWidgetActive) {
			ChFont.Metrics metrics = new ChFont.Metrics(gc.getFont());
			double txtHeight = metrics.getLineHeight();
			gc.setStroke(Color.WHITESMOKE);
			gc.setFill(Color.DARKGRAY.darker().darker());

			// markers overlapped to the right of x1
			if(x1RecordTime>x2RecordTime) {
				x1Str = "(\u0394"+fxChart2dOptions.xAxisTimeFormat.format(x1RecordTime-x2RecordTime)+") "+x1Str;
				x2Offset = 20;
				// markers overlapped to the right of x2
			} else {
				x2Str = "(\u0394"+fxChart2dOptions.xAxisTimeFormat.format(x2RecordTime-x1RecordTime)+") "+x2Str;
				x1Offset = 20;	
			}

			// print the offset of the first cursor

			if(!x1Str.isEmpty()) {
				double txtWidth = (metrics.computeStringWidth(x1Str))+widthAdjust;
				double wXPos = xCur1.getPosition();

				gc.fillRoundRect(
						(irect.left)+wXPos-(txtWidth/2), irect.bottom+x1Offset-(txtHeight/2), 
						txtWidth,
						txtHeight,
						txtHeight,txtHeight
						);

				gc.setTextAlign(TextAlignment.CENTER);
				gc.strokeText(x1Str, irect.left+wXPos, irect.bottom+x1Offset);
			}

			if(!x2Str.isEmpty()) {
				double txtWidth = (metrics.computeStringWidth(x2Str))+widthAdjust;
				double wXPos = xCur2.getPosition();

				gc.fillRoundRect(
						(irect.left)+wXPos-(txtWidth/2), irect.bottom+x2Offset-(txtHeight/2), 
						txtWidth,
						txtHeight,
						txtHeight,txtHeight
						);

				gc.setTextAlign(TextAlignment.CENTER);
				gc.strokeText(x2Str, irect.left+wXPos, irect.bottom+x2Offset);
			}	
		}
	}

	/**
	 * The OR short-circuits, so once one axis reports a hit the later axes' handlers are not
	 * called.
	 */
	private boolean mouseOverYAxes(double x, double y) {
		boolean retVal = false;
		for(ChYAxis yAxis:yAxisList.yAxisList) {
			retVal = retVal || yAxis.handleMouseOverYAxes(x, y);
		}
		return retVal;
	}

	private void drawData(GraphicsContext gc, double xOffset, double yOffset) {

		for(ChYAxis yAxis:yAxisList.yAxisList)
			yAxis.drawData(gc, xOffset, yOffset);
	}

	private void createYCursors() {

		// Both Y cursors start at the same spot, left of the data area and centred on its top
		// edge.
		yCursorWidget_1 = new YWidget(irect, -10,irect.top-YWidget.getHalfHeight());
		yCursorWidget_1.setColor(chartColorMap.get("axis").getNormalColorProperty());
		yCursors.add(yCursorWidget_1);

		yCursorWidget_2 = new YWidget(irect,-10,irect.top-YWidget.getHalfHeight());
		yCursorWidget_2.setColor(chartColorMap.get("axis").getNormalColorProperty());
		yCursors.add(yCursorWidget_2);

		for(YWidget yw:yCursors) {
			setYCursorEvents(yw);
			pane.getChildren().add(yw);
		}
	}

	/**
	 * A press with the secondary button down does not start a drag. Dragging moves the widget
	 * inside the current rect, and any change in its translateY marks the chart for a full redraw.
	 */
	private void setYCursorEvents(YWidget yCursor) {

		yCursor.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {

				if(!event.isSecondaryButtonDown())
					yCursor.beginDrag(event);
			}
		});	

		yCursor.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				yCursor.doDrag(event,irect);
				setNeedRedraw();
			}
		});
		yCursor.translateYProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue,	Number newValue) {
				fullRedrawNeeded();
			}
		});
	}

	private void createXCursors() {

		xCursorWidget_1 = new XWidget(irect,-5,4) ;
		xCursorWidget_1.setColor(chartColorMap.get("axis").getNormalColorProperty());
		xCursors.add(xCursorWidget_1);

		xCursorWidget_2 = new XWidget(irect,-5,-1);
		xCursorWidget_2.setColor(chartColorMap.get("axis").getNormalColorProperty());
		xCursors.add(xCursorWidget_2);

		xCursorWidgetMenu();

		for(XWidget xw:xCursors) {
			setXCursorEvents(xw);
			pane.getChildren().add(xw);
		}
	}

	/**
	 * Maps another chart's record range onto this chart's pixels using that chart's zoom. With
	 * source zoom 4, records 1503 to 2001 normalise to 1500 and 2000, and with minXRecNo 1000 the
	 * highlight becomes x 125 with width 125. It skips while the user drags the highlight or
	 * before a rect exists.
	 */
	public void bracketHighlightZone(double srcZoom, long srcStartRecNo, long srcEndRecNo) {
		if(dragNavigationHighlight==null ) 
			return;
		if(dragNavigationHighlight.dragging) 
			return;
		if(irect == null)
			return;

		srcStartRecNo = normaliseRecNumber(srcStartRecNo, srcZoom);
		srcEndRecNo = normaliseRecNumber(srcEndRecNo, srcZoom);
		double recPP = srcZoom;
		double startPos = (double)(srcStartRecNo-minXRecNo)/recPP;
		double endPos = (double)(srcEndRecNo-minXRecNo)/recPP;
		adjustHighlightDataAreaXWidth(startPos,endPos-startPos);
	}

	public void setXCursorIsDragging(boolean dragging) {
		xCursorWidget_1.setDragging(dragging);
		xCursorWidget_2.setDragging(dragging);
	}
	public void setXCursorOnDragPositionChange(ChangeListener<? super Number> onDragPositionChange) {
		xCursorWidget_1.draggedLinkedPositionProperty.addListener(onDragPositionChange);
		xCursorWidget_2.draggedLinkedPositionProperty.addListener(onDragPositionChange);
	}

	/**
	 * While dragging, the record number is recalculated from the widget's new pixel position and
	 * stored, so later frames can place the cursor by record. Releasing clears the dragging flag,
	 * which lets promoteAxisOverlays reposition it again.
	 */
	private void setXCursorEvents(XWidget xCursor) {

		xCursor.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if(!event.isSecondaryButtonDown())
					xCursor.beginDrag(event);
			}
		});	

		xCursor.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				double xPos = event.getSceneX();
				xCursor.setDragging(true);
				xCursor.doDrag(xPos, irect);
				long calculatedRecNumber = xToRecNumber(xCursor.getPosition());
				xCursor.setCalculatedRecNumber(calculatedRecNumber);
				setNeedRedraw();
			}
		});
		xCursor.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				xCursor.setDragging(false);
			}
		});
		xCursor.translateXProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue,	Number newValue) {
				fullRedrawNeeded();
			}
		});
	}

	private void xCursorWidgetMenu() {
	}
	/**
	 * The offsets have opposite signs, so each cursor keeps the same distance from the other in
	 * its own direction.
	 */
	public void setXWidgetLink(double offset) {
		xCursorWidget_1.setLinkedWidget(xCursorWidget_2);
		xCursorWidget_1.setLinkedOffset(offset);

		xCursorWidget_2.setLinkedWidget(xCursorWidget_1);
		xCursorWidget_2.setLinkedOffset(-offset);
	}

	public void clearXWidgetLink() {
		xCursorWidget_1.setLinkedWidget(null);		
		xCursorWidget_2.setLinkedWidget(null);
	}

	/**
	 * Pushes the current inner rect to every cursor so their drag limits follow resizes.
	 */
	private void boundsChange() {
		for (XWidget xw : xCursors)
			xw.boundsChange(irect);
		for (YWidget yw : yCursors)
			yw.boundsChange(irect);
	}

	/**
	 * Axis labels and the X axis are drawn on every call, but the wash, border, key bar and grid
	 * lines only when redrawNeededGrid was set. With labels on, the key bar is centred between the
	 * paddings: width 600, paddings of 10 each and a key width of 200 give an offset of 190, never
	 * less than the left padding.
	 */
	private void drawGrid(GraphicsContext gcBackground,Chart2dInnerRect irect) {

		yNScale.getNiceMax();

		drawYAxes(gcBackground);
		drawXAxis(gcBackground, irect);

		if(!redrawNeededGrid.getAndSet(false))
			return;

		// Wash over the data area
		gcBackground.setFill(backgroundColor.getNormalColor());
		gcBackground.fillRect(irect.left, irect.top, irect.width, irect.height);


		gcBackground.setStroke(gridColor.getNormalColor());
		gcBackground.setLineWidth(1);
		gcBackground.strokeRect(irect.left, irect.top, irect.width, irect.height);

		if(fxChart2dOptions.labels) {
			gcBackground.setFill(backgroundColor.getNormalColor());
			gcBackground.fillRect(irect.left, 0, (irect.width), irect.top);
			double xPos = (irect.width - irect.getLeftPadding() - irect.getRightPadding())/2;
			xPos-=keyHBar.getWidth()/2;
			if(xPos<irect.getLeftPadding()) xPos = irect.getLeftPadding();
			keyHBar.setTranslateX(irect.left+xPos);
			keyHBar.setTranslateY(3);
			keyHBar.setMaxWidth(irect.width - irect.getLeftPadding() - irect.getRightPadding());
			keyHBar.toFront();
		}

		if(fxChart2dOptions.fullXAxisLabels) {
			// horizontal grid lines, 10 divisions

			double gridDevisionHeight = irect.height / 10;
			gcBackground.setStroke(gridColor.getNormalColor());
			for(int i = 1;i < 10; i++) {
				double yValue = irect.top+(i * gridDevisionHeight);
				gcBackground.strokeLine(irect.left, yValue, irect.right, yValue);
				yNScale.getTickSpacing();
			}

			// vertical divisions (10% for x axis)
			double gridDevisionWidth = irect.width / 10;

			for(int i = 1;i < 10; i++) {
				gcBackground.strokeLine(irect.left+(i * gridDevisionWidth), irect.top, irect.left+(i * gridDevisionWidth), irect.bottom);
			}
		}

		if(fxChart2dOptions.midXAxisLabel) {
			// vertical line at the middle of the x axis
			double midPoint = irect.left+(irect.width/2);
			gcBackground.strokeLine(midPoint, irect.top, midPoint, irect.bottom);
		}
	}

	public double getDataAreaWidth() {
		if(irect==null) return 0;
		return irect.getInnerWidth();
	}

	public double getDataAreaHeight() {
		if(irect==null) return 0;
		return irect.getInnerHeight();
	}

	/**
	 * Draws into the canvas not on screen, then swaps it into the pane, so a frame is never shown
	 * half drawn. The new canvas sits one pixel inside the border stroked by drawGrid. The event
	 * canvas is resized to match and brought to front, since the newly added data canvas would
	 * otherwise cover it.
	 */
	private void drawDataCanvas(Chart2dInnerRect irect) {
		// swap to the other data canvas
		Canvas retireCanvas = dataArea.get(dataAreaIdx).canvas;
		dataAreaIdx = (dataAreaIdx+1) & 1;
		Canvas drawCanvas = dataArea.get(dataAreaIdx).canvas;

		drawCanvas.relocate(irect.left+1, irect.top+1);
		drawCanvas.setWidth(irect.getInnerWidth());
		drawCanvas.setHeight(irect.getInnerHeight());

		// fill in the data canvas
		GraphicsContext gcDataArea = drawCanvas.getGraphicsContext2D();

		clearDataArea(drawCanvas,gcDataArea);

		drawData(gcDataArea,0,0);

		pane.getChildren().remove(retireCanvas);
		pane.getChildren().add(drawCanvas);

		getMouseEventArea().relocate(irect.left+1, irect.top+1);
		getMouseEventArea().setWidth(drawCanvas.getWidth());
		getMouseEventArea().setHeight(drawCanvas.getHeight());
		getMouseEventArea().toFront();
	}

	private void promoteDataCanvas() {
		 dataArea.get(dataAreaIdx);
	}

	/**
	 * Resets the transform to identity so a transform left from series drawing cannot shift the
	 * clear. It then fills with the data-area colour at that colour's own alpha and restores alpha
	 * 1 for the series.
	 */
	private void clearDataArea(Canvas dataArea, GraphicsContext gcDataArea) {

		gcDataArea.setTransform(1, 0, 0, 1, 0, 0);
		gcDataArea.clearRect(0, 0,dataArea.getWidth(), dataArea.getHeight());
		gcDataArea.setGlobalAlpha(dataAreaColor.getAlpha());
		gcDataArea.setFill(dataAreaColor.getNormalColor());
		gcDataArea.fillRect(0,0, dataArea.getWidth(), dataArea.getHeight());
		gcDataArea.setGlobalAlpha(1);
	}
	/**
	 * returns the currently zoom level
	 * @return  The zoom factor defined for the current data array 
	 */
	private double getChartZoomLevel() {
		return chartZoomLevelProperty.get();
	}

	/**
	 * Calculates the zoom level of the chart data array
	 * @return		the zoom factor calculated for the chart data
	 */
	private double calcZoomLevel() {
		double dataWidth = getDataWidth();
		long recordSpan = maxXRecNo-minXRecNo;
		double retVal = (double)recordSpan/dataWidth;
		return retVal;
	}

	private double getZoomLevel() {
		return getChartZoomLevel();
	}

	private void setChartZoomLevel(double zoomLevel) {
		chartZoomLevelProperty.set(zoomLevel);
	}

	/**
	 * For each buffer with a channel definition, a series with the same name and units on an axis
	 * with a DataToChart gives that buffer its own copy of the axis mapping and maps the buffer's
	 * data. If several series match, the last one processed wins.
	 */
	public void createMappedData() {

		List<SourceDataBuffer_double> bufferList = mainView.getDataBufferList().bufferList;

		for(SourceDataBuffer sdb : bufferList) {
			if(sdb==null)
				continue;

			// assign series to buffer

			for(ChYAxis yAxis:yAxisList.yAxisList) {
				for(Chart2dSeries ser: yAxis.seriesList) {

					Chart2dSeries_double series = (Chart2dSeries_double)ser;

					if(sdb.getChanelDefinition()!=null) {
						String sName = series.getChanelInfoRecord().name;
						String dName = sdb.getChanelDefinition().name;

						String sUnits = series.getChanelInfoRecord().getUnits();
						String dUnits = sdb.getChanelDefinition().getUnits();

						if(sName.equals(dName) && sUnits.equals(dUnits)) {
							if(yAxis.getDataToChart()!=null) {
								sdb.dataToChart = new DataToChart(yAxis.getDataToChart());
								sdb.dataToChart.createMappedData(((SourceDataBuffer_double) sdb).data);
							}
						}
					}
				}
			}

		}
	}
	/**
	 * Loops through the list of buffers from all devices. Matches the buffers to series and sets teh data pointer. This allows teh series to be drawn using the buffer data.
	 * @return		true if the buffer list was processed and the view has a status
	 */
	public boolean processBufferList(boolean boundsChanged) {
		boolean allDataReady = false;
		try {
			List<SourceDataBuffer_double> bufferList;

			if(mainView.status.isReady()) {
				mainView.status.setEmptying();
				bufferList = mainView.getDataBufferList().bufferList;
			} else
				bufferList = prevBufferList;

			// process buffer list
			if(bufferList!=null) {
				for(SourceDataBuffer sdb : bufferList) {
					if(sdb==null)
						continue;

					// set the zoom level of the chart
					setChartZoomLevel(sdb.zoomLevel);
					// set the position bounds
		            minXRecNo = sdb.startRecNumber;
					maxXRecNo = sdb.endRecNumber;

                    long timePerCountuS = yAxisList.getTimePerCountuS();
					
					SourceDataBuffer_double sdb_AsDouble = (SourceDataBuffer_double) sdb;

					// assign series to buffer

					for(ChYAxis yAxis:yAxisList.yAxisList) {
                        String timeUnits = AppProperties.getInstance().getxAxisTimeUnits().getText();
                        usRelativeTimebaseOrder = AppProperties.getInstance().getxAxisTimeUnits().getUsOrder();
						// The same label values are recomputed for every axis and buffer. In
						// RELATIVE mode, records 1000 to 3000 at 50 uS per count give 0 to 100000
						// uS, shown as 0 to 100.0 when the order is 1000.
						switch(xAxisMode) {
						case ABSOLUTE:
							minXValue_L = minXRecNo*timePerCountuS;
							maxXValue_L = maxXRecNo*timePerCountuS;
							minMaxXValueBaseUnits = "uS";
							minXValue_D = (double)minXValue_L/usRelativeTimebaseOrder;
							maxXValue_D = (double)maxXValue_L/usRelativeTimebaseOrder;
							minMaxXValueModifiedUnits = timeUnits;
							break;
						case RELATIVE:
							minXValue_L = 0;
							maxXValue_L = (maxXRecNo-minXRecNo)*timePerCountuS;
							minMaxXValueBaseUnits = "uS";
							minXValue_D = (double)minXValue_L/usRelativeTimebaseOrder;
							maxXValue_D = (double)maxXValue_L/usRelativeTimebaseOrder;
							minMaxXValueModifiedUnits = timeUnits;
							break;
						case COUNT:
							minXValue_L = minXRecNo;
							maxXValue_L = maxXRecNo;
							minMaxXValueBaseUnits = "RecNo";
							minMaxXValueModifiedUnits = "RecNo";
							minXValue_D = minXValue_L;
							maxXValue_D = maxXValue_L;
							break;
						default:
							break;
						}

						for(Chart2dSeries ser: yAxis.seriesList) {

							Chart2dSeries_double series = (Chart2dSeries_double)ser;

							if(sdb.getChanelDefinition()!=null)
								if(((series.getChanelInfoRecord().name.equals(sdb.getChanelDefinition().name)) &&
										(series.getChanelInfoRecord().getUnits().equals((sdb.getChanelDefinition().getUnits())))))
								{
									if(boundsChanged)
										series.invalidateDataMap();
									series.setyData(sdb_AsDouble);
									// Running calcYMinMax after setyData gives the axis
									// autoscaling the range of the buffer just bound.
									series.calcYMinMax();	// needed for Y-autoscaling
								}
						}
					}
				}
				// Drawn once, after every buffer has been bound. With no list at all nothing is
				// drawn, yet the frame still counts as ready.
				drawDataCanvas(irect);
			}

			allDataReady = true;

			prevBufferList = bufferList;

        } catch (Throwable e) {
			if(mainView!=null && mainView.status!=null) {
				if(mainView.status.isEmptying())
					mainView.status.setEmpty();
				throw e;
			}
			return false;
		}
		if(mainView!=null && mainView.status!=null) {
			if(mainView.status.isEmptying())
				mainView.status.setEmpty();
			return allDataReady;
		}
		return false;
    }

	/**
	 * Set all items which requires drawing onto the scene.
	 */
	private void fullRedrawNeeded() {
		redrawNeededGrid.set(true);
		redrawFullRedrawNeeded = true;
		for(ChYAxis yAxis:yAxisList.yAxisList) {
			yAxis.redrawLabelsNeeded.set(true);
		}
	}

	private boolean axisRedrawRequested() {
		boolean retVal = false;
		for(ChYAxis yAxis:yAxisList.yAxisList)
			retVal = retVal || yAxis.redrawLabelsNeeded.get();
		return retVal;
	}

	/**
	 * The frame order is: read the data, fill the background if needed, rebuild the inner rect,
	 * lay out the axes and wash the strips around them, push bounds to the cursors, draw the grid,
	 * then place overlays only when the data is ready. With labels on, the rect loses the series
	 * count times 10 pixels, minimum 2 series, and regains 15: 3 series and height 400 give 385.
	 */
	@Override
	protected void draw() {
		boolean allDataReady = false;
		boolean noDataAvailable = false;
        double yAxesLHSLeft = axesPadding/2;

		if(hasResizedProperty.get()) {
			fullRedrawNeeded();
		}

		if(mainView==null || mainView.getDataBufferList()==null) {
			allDataReady = (mainView!=null);
			noDataAvailable = (mainView==null);
		} else {

			// check for enabled channels etc
			allDataReady = processBufferList(hasResizedProperty.get()) && mainView.status!=null;

		}

		// A view whose status ended empty is released for refilling, and the frame is treated as
		// ready so overlays are placed.
		if(mainView!=null && mainView.status.isEmpty()) {
			mainView.status.setFree();
			allDataReady = true;
		}

		GraphicsContext gcBackground = getGraphicsContext2D();
		gcBackground.setFill(backgroundColor.getNormalColor());

		if(redrawFullRedrawNeeded)
			gcBackground.fillRect(0, 0,  getWidth(), getHeight());

		if(fxChart2dOptions.labels) {
			int textHeight = axesPadding;
			int maxSeriesCount = yAxisList.getMaxSeriesCount();
			if(maxSeriesCount<2) maxSeriesCount = 2;
			irect = new Chart2dInnerRect(getWidth(),getHeight()-(maxSeriesCount*axesPadding)+15,axesPadding,!fxChart2dOptions.labels);
		} else
			irect = new Chart2dInnerRect(getWidth(),getHeight(),axesPadding,!fxChart2dOptions.labels);

		double[] yAxisScaleDimensions = setYAxesBounds(yAxesLHSLeft, irect.right, irect.top,  40, irect.height);

		if((axisRedrawRequested()) || (!fxChart2dOptions.labels))
			gcBackground.fillRect(0, 0, yAxesLHSLeft, getHeight());

		// The right-side padding is added only when right-side axes exist, so a chart without them
		// keeps its data area flush to the right.
		yAxisScaleDimensions[0]+=axesPadding;
		if(yAxisScaleDimensions[1]>0)
			yAxisScaleDimensions[1]+=axesPadding;

		irect.setyAxisScaleWidth(yAxisScaleDimensions);

		// add in bounds for Y cursor sliders
		yWidgetAreaLeft = irect.left - yWidgetAreaWidth + 1;
		spaceRHSAreaLeft= irect.right + 1 + 1;

		gcBackground.fillRect(yWidgetAreaLeft, 0, yWidgetAreaWidth, getHeight());	// bops the left of the data area
		gcBackground.fillRect(spaceRHSAreaLeft, 0, spaceRHSAreaWidth-1, getHeight());	// bops the right of the data area

		double farRightGapLeft = irect.right+yAxisScaleDimensions[1]+1 ;	

		// Washes over the area to the right of the right hand scale axes
		gcBackground.fillRect(	farRightGapLeft, 0,
								getWidth()-farRightGapLeft,
								getHeight()
							 );

		boundsChange();

		if(hasResizedProperty.get())
			fullRedrawNeeded();

		// The grid is also drawn when there is no view, so an empty chart still shows its frame
		// and axes.
		if(hasResizedProperty.get() || allDataReady || noDataAvailable) {
			drawGrid(gcBackground, irect);
		}

		hasResizedProperty.set(false);

		if(allDataReady) {
			promoteDataCanvas();
			promoteAxisOverlays(gcBackground, irect);
			promoteIndicators(gcBackground, irect);
			getMouseEventArea().drawNodes();
		}

		hasResizedProperty.set(false);

		redrawFullRedrawNeeded = false;
	}

	private long normaliseRecNumber(long recNo) {
			double actualZoom = getChartZoomLevel();
			return normaliseRecNumber(recNo,actualZoom);
	}

	/**
	 * Truncates to a whole multiple of the zoom. With zoom 4, 1503 gives 375 and then 1500; with
	 * zoom 2.5, 1503 gives 601, then 1502.5, truncated to 1502.
	 */
	private long normaliseRecNumber(long recNo, double zoom) {
			recNo  = (long) (recNo/zoom);
			recNo  = (long) (recNo*zoom);
			return recNo;
	}

    /**
     * Nodes are collected first and removed afterwards, so the event canvas list is not changed
     * while it is being iterated. Setting the list to null makes the next create call set up
     * annotation handling again.
     */
    private void clearEncAnnotations() {
        try {
            annotationSemaphore.acquire();

            try {
                List<EventCanvasNode> nodeList = new ArrayList<>();
        
                for(EventCanvasNode ecn:getMouseEventArea().getNodeList())
                    if(ecn instanceof EcnAnnotation)
                        nodeList.add(ecn);
        
                for(EventCanvasNode ecn : nodeList)
                    getMouseEventArea().removeNode(ecn);
        
                if(getEncAnnotations()!=null) {
                    getEncAnnotations().clear();
                    setEncAnnotations(null);    // do this to flag that we need a general screen refresh
                }
            } finally {
                annotationSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The record is clamped to the visible range and the annotation is added to the shared list;
     * no node is made here. linkAnnotation takes no permit, so a listener call made while this
     * method holds the semaphore does not block.
     */
    public void createAnnotationAtRecord(long recNo) {
        try {
            annotationSemaphore.acquire();

            try {
                List<String> text = new ArrayList<>();

                if(getEncAnnotations()==null)
                    initAnnotationHandling();

                recNo = sanitiseRecNo(recNo);

                // get record number
                Annotation ano = new Annotation(AnnotationTypes.ANNOTATION, recNo,-1,text);

                // doesn't call linkAnnotation because annotation is assigned in chart coordinates
                fxChart2dOptions.getAnnotations().add(ano);

            } finally {
                annotationSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void createCommentAtRecord(long recNo) {
        try {
            annotationSemaphore.acquire();

            try {
                List<String> text = new ArrayList<>();

                if(getEncAnnotations()==null)
                    initAnnotationHandling();

                recNo = sanitiseRecNo(recNo);

                // get record number
                Annotation ano = new Annotation(AnnotationTypes.COMMENT, recNo,-1,text);

                // doesn't call linkAnnotation because annotation is assigned in chart coordinates
                fxChart2dOptions.getAnnotations().add(ano);

            } finally {
                annotationSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initAnnotationHandling() {
        getMouseEventArea().clear();
        setEncAnnotations(new  CopyOnWriteArrayList<>());

        // static reference to active annotations
        EcnAnnotation.annotations = fxChart2dOptions.getAnnotations();
    }


    /**
     * For example, with a range of 1000 to 3000, record 500 becomes 1000 and record 4000 becomes
     * 3000.
     */
    private long sanitiseRecNo(long recNo) {
        if(recNo<minXRecNo) recNo = minXRecNo;
        if(recNo>maxXRecNo) recNo = maxXRecNo;
        return recNo;
    }

    /**
     * Works only when handling is active, and removes the listener from the list held in
     * EcnAnnotation's static field.
     */
    public void clearAnnotations(Annotations annotations) {
		if(getEncAnnotations()!=null) {
			EcnAnnotation.annotations.getAnnotationList().removeListener(annotationChangeEventListener);
			getEncAnnotations().clear();
			setEncAnnotations(null);	// do this to flag that we need a general screen refresh
		}
	}

	private void setAnnotationChangeEvent() {

		// Rebuilds nodes for all current annotations, then listens for additions. annotations is
		// a static field of EcnAnnotation, so it refers to the annotations of whichever chart set
		// it last. The nodes and listener of an earlier call go first.
		detachAnnotations();
		setEncAnnotations(new  CopyOnWriteArrayList<>());

		// static reference to active annotations
		EcnAnnotation.annotations = fxChart2dOptions.getAnnotations();

		for(Annotation ano:fxChart2dOptions.getAnnotations().getAnnotationList()) {
			EcnAnnotation enca = createEncAnnotation(ano);
			encAnnotations.add(enca);
			getMouseEventArea().addNode(enca);
		}

		// listen for when an annotation is added to the list
		fxChart2dOptions.getAnnotations()
			.getObservableAnnotationList()
			.addListener(annotationChangeEventListener = new AnnotationChangeEventListener());
	}

	/**
	 * Only additions are acted on; a removal here leaves the existing nodes in place.
	 */
	class AnnotationChangeEventListener implements ListChangeListener<Annotation> {
		@Override
		public void onChanged(Change<? extends Annotation> c) {
			while(c.next()) {
					c.wasRemoved();
					if(c.wasAdded()) {
						for(Annotation ano:c.getAddedSubList()) 
							linkAnnotation(ano);
					}

			}
		}
	}

    // called by the annotation list change listener
    private void linkAnnotation(Annotation ano) {
        EcnAnnotation enca = createEncAnnotation(ano);
        getEncAnnotations().add(enca);
        getMouseEventArea().addNode(enca);
    }

	/**
	 * Colour slot 0 is for annotations and slot 1 for comments. Text, line and text offset follow
	 * the labels option, and the zoom binding keeps the node's x scale in step with this chart.
	 */
	private EcnAnnotation createEncAnnotation(Annotation ano) {
		EcnAnnotation enca = new EcnAnnotation(getMouseEventArea());

		enca.associateAnnotation(ano);		// links to annotations from mouse event area

		enca.setColor(0, chartColorMap.get("annotations").getNormalColorProperty());
		enca.setColor(1, chartColorMap.get("comments").getNormalColorProperty());
		enca.setAlpha(1.0);
		enca.setShowText(fxChart2dOptions.labels);
		enca.setShowLine(fxChart2dOptions.labels);
		enca.setShowIcon(true);
		enca.setIcon(fxChart2dOptions.annotationIcon);
		enca.setUseTextOffset(fxChart2dOptions.labels);
		enca.sourceZoomProperty.bind(chartZoomLevelProperty);

		return enca;
	}

	/**
	 * Annotation nodes follow annotationsEnabled for visibility, and each undeleted one in range
	 * is placed at its record's x. X cursors are skipped while the range is 0 to 0. A cursor whose
	 * record is in range is moved to that record unless it is being dragged, then its vertical
	 * line is drawn down to the bottom. Each Y cursor gets a line across to the right edge.
	 */
	private void promoteAxisOverlays(GraphicsContext gcBackground,Chart2dInnerRect irect) {
		BlendMode saveBlendMode = gcBackground.getGlobalBlendMode();

		// check if we need to update the annotations positions 
        if(!(fxChart2dOptions.getAnnotations() == null || fxChart2dOptions.getAnnotations().getAnnotationList()==null || fxChart2dOptions.getAnnotations().getAnnotationList().size()<=0)) {
			try {
				annotationSemaphore.acquire();
				try {
					if(getEncAnnotations()!=null) {
						for(EcnAnnotation enca:getEncAnnotations()) {
							if(!enca.getAnnotation().isDeleted()) {

								enca.setVisible(annotationsEnabled);
								
								if(annotationsEnabled) {
									enca.setRange(minXRecNo, maxXRecNo);
									if(enca.isStartInRange()) {
										// calc x offset
										enca.setX(xFromRecNumberFloor(enca.getAnnotation().getStartRecordNumber()));
									}

								}
							}
						}
					}
				} finally {
					annotationSemaphore.release();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}



		if((minXRecNo != 0) || (maxXRecNo != 0)) {
			for(XWidget xw : xCursors) {
				if(xw!=null) {
					xw.boundsChange(irect);
					boolean needDecender = xw.testInBounds(minXRecNo,maxXRecNo);
	
					xw.toFront();
	
					if(needDecender) {
						// position the X cursor if it's not being dragged
						if(!xw.isDragging()) {
							double lineX = xFromRecNumberAdaptive(xw.getCalculatedRecNumber());

							// A computed x of 0, the first pixel, leaves the cursor where it is.
							if(lineX>0)
								xw.setPosition(lineX);
						}

						double lineX = xw.getTranslateX()+xw.getLayoutX()+xw.getHalfWidth();
						Paint c = xw.getColor();

						gcBackground.setStroke(c);
						gcBackground.strokeLine(lineX, xw.getLayoutY()+xw.getWidth(), lineX, irect.bottom);
					}
				}
			}
		}

		for(YWidget yw : yCursors) {
			if(yw!=null) {

				yw.boundsChange(irect);
				yw.toFront();

				double lineY = yw.getTranslateY()+yw.getLayoutY()+YWidget.getHalfHeight();
				Paint c = yw.getColor();

				gcBackground.setStroke(c);
				gcBackground.strokeLine(yw.getLayoutX()+YWidget.getHalfWidth(), lineY, irect.right, lineY);
			}
		}

		gcBackground.setGlobalBlendMode(saveBlendMode);
	}

	/**
	 * Sizes the indicator to a third of the smaller inner dimension: 300 by 150 gives 49.5,
	 * centred in the rect. Below 15 pixels it is hidden, and this method never makes it visible
	 * again.
	 */
	private void promoteIndicators(GraphicsContext gcBackground,Chart2dInnerRect irect) {
		if(progressIndicator.isShowProgressIndicator()) {
			double size = Math.min(irect.width, irect.height);
			size*=0.33;
			if(size<15) {
				progressIndicator.setVisible(false);
				return;
			}
			progressIndicator.promote(size, irect.width/2+irect.left-size/2, ((irect.height-size)/2)+irect.top);
		}
	}

	class DataCanvas {
		public Canvas canvas;
		public BufferStatus status = new BufferStatus();

		public DataCanvas(Canvas canvas) {
			super();
			this.canvas = canvas;
		}
	}

	public BoundingBox getChartBounds() {
		if(irect==null)
			return null;
		return irect.getBoundingBox();
	}

	public ToolBar getTbNavigation() {
		return tbNavigation;
	}

	/**
	 * Swaps the old toolbar out of the pane before adding the new one, so only one is attached;
	 * null just removes it.
	 */
	public void setTbNavigation(ToolBar tbNavigation) {
		if(this.tbNavigation!=null)
			pane.getChildren().remove(this.tbNavigation);
		this.tbNavigation = tbNavigation;
		if(this.tbNavigation!=null)
			pane.getChildren().add(this.tbNavigation);
	}

	public HBox getNewTbNavigation() {
		return newTbNavigation;
	}

	public void setNewTbNavigation(HBox newToolBarHBox) {
		if(newTbNavigation!=null)
			pane.getChildren().remove(newTbNavigation);
		this.newTbNavigation = newToolBarHBox;
		if(newTbNavigation!=null)
			pane.getChildren().add(newTbNavigation);
	}

	public Pane getContent() {
		return pane;
	}

	public EventCanvas getMouseEventArea() {
		return mouseEventArea;
	}

    public void setMouseEventArea(EventCanvas mouseEventArea) {
        this.mouseEventArea = mouseEventArea;
    }

    public void enableAnnotations(boolean enabled) {
        annotationsEnabled = enabled;
    }

    private void clearYAxes() {
    	yAxisList.clearList();
    	statsInitialised = false;
    }

    /**
     * Drops the view, the annotation nodes, every event canvas node and all axes; clearing the
     * axes also lets the next setYAxes assign statistics again.
     */
    public void clear () {
    	this.mainView = null;
    	clearEncAnnotations();

		getMouseEventArea().clear();
    	
    	clearYAxes();
    }

    /**
     * With data height 200, zoomRelative 0.8 and relativePos 0.5, the window is 160, the spare 40
     * splits to give a max position of 20 and a min position of 140.
     */
    public void scrollZoomInY(double relativePos, double zoomRelative) {
        // calculate the yAxis distortion factor
    	// get min and max pos on yAxis

    	double height = getDataAreaHeight();
    	double dashHeight = height*(zoomRelative);
    	double change = height-dashHeight;
    	double maxYChartPos = change*(relativePos);
    	double minYChartPos = dashHeight-(maxYChartPos);

    	yAxisList.scrollZoomInYByYPosition(minYChartPos,maxYChartPos);
    }

	public void setForceMinZero(boolean force) {
		yAxisList.setForceMinZero(force);		
	}

	private CopyOnWriteArrayList<EcnAnnotation> getEncAnnotations() {
		return encAnnotations;
	}

	private void setEncAnnotations(CopyOnWriteArrayList<EcnAnnotation> encAnnotations) {
		this.encAnnotations = encAnnotations;
	}

	
	/**
	 * A running mean over a ring of n samples. Before the ring fills it divides by the samples
	 * seen so far, for example 10, 20 and 30 give 20. Afterwards each new sample replaces the
	 * oldest in the total, and the integer division truncates.
	 */
	class Average {
		long[] data;
		int idx = 0;
		long total = 0;
		boolean wrapped = false;

		public Average(int n) {
			data = new long[n];
		}

		public long addAndCalc(long x) {
			total += x;
			total-=data[idx];
			data[idx] = x;
			idx++;
			if(idx>=data.length) {
				wrapped = true;
				idx = 0;
			}
			if(wrapped)
				return total/data.length;
			return total/idx;
		}
	}
}
