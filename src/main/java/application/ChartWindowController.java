/*
 * Drives one chart window that shows a main chart and a timeline chart over a stream source, which
 * is either a live device or a recorded archive. An AnimationTimer on the FX thread runs every
 * frame. It drains queued GUI updates, refreshes both views and issues data requests, passing each
 * view a blocking queue. Two background reader threads take the returned SourceDataBufferList
 * objects off those queues, map them into the canvases and mark each view ready for the next tick.
 * For live devices only, a poll thread starts and stops streams on flags set from the UI, and
 * otherwise cycles a device state machine whose results the timer copies into the choice boxes.
 * Mouse, scroll and key handlers on the timeline highlight feed record ranges into the main
 * navigation, and navigation command lists carry requests between the two charts. FXML must call
 * initialize first, linkSource then picks the source, and shutdown stops the threads and joins
 * them.
 */
package application;

import ElraVio.ChartColorMap;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import quataLio.StatsGridWindow;
import annotations.Annotations;
import pelnoVo.NavigationCommandsListWrapper;
import valvaVel.SeriesStatisticsView;
import cmdGUI.cmdGUIThreadUpdateCall;
import dataSource.DeviceChannels;
import dataSource.SaveDataStruct;
import dataSource.SourceDataBufferList;
import belbeVel.Quadrents;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import javafx.animation.AnimationTimer;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import pattern.PatternEdit;
import pattern.PatternEntry;
import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.TimeUnits;
import annotations.AnnotationData;
import java.text.DecimalFormat;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import properties.AppProperties;
import ElraVio.StatsWindowController;
import quataLio.StatsGridController;
import pelnoVo.NavigationCommandsList;
import java.io.IOException;
import java.net.URL;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import telvaLio.ChYAxis;
import chartSeries.Chart2dSeries;
import lanmeLia.EventCanvas;
import belbeVel.ChartGestures;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import telvaLio.ChAxisNamedDoublePair;
import pelnoVo.EnumNavigationCommands;
import dataSource.StreamSourceView;
import java.io.File;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import valvaVel.SeriesStatisticsViewNodes;
import cmdGUI.cmdGUICommand;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.util.Callback;
import javafx.util.Duration;
import javax.imageio.ImageIO;
import pattern.PatternTableColumns;
import pattern.PatternTableNodes;
import src.com.quarch.utils.DataSize;
import Channels.ChannelInfoRecord;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import dataSource.StreamStates;
import java.util.Iterator;
import javafx.scene.control.RadioButton;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import properties.EndRecordingAction;
import java.util.Optional;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Separator;

/**
 * Registers itself in Globals as saveClass and streamingInterfaceClass during initialize, so other
 * parts of the program reach its save and streaming methods through those globals; a window
 * initialised later replaces the registration.
 */
public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {

	// -------------------------------------- public classes
	// -------------------------------------------

	class HighlightControl {
		/**
		 * Records where a drag began on an edge quadrant of the timeline highlight; the drag
		 * handler replaces point after every event, so each resize step uses only the movement
		 * since the previous event.
		 */
		public HighlightControl(Point2D point, Quadrents quadrent) {
			this.point = point;
			this.quadrent = quadrent;
		}

		public Point2D point;
		public Quadrents quadrent;

	}
	// -------------------------------------- public classes
	// -------------------------------------------

	// -------------------------------------- helper classes
	// -------------------------------------------
	class InitialDataValues {

		/**
		 * String-valued entries get the list of replies they accept, which isStringValid checks
		 * without regard to case; integer entries get no list, so any string passes isStringValid
		 * and only setValue marks them valid.
		 */
		InitialDataValues() {
			enableTriggerMode = new DeviceValue<String>(new String[] { "MANUAL", "EXTERNAL" });
			outputMode = new DeviceValue<String>(new String[] { "DISABLED", "5V", "3V3" });
			runPowerState = new DeviceValue<String>(new String[] { "ON", "OFF" });
			v12Voltage = new DeviceValue<Integer>();
			v5Voltage = new DeviceValue<Integer>();
			v12VoltageLimit = new DeviceValue<Integer>();
			v5VoltageLimit = new DeviceValue<Integer>();
		}

		DeviceValue<String> enableTriggerMode;
		DeviceValue<String> outputMode;
		DeviceValue<String> runPowerState;
		DeviceValue<Integer> v12Voltage;
		DeviceValue<Integer> v5Voltage;
		DeviceValue<Integer> v12VoltageLimit;
		DeviceValue<Integer> v5VoltageLimit;
	}
	// -------------------------------------- helper classes
	// -------------------------------------------

	class chartUpdateHelper {
		/**
		 * Both flags are cleared at the start of every timer tick and set again only by
		 * mainViewRefresh or timelineViewRefresh when that view's status reports free, so a data
		 * request can go out only in a tick where the previous fill has finished.
		 */
		boolean isFree = false;
		boolean isArchiveReady = false;
	}

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	/**
	 * True for a device source and false for an archive; it picks createView() or createView(0)
	 * for the main chart and decides whether a finished view is also marked archive-ready.
	 */
	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

	/**
	 * Static, so it is shared by every chart window; it holds the archive paths of streams now
	 * recording, and iteration is wrapped in synchronized blocks because a synchronized list does
	 * not lock its iterator.
	 */
	private static List<String> runningStreams = Collections.synchronizedList(new LinkedList<String>());

	/**
	 * The two lists are parallel: index i of averagings is the string the device uses and index i
	 * of sampling is the label shown. For example, averaging "256" is at index 8, which maps to
	 * the label "1mS".
	 */
	private ArrayList<String> averagings = new ArrayList<String>();
	private ArrayList<String> sampling = new ArrayList<String>();

	@FXML
	private AnchorPane chartWin;

	@FXML
	private SplitPane spTabDivider;

	@FXML
	private TabPane tabPaneMain;

	/**
	 * Removed from tabPaneMain by setDebug(false) and added back by setDebug(true), so its
	 * presence follows the debug-mode property.
	 */
	@FXML
	private Tab tabPattern;

	@FXML
	private Button patternSaveBtn;
	@FXML
	private Button patternLoadBtn;
	@FXML
	private CheckBox showRepeatsChkBox;
	@FXML
	private ChoiceBox<String> patternRepeatModeCB;
	@FXML
	private Spinner<Integer> patternRepeatCountSpin;

	@FXML
	private ChoiceBox<String> patternTriggerModeCB;
	@FXML
	private ChoiceBox<String> patternTriggerTypeCB;

	@FXML
	private Button patternRunPatternBtn;
	@FXML
	private Button patternStopNowBtn;
	@FXML
	private Button patternStopAtCycleEndBtn;

	@FXML
	private Button pattern12VAddBtn;
	@FXML
	private Button pattern12VDeleteBtn;
	@FXML
	private Button pattern12VClearBtn;

	@FXML
	private TableView<PatternEntry> pattern12VTable;
	@FXML
	private TableColumn<PatternEntry, Integer> pattern12VTableColumnIdx;
	@FXML
	private TableColumn<PatternEntry, Integer> pattern12VTableColumnTime;
	@FXML
	private TableColumn<PatternEntry, TimeUnits> pattern12VTableColumnTimeUnits;
	@FXML
	private TableColumn<PatternEntry, Integer> pattern12VTableColumnVoltage;
	@FXML
	private TableColumn<PatternEntry, Boolean> pattern12VTableColumnInterpolate;

	@FXML
	private Button pattern5VAddBtn;
	@FXML
	private Button pattern5VDeleteBtn;
	@FXML
	private Button pattern5VClearBtn;

	@FXML
	private TableView<PatternEntry> pattern5VTable;
	@FXML
	private TableColumn<PatternEntry, Integer> pattern5VTableColumnIdx;
	@FXML
	private TableColumn<PatternEntry, Integer> pattern5VTableColumnTime;
	@FXML
	private TableColumn<PatternEntry, TimeUnits> pattern5VTableColumnTimeUnits;
	@FXML
	private TableColumn<PatternEntry, Integer> pattern5VTableColumnVoltage;
	@FXML
	private TableColumn<PatternEntry, Boolean> pattern5VTableColumnInterpolate;

	@FXML
	private javafx.scene.control.ToolBar toolBarBottomControls;

	@FXML
	private Button btnSnapshot;

	@FXML
	private javafx.scene.control.ToggleButton tbtnAnnotate;

	@FXML
	private ChoiceBox<String> cbAxesMode;

	@FXML
	private Button btnSaveAs;

	@FXML
	private javafx.scene.layout.HBox hboxOutputControls;

	@FXML
	private Button btnOutputOnOff;

	@FXML
	private TextField tfOutputStatus;

	@FXML
	private javafx.scene.layout.HBox hboxStreamingControls;

	@FXML
	private Button btnStreamStartStop;

	@FXML
	private TextField tfStreamingStatus;

	@FXML
	private HBox hboxAveraging;

	@FXML
	private ChoiceBox<String> cbAverageSelector;

	@FXML
	private HBox hboxTriggering;

	@FXML
	private ChoiceBox<String> cbTriggerSelector;

	@FXML
	private HBox hboxOutputVoltage;

	@FXML
	private Spinner<Integer> spOC12VVoltage;

	@FXML
	private Label lab5V;

	@FXML
	private Spinner<Integer> spOC5VVoltage;

	@FXML
	private VBox vbStatusBar;

	@FXML
	private Label lbFreeSpace1;

	@FXML
	private Label streamStateLabel;

	@FXML
	private Label lbFPS;

	@FXML
	private SplitPane chartWinSplitPane;

	@FXML
	private BorderPane chartWinChartPane;

	@FXML
	private Pane innerChartWinChartPane;

	@FXML
	private HBox hbChartKeys;

	@FXML
	private Pane innerChartWinTimelinePane;

	@FXML
	private Slider patternOpacitySlider;

	// Debugging.
	int debugCount = 0;
	boolean debugEnableCount = false;

	/**
	 * Per-frame driver created in initialize; closeThreads stops it.
	 */
	AnimationTimer displayUpdateTimer;

	private double mouseX;
	private double mouseY;

	/**
	 * Channel list handed to both charts and to every data request. It is replaced by the source's
	 * deviceChannels when an archive opens or a live header is read, and cleared before a user
	 * recording starts; entries 0 to 3 are indexed by the channel-enable code.
	 */
	private DeviceChannels deviceChannelsRef = new DeviceChannels();

	protected long chartDatasetFinalRecNo = -1;

	/**
	 * Live timeline view creation is tried only when this countdown reaches zero, so a failed
	 * attempt is not repeated every frame from the start; after a view is created the counter goes
	 * back to 10.
	 */
	private final int timelineSkipFramResetValue = 10;
	private int timelineSkipFrameCount = timelineSkipFramResetValue;

	/**
	 * Built in initialize from the application colour map, keyed by the names the charts use, and
	 * shared by both FXChart2d instances.
	 */
	private ChartColorMap colorMap = new ChartColorMap();

	PatternEdit patternEdit;

	/**
	 * Created by initControls, which initialize calls before filling the chart options, because
	 * those options take these references.
	 */
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;

	private boolean autoStartStream;

	private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
	private FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();

	/**
	 * Set together by resetZoomArea on a full reset. mainDataRefresh applies the main entry and
	 * postionTimeLineHighlight applies the timeline entry; each marks itself actioned, and the
	 * timer nulls both once both are actioned.
	 */
	private ZoomUndoEntry timelineZoomUndoEntry = null;
	private ZoomUndoEntry mainZoomUndoEntry = null;
	/**
	 * Handlers add navigation commands here. A data refresh hands a clone to requestData and nulls
	 * the original, and processDataCommand later acts on the dataCommandsList held by the buffer
	 * list that comes back.
	 */
	private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
	private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();

	/**
	 * Only the change matters: refreshUserTypes increments it, and the listener added at the end
	 * of initialize clears the annotation user types on each change.
	 */
	public IntegerProperty notifyUserTypesClear = new SimpleIntegerProperty(0);

	/**
	 * Request gates for the two charts, see chartUpdateHelper.
	 */
	private chartUpdateHelper mainView = new chartUpdateHelper();
	private chartUpdateHelper timelineView = new chartUpdateHelper();

	/**
	 * Name passed to initiateStream; the start command replaces it with the command GUI's
	 * recording name when both a path and a name are given.
	 */
	protected String recordingName = "";

	/**
	 * Given to chartWindowCmdGUI so that other threads can queue GUI work; the timer drains it
	 * completely on the FX thread every tick.
	 */
	ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> cmdGUIUpdateQueue = new ConcurrentLinkedQueue<cmdGUIThreadUpdateCall>();
	ChartWindowCmdGUI chartWindowCmdGUI;

	/**
	 * Set true inside the deferred archive setup in mainViewRefresh, and false on every live tick
	 * that still has no main view; updateCharts refreshes the timeline view only when this is true
	 * or the source is live.
	 */
	private boolean mainViewInitialised = false;
	/**
	 * Set when mainDataRefresh issued a request in this tick; timelineDataRefresh then requests
	 * too, so the timeline follows every main chart update.
	 */
	private boolean mainNavigationUpdated = false;

	Stage statsWindow;

	private boolean statsNeedInit = true;

	/**
	 * Volatile because shutdownStatsGridWindow polls it from the calling thread while a runLater
	 * on the FX thread nulls it.
	 */
	private volatile StatsGridWindow statsGridWindow;


	/**
	 * Drag start and end on the main chart are non-null only between a press and the following
	 * release.
	 */
	private double dragStartMainChartY = 0d;
	private Point2D dragStartMainChartPoint = null;
	private Point2D dragEndMainChartPoint = null;  
	/**
	 * Pause state saved before the first drag zoom of a chain and restored when a full reset is
	 * undone.
	 */
	private boolean pausedSaveState = false;

	/**
	 * When the first drag zoom is made, a full-reset entry recording the range and zoom before any
	 * zooming goes in first.
	 */
	private ZoomUndoList zoomUndoList = new ZoomUndoList();

	private final double scrollZoomFactor = 0.1d;

	private double dragStartTimelineY = 0d;
	private boolean isTimelineXCursorDragging = false;
	private Point2D dragStartTimelinePoint = null;
	private Point2D dragEndTimelinePoint = null;
	private Point2D dragTimelineHighlight = null;
	private ContextMenu mainChart2dContextMenu = new ContextMenu();

	private ContextMenu timelineContextMenu = new ContextMenu();
	private HighlightControl timelineHighlightControl = null;

	/**
	 * Set by the listener on the main chart's start record and by NavigationWindowUpdate, and
	 * consumed by updateCharts to re-bracket the highlight. The suspend flag is one-shot: it
	 * swallows exactly the next start-record change so that a move driven from the timeline does
	 * not re-bracket its own highlight.
	 */
	private volatile boolean updateTimelineHighlight = true;
	private volatile boolean suspendUpdateTimelineHighlight = false;

	/**
	 * Progress source for the current save; the save-as timer reads its counters every frame.
	 */
	private SaveDataStruct saveDataStruct;
	private SaveAsProgressDialog showSaveStatusDialog;
	private Label saveStatusFileName = new Label();
	AnimationTimer saveAsAnimationTimer;
	
	private static final String availableDiskSpaceString = "Available Disk Space";
	private static final String availableDiskSpaceTextString = availableDiskSpaceString+": ";
	
	private SeriesStatisticsView seriesStatisticsView = null;
	/**
	 * Set by the snapshot button; the timer captures the image on the first tick after a main
	 * chart buffer arrives, so the picture shows refreshed data.
	 */
	private boolean wantSnapshot = false;

	private boolean userRecording = false;

	/**
	 * Volatile, set from the snapshot button; it makes mainDataRefresh request data even when
	 * navigation reports nothing new.
	 */
	private volatile boolean forcedMainChartUpdate = false;

	private final String OutputOnText = "On";
	private final String OutputOffText = "Off";
	private final String OutputDisabledText = "Disabled";
	private final String OutputOnToolTipText = "Set Outputs Off";
	private final String OutputOffToolTipText = "Set Outputs On";
	private final String OutputDisabledToolTipText = "Enable Outputs";

	boolean internalChange = false;

	/**
	 * requestData is given these queues, and the reader threads block on take. An empty buffer
	 * list whose error code is neither NoDataForRange nor DummyData ends its reader thread.
	 */
	private LinkedBlockingQueue<SourceDataBufferList> mainChartDataQ = new LinkedBlockingQueue<SourceDataBufferList>();
	private LinkedBlockingQueue<SourceDataBufferList> timelineDataQ = new LinkedBlockingQueue<SourceDataBufferList>();

	private Thread mainChartDataReadTask = null;
	/**
	 * Set by the main reader thread after a buffer is mapped; the timer reads it and clears it
	 * once per tick.
	 */
	private boolean haveNewMainChartData = false;

	private Thread timelineDataReadTask = null;

	/**
	 * Updated by the timeline reader from each buffer's datasetFinalRecNo, so it changes on that
	 * thread; it is passed to the stats grid when that grid is initialised.
	 */
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();

	/**
	 * terminatePoll asks the poll loop to end after its current 15 ms step; pollRunning is true
	 * while that loop runs.
	 */
	volatile boolean terminatePoll = false;
	volatile boolean pollRunning = false;

	Thread dataPollThread = null;

	/**
	 * One-shot requests from the FX thread to the poll thread; the poll thread clears each flag
	 * before acting on it, and a start takes priority over a stop in the same pass.
	 */
	private volatile boolean pollDoStartStream = false;
	private volatile boolean pollDoStopStream = false;

	/**
	 * Cleared by the poll thread when it starts a stream and set again on STOPPED; while it is
	 * false the device state machine does not run.
	 */
	private volatile boolean isPollEnabled = true;


	private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);

	/**
	 * Static counter shared by all windows, used to give every thread created here a distinct name
	 * suffix.
	 */
	private static int threadNumber = 0;
	/**
	 * Set while closeViews shuts the views down; both data refresh methods return early meanwhile,
	 * so no request goes to a view that is closing.
	 */
	private volatile  boolean closeViewsInProgress = false;

	private String streamFilePath = null;

	/**
	 * Set on HEADERREAD; live view creation in both refresh methods waits for it.
	 */
	boolean headerIsValid = false;

	/**
	 * Written by the stream-state listener on whatever thread fires it; the timer copies it to
	 * streamStateLabel only when the text differs.
	 */
	private String streamStateStr = "Stopped";

	private TreeFileEntry treeFileEntry;
	private TreeDeviceEntry treeDeviceEntry;

	/**
	 * One label reused by treeViewIcon; a JavaFX node has a single parent, so each new icon takes
	 * it away from the previous one.
	 */
	Label txtOverlay = new Label();

	/*
	 * These fields are used to hold initial values read from the device
	 * 
	 */

	private InitialDataValues initialDataValues = new InitialDataValues();

	/**
	 * Set from the 5V limit reply or the user's mode choice, for example 5000 or 3300.
	 */
	private int nominal12VVoltage = 0;
	private int nominal5VVoltage = 0;

	/**
	 * configureOutputControls(true) creates a new pair each time; IntegerProperty.integerProperty
	 * gives an int view bound both ways to the object property.
	 */
	private IntegerProperty ip12VVoltage;
	private IntegerProperty ip5VVoltage;

	private ObjectProperty<Integer> op12VVoltage;
	private ObjectProperty<Integer> op5VVoltage;

	/**
	 * Last averaging string the device reported; the timer maps it through averagings and sampling
	 * into the choice box.
	 */
	private String averagingDeviceValue = null;

	/**
	 * Written both from device replies and from user selection, so the timer does not revert a
	 * choice the user just made.
	 */
	private String recTrigModeDeviceValue = null;

// ---------------------------------------- Poll task local state variables

	@SuppressWarnings("unused")
	private int pollDeviceState = 0;
	@SuppressWarnings("unused")
	private List<String> pollDeviceErrorList = new LinkedList<String>();
	/**
	 * Number of poll ticks still to skip after an error.
	 */
	private int pollDeviceErrorDelay = 0;


	/**
	 * Single fair permit guarding the hand-off of channelEnableListResponseCopy between the thread
	 * that fills it and the timer that reads it.
	 */
	private Semaphore channelEnableListSemaphore = new Semaphore(1, true);
	private List<String> channelEnableList = new LinkedList<String>();
	private List<String> channelEnableListResponse = new LinkedList<String>();
	@SuppressWarnings("unused")
	private LinkedList<String> channelEnableListResponseCopy = null;

	private int pollChannelEnableState = 0;

	/**
	 * Cleared before the FX-thread clear of the stats grid is queued, and set when that clear has
	 * run; clearStatsGridWindow waits on it.
	 */
	volatile boolean clearStatsGridWindowDone = true;


	// ---------------------------------------- Poll task local state variables

	@FXML
	protected void draw(ActionEvent event) {
		// FXML action that only writes a debug message.
		DebugUtil.debugMsgln("draw");
	}

	/**
	 * Bumps the counter so the listener clears the annotation user types.
	 */
	public void refreshUserTypes() {
		notifyUserTypesClear.set(notifyUserTypesClear.get() + 1);

	}
	
	
	/**
	 * FXML calls this after injecting the controls. The order matters: the command GUI and source
	 * are set first, initControls creates the navigation controls before the chart options refer
	 * to them, and the canvases exist before the handlers, context menus and stats window are
	 * attached.
	 */
	@FXML
	protected void initialize() {
		
		
		lbFPS.setText("");		
		
		
		// Whichever window initialises last becomes the global save and streaming target.
		Globals.saveClass = this;
		Globals.streamingInterfaceClass = this;


		// The stream source lives in chartWindowCmdGUI, so it must be taken from Globals before
		// setStreamSource delegates to it.
		this.chartWindowCmdGUI = Globals.chartWindowCmdGUI;
		this.chartWindowCmdGUI.setGuiUpdateQueue(this.cmdGUIUpdateQueue);
		this.recordingName = "";
		
		// No source until linkSource runs, so both refresh methods skip view creation.
		this.setStreamSource(null);

		// Both lists have 16 entries, kept index-aligned.
		Collections.addAll( this.averagings, "0", "2", "4", "8", "16", "32", "64", "128", "256", "512", "1k", "2k", "4k", "8k", "16k", "32k" );
		Collections.addAll( this.sampling, "4uS", "8uS", "16uS", "32uS", "64uS", "128uS", "256uS", "512uS", "1mS", "2mS", "4mS", "8mS", "16mS", "33mS", "66mS", "131mS" );
		
		// The averaging box shows sampling labels, not averaging counts; its listener and the
		// timer translate between them by index.
		cbAverageSelector.setItems( FXCollections.observableArrayList( sampling ) );			
		cbTriggerSelector.setItems( FXCollections.observableArrayList( "PATTERN", "POWER", "MANUAL", "EXTERNAL" ) );
		
		// "256uS" is index 6 in sampling, which matches averaging "64".
		cbAverageSelector.setValue("256uS");
						
		{	
			// prepare color map
			
			ChartColorMap cm = AppProperties.getInstance().getColorMap();
			
			colorMap.copyChangeProperty(cm);
			
			// Cleared and refilled with just the keys the charts read, renaming dataBackground to
			// dataarea and series01 to series06 to the six channel keys.
			colorMap.clear();
			
			colorMap.put("axis", cm.get("axis"));
			colorMap.put("background", cm.get("background"));
			colorMap.put("grid", cm.get("grid"));
			colorMap.put("dataarea", cm.get("dataBackground"));
			colorMap.put("annotations", cm.get("annotations"));
			colorMap.put("comments", cm.get("comments"));
			colorMap.put("5vvoltage", cm.get("series01"));
			colorMap.put("5vcurrent", cm.get("series02"));
			colorMap.put("5vpower", cm.get("series03"));
			colorMap.put("12vvoltage", cm.get("series04"));
			colorMap.put("12vcurrent", cm.get("series05"));
			colorMap.put("12vpower", cm.get("series06"));
			
			// Aliases are set on entries of the application's map, the same entries that were just
			// put into colorMap.
			cm.get("series01").setAlias("5V Voltage");
			cm.get("series02").setAlias("5V Current");
			cm.get("series03").setAlias("5V Power");

			cm.get("series04").setAlias("12V Voltage");
			cm.get("series05").setAlias("12V Current");
			cm.get("series06").setAlias("12V Power");
		}	
		
		
		initColorMapTreeview();
		
	
		
		// Must come before the option blocks below, which read mainNavigation and
		// timelineNavigation.
		initControls();
		

		// One icon image shared by the annotation markers of both charts.
		Image annotationIcon = new Image( ChartWindowController.class.getResourceAsStream("icons/ic_speaker_notes_white_18pt.png")  );

		// The main chart shows labels, a bottom axis and statistics and takes drag gestures; the
		// timeline further down uses mid-axis labels and drag navigation instead.
		mainfxChart2dOptions.labels = true;
		mainfxChart2dOptions.xAxisBottom = true;
		mainfxChart2dOptions.midXAxisLabel = false;
		mainfxChart2dOptions.fullXAxisLabels = true;
		mainfxChart2dOptions.calcStatistics = true;
		mainfxChart2dOptions.dragGesture = true;
		mainfxChart2dOptions.dragNavigation = false;
		mainfxChart2dOptions.annotationIcon = annotationIcon;
		mainfxChart2dOptions.navigationControls = this.mainNavigation;
		mainfxChart2dOptions.truncRecNumber = true;
		mainfxChart2dOptions.statsController = null;
		

		// Each canvas is built against its pane, given a green fill before any data arrives, and
		// added to that pane.
		this.mainChart2dCanvas = new FXChart2d(this.innerChartWinChartPane, this.hbChartKeys,  this.colorMap, mainfxChart2dOptions);
		mainChart2dCanvas.getGraphicsContext2D().setFill(Color.GREEN);
		
		mainChart2dCanvas.getGraphicsContext2D().fillRect(0,0, mainChart2dCanvas.getWidth(), mainChart2dCanvas.getHeight());
		
		innerChartWinChartPane.getChildren().add(this.mainChart2dCanvas);
		
		
		// The main toolbar's horizontal offset follows the timeline toolbar's, so both stay
		// aligned.
		mainNavigation.toolBar.translateXProperty().bind(timelineNavigation.toolBar.translateXProperty());

		mainChart2dCanvas.setTbNavigation(this.mainNavigation.toolBar);
		

		timelinefxChart2dOptions.labels = false;
		timelinefxChart2dOptions.xAxisBottom = false;
		timelinefxChart2dOptions.midXAxisLabel = true;
		timelinefxChart2dOptions.fullXAxisLabels = false;
		timelinefxChart2dOptions.calcStatistics = false;
		timelinefxChart2dOptions.dragGesture = false;
		timelinefxChart2dOptions.dragNavigation = true;
		timelinefxChart2dOptions.annotationIcon = annotationIcon;
		timelinefxChart2dOptions.navigationControls = this.timelineNavigation;
		timelinefxChart2dOptions.truncRecNumber = false;
		timelinefxChart2dOptions.statsController = null;
		
		this.timeline2dCanvas = new FXChart2d( this.innerChartWinTimelinePane, null,  this.colorMap, timelinefxChart2dOptions);
		timeline2dCanvas.getGraphicsContext2D().setFill(Color.GREEN);
		
		timeline2dCanvas.getGraphicsContext2D().fillRect(0,0, timeline2dCanvas.getWidth(), timeline2dCanvas.getHeight());

		innerChartWinTimelinePane.getChildren().add(this.timeline2dCanvas);
		
		this.timeline2dCanvas.setTbNavigation(this.timelineNavigation.toolBar);
		this.timeline2dCanvas.setNewTbNavigation(this.timelineNavigation.newToolBarHBox);
		
		
		// keep the x cursors of both charts in step
		this.timeline2dCanvas.xCursors.get(0).getCalculatedRecNumberProperty().bindBidirectional(this.mainChart2dCanvas.xCursors.get(0).getCalculatedRecNumberProperty());
		// The binding is two-way, so moving a cursor on either chart updates the record number of
		// the matching cursor on the other.
		this.timeline2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty().bindBidirectional(this.mainChart2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty());
		
      
        // Handlers, tabs and menus need both canvases and both navigation objects, which exist
        // from here on.
        initHandlers();
        initRecordingTab();
        initPatternTab();
        initCanvasContextMenus();

	    // Until this runs, mainfxChart2dOptions.statsController is null.
	    this.createStatsWindow();
      
      
      // Load properties
      
      this.autoStartStream = AppProperties.getInstance().isAutoStartStream();

      
      {
  		 // Debug off at start hides the pattern tab and the navigation toolbars; the listener then
  		 // follows later changes.
  		 if( AppProperties.getInstance().getDebugMode() == false )
		 {
			 this.setDebug(false);
		 }
		 
		 AppProperties.getInstance().getDebugModeProperty().addListener( new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean newValue) {
				
				ChartWindowController.this.setDebug( newValue.booleanValue() );							
			}
			 
		 });
      }
      
      // The index is taken from the sampling labels and the matching averagings entry is sent to
      // the device, which is then read back. For example, choosing "1mS" at index 8 sends "256".
      cbAverageSelector.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
    	  @Override public void changed(ObservableValue ov, Number oldValue, Number new_value) {
    		  

    		  {
    			  // No device command when the index did not actually change.
    			  if( new_value.equals(oldValue) )
    				  return;
    			  
    			  int index = new_value.intValue();
    			  
    			  DebugUtil.debugMsgln( oldValue.toString() + " " + new_value.toString() + " " + getStreamSource().cmdSetAveraging(averagings.get(index) ) );    			  
    			  pollAverageSelectorIdx();
    		  }
    	  }
      });

      // Sends the new mode and records it, so the timer shows this choice until the device reports
      // otherwise.
      cbTriggerSelector.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
    	  @Override public void changed(ObservableValue ov, String oldValue, String newValue) {
    		  
    		  if( newValue.equals(oldValue) )
    			  return;
    		  
    		  
    		  getStreamSource().cmdSetRecTriggerMode( newValue );
    		  recTrigModeDeviceValue = newValue;
       		  
    	  }
      });
      

      
	  // The Statistics menu item opens or raises the stats window.
	  Globals.mnuStatsWin.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
			    showStatsWindow();
			}
		});

	  Globals.mnuStatsGridWin.disableProperty().set(false);
	  Globals.mnuStatsGridWin.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						
						showStatsGridWindow();
					}
		});
      
      this.initChannelEnableEvents();
      
      // Runs on the FX thread every frame; all chart refresh and drawing for this window happens
      // here.
      displayUpdateTimer = new AnimationTimer() {
  		private final DecimalFormat df1 = new DecimalFormat("0.##");
  		
  		@Override
  		public void handle(long now) {
  			
  			/** ----------------------------------------------
  			 * Execute the items queued in cmdGUIUpdateQueue on the GUI thread.
  			 ---------------------------------------------- */
  			

  			cmdGUIThreadUpdateCall guiUpdate;
  			// Runs all queued command-GUI updates, including any queued during the loop itself,
  			// before drawing.
  			while( (guiUpdate = cmdGUIUpdateQueue.poll()) != null ) {
  				
  				guiUpdate.execute();					
  				
  			} 
  			
  			
  			// Skipped while the drop-down is open so the user's browsing is not disturbed. For
  			// example, a device value of "1k" is at index 10 in averagings, which shows "4mS".
  			if( cbAverageSelector.isShowing() == false && averagingDeviceValue != null )
  			{
  				int index = averagings.indexOf(averagingDeviceValue);
  				 cbAverageSelector.setValue( sampling.get( index ) );
  			}

  			if( cbTriggerSelector.isShowing() == false && recTrigModeDeviceValue != null )
  			{
  				cbTriggerSelector.setValue(recTrigModeDeviceValue);
  			}
  			
  			// Set only on change, so the label is not relaid out every frame.
  			if( streamStateStr != null ) {
	  			if(streamStateLabel.getText().equals(streamStateStr) == false)
	  		    	streamStateLabel.setText(streamStateStr);	
  			}

  			
  			// Applies the latest channel enable replies to deviceChannelsRef before both charts
  			// rebuild their y axes from it.
  			getchannelEnableListResponse();
  			mainChart2dCanvas.setYAxes( deviceChannelsRef, false );
  			timeline2dCanvas.setYAxes( deviceChannelsRef, true );
  	  			  			
  			mainChart2dCanvas.progressIndicator.tickleProgressIndicator();
  			timeline2dCanvas.progressIndicator.tickleProgressIndicator();
  			
  			
  			// Gates are closed here; the refresh calls inside updateCharts reopen them only for
  			// views whose fill finished.
  			mainView.isFree = false;
  			mainView.isArchiveReady = false;
  				
  			timelineView.isFree = false;
  			timelineView.isArchiveReady = false;

  			// Both pending undo entries are dropped once each chart has applied its own.
  			if( mainZoomUndoEntry != null && timelineZoomUndoEntry != null
  					&& mainZoomUndoEntry.actioned && timelineZoomUndoEntry.actioned ) {
  			    mainZoomUndoEntry = null;
  			    timelineZoomUndoEntry = null;
  			}
  		

  			updateCharts();  			
  			
  			// Read and cleared before drawing, so a snapshot is taken only in a tick that follows
  			// a newly mapped main buffer.
  			final boolean newData = haveNewMainChartData;
  			haveNewMainChartData = false;

  			mainChart2dCanvas.mainDraw(mainNavigation.getxAxisMode());
  			
  			if( wantSnapshot && newData ) {
  				wantSnapshot = false;
  				// The snapshot covers the whole split pane, and the dialog starts in the archive
  				// folder of the timeline view's source.
  				takeSnapshot( chartWinSplitPane, timeline2dCanvas.mainView.roFileSource.fullArchivePath, true);
  			}
  			
  			timeline2dCanvas.mainDraw(timelineNavigation.getxAxisMode());
  			
  		}
  	};
  	
  	displayUpdateTimer.start();
  	

  	// Reader threads are created only once per controller.
  	if( mainChartDataReadTask == null )
  		createMainChartDataReadTask();

		if (timelineDataReadTask == null) {
			createTimelineDataReadTask();
		}
  	

	// Clearing the user type collections on every bump lets the annotation data fall back to its
	// defaults.
	notifyUserTypesClear.addListener( new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
			AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
			AnnotationData.getInstance().userTypes.getAnnotationUserTypes().clear();
			AnnotationData.getInstance().userTypes.getCommentUserTypes().clear();
		}});
}

	/**
	 * View refreshes run first to harvest finished fills and open the gates, the highlight is then
	 * placed, and only after that do the data requests run, because they depend on the gates set
	 * this tick.
	 */
	private void updateCharts() {
		this.mainViewRefresh();
		// For archives the timeline view waits until the main view's deferred setup has finished.
		if( mainViewInitialised || this.isLiveConnection.get() == true )
			this.timelineViewRefresh();
		
		// The highlight is repositioned when flagged, and on every tick while the main chart is
		// paused on a live source.
		if( this.updateTimelineHighlight || ( this.mainNavigation.isPaused() && this.mainNavigation.isLiveSource() == true ) )
		{
			this.updateTimelineHighlight = false;
			this.postionTimeLineHighlight();
		}
		
		this.mainDataRefresh();
		this.timelineDataRefresh();
	}	
	
	private void setActiveChannels() {}

	/**
	 * refresh main view
	 */
	private void mainViewRefresh() {

		// Either harvests a finished fill of an existing view or, when there is no view yet, tries
		// to create one.
		if( this.mainChart2dCanvas.mainView != null )
		{
			
			// A free status means the last requested fill is complete and its buffer list can be
			// read.
			if( this.mainChart2dCanvas.mainView.status.isFree() == true ) {
				
				try {
					
					// stop progress indicator
		  			mainChart2dCanvas.progressIndicator.disarmProgressIndicator();

		  			// The first buffer's start, end and zoom, plus the dataset limits, are copied
		  			// into the main navigation so that its next readNewData works from what is
		  			// actually shown.
		  			if( mainChart2dCanvas.mainView.getDataBufferList() != null )
		  			{
		  				// update navigation properties
		  				this.mainNavigation.setChartLastUpdateStartRecNo( this.mainChart2dCanvas.mainView.getDataBufferList().bufferList.get(0).startRecNumber );
		  				this.mainNavigation.setChartLastUpdateEndRecNo( this.mainChart2dCanvas.mainView.getDataBufferList().bufferList.get(0).endRecNumber );
		  				this.mainNavigation.setChartDatasetStartRecNo( this.mainChart2dCanvas.mainView.getDataBufferList().datasetStartRecNo );
		  				this.mainNavigation.setChartDatasetFinalRecNo( this.mainChart2dCanvas.mainView.getDataBufferList().datasetFinalRecNo );		  				
		  				this.mainNavigation.setActualZoom( this.mainChart2dCanvas.mainView.getDataBufferList().bufferList.get(0).zoomLevel );
		  				
		  				// process data commands
		  				processDataCommand( this.mainChart2dCanvas.mainView.getDataBufferList().dataCommandsList);
		  			}
				} catch( NullPointerException e ) {
					e.printStackTrace();
				}
	  			
	  			// enable reading next frame 
				this.mainView.isFree = true;
	  			// Archive views may request without waiting for the other view; live views wait
	  			// until both are free.
	  			this.mainView.isArchiveReady = !this.isLiveConnection.get();
	  			
			}
			
		} else {
			
			// create the new view
			if( this.getStreamSource() != null ) {

				// get first frame of data
				if( this.isLiveConnection.get() == false )
				{
					// For archives, one view starting at record 0 is created once the source
					// reports valid.
					if( this.getStreamSource().isValid() ) {

						this.mainChart2dCanvas.mainView = this.getStreamSource().createView(0);
						
						this.mainChart2dCanvas.setYAxes(this.deviceChannelsRef, false);
						
						// set channels on / off
						setActiveChannels();						
						
						
						// Sizing depends on the data area widths, so it runs as a later FX task.
						// Example: records 0 to 10,000,000 exceed the cap and become 3145728, and
						// the timeline zoom is set to 1024; tenPC is then 314572, and with a width
						// of 1000 px reqZoom is about 314.6 records per pixel.
						Platform.runLater(new Runnable() {
							
							@Override
							public void run() {
					   			// get max number of points in chart
					   			ChartWindowController.this.mainNavigation.setPointsInChart( (int) ChartWindowController.this.mainChart2dCanvas.getDataAreaWidth() );
				   			
					   			long streamFirst = ChartWindowController.this.getStreamSource().getFirstRecordNumber();
					   			long streamLast = ChartWindowController.this.getStreamSource().getLastRecordNumber();	
					   			
					   			long streamSize = streamLast - streamFirst;				   			
					   			
					   			long limitStreamSize = 3145728;
					   			
					   			// Streams longer than this are sized as if this long, and the
					   			// timeline zoom is fixed at 1024.
					   			if( streamSize > 3145728 ) {
					   				streamSize = 3145728;
					   				
					   				ChartWindowController.this.timelineNavigation.setZoomLevel(1024d);
					   			}
					   			
					   			// Set zoom so that the main chart shows 10% of the stream
					   			long tenPC = streamSize / 10;
					   			
					   			double areaWidth = ChartWindowController.this.timeline2dCanvas.getDataAreaWidth();
					   			
					   			// Zoom is in records per pixel: the width needed to show one tenth
					   			// of the stream across the data area.
					   			double reqZoom =  ( tenPC ) /  areaWidth;
					   					
					   		
					   			ChartWindowController.this.mainNavigation.setZoomLevel( reqZoom );
					   			
					   			double actZoom = ChartWindowController.this.mainNavigation.getZoomLevel();
					   			
					   			// When navigation reports a larger zoom than requested, the
					   			// highlighted span is widened to what that zoom really covers.
					   			if( reqZoom < actZoom ) {
					   				// highlight that much as possible
					   				tenPC = (long) ( actZoom * areaWidth);
					   			}
					   			
		
					   			
					   			// Centres the span. With the numbers above, 0 + (3145728 - 314572)
					   			// / 2 = 1415578.
					   			long highLightStart = streamFirst + (streamSize - tenPC) / 2;
		
					   			ChartWindowController.this.mainNavigation.setChartStartRecNo( highLightStart );
		
					   			ChartWindowController.this.mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
					   			
					   			// Set only after the deferred work ends, which lets updateCharts
					   			// begin refreshing the timeline for archives.
					   			mainViewInitialised = true;
							}
						});
						
				   	}
				} else {
					// need to keep trying, new data coming in
					mainViewInitialised = false;
					
					// A live view is created only once the source is valid, has written at least
					// one record and its header was read; until then this is retried on every
					// tick.
					if( this.getStreamSource().isValid() && this.getStreamSource().lastWriteRecordSize.get() > 0 && this.headerIsValid ) {
						this.mainChart2dCanvas.mainView = this.getStreamSource().createView();
						this.mainChart2dCanvas.setYAxes(this.deviceChannelsRef, false);
						this.mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
					}
					
				}
			}
			
		}

	}

	/**
	 * Same two halves as mainViewRefresh, for the timeline chart.
	 */
	private void timelineViewRefresh() {
		
		if( this.timeline2dCanvas.mainView != null ) {
						
			if( this.timeline2dCanvas.mainView.status.isFree() == true ) {

				
				try {
					
					// stop progress indicator
		  			timeline2dCanvas.progressIndicator.disarmProgressIndicator();
		  			
		  			// The timeline navigation is updated from the first buffer and the dataset
		  			// limits, in the same way as the main chart.
		  			if( timeline2dCanvas.mainView.getDataBufferList() != null )
		  			{
		  				// update navigation properties
		  				this.timelineNavigation.setChartLastUpdateStartRecNo( this.timeline2dCanvas.mainView.getDataBufferList().bufferList.get(0).startRecNumber );
		  				this.timelineNavigation.setChartLastUpdateEndRecNo( this.timeline2dCanvas.mainView.getDataBufferList().bufferList.get(0).endRecNumber );
		  				this.timelineNavigation.setChartDatasetStartRecNo( this.timeline2dCanvas.mainView.getDataBufferList().datasetStartRecNo );
		  				this.timelineNavigation.setChartDatasetFinalRecNo( this.timeline2dCanvas.mainView.getDataBufferList().datasetFinalRecNo );		  				
		  				this.timelineNavigation.setActualZoom( this.timeline2dCanvas.mainView.getDataBufferList().bufferList.get(0).zoomLevel );
		  				
		  				// process data commands
		  				processDataCommand( this.timeline2dCanvas.mainView.getDataBufferList().dataCommandsList);
		  			}
				} catch( NullPointerException e ) {
					
					e.printStackTrace();
				}
				
				{
			  			// enable next frame 			
		  				this.timelineView.isFree = true;
		  	  			// Archive timelines may request on their own; live timelines wait for both
		  	  			// views to be free.
		  	  			this.timelineView.isArchiveReady = !this.isLiveConnection.get();
	  			}

			}
				
		} else {

			// create the new timeline view
			
			if( this.getStreamSource() != null ) {
				
				// get first frame of data
				if( this.isLiveConnection.get() == false ) {
					// the archive dataset is ready, create the view and view show the
					// full dataset & update regularly
					if( this.getStreamSource().isValid() ) {
					
						this.timeline2dCanvas.mainView = this.getStreamSource().createView(0);

						// An archive timeline covers the full dataset from record 0, with one
						// point per pixel of data area.
						this.timelineNavigation.setPointsInChart( (int) this.timeline2dCanvas.getDataAreaWidth() );
						this.timeline2dCanvas.setYAxes(this.deviceChannelsRef, true);
						this.timelineNavigation.setChartStartRecNo( 0 );	
	
						this.timeline2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
		
						// set channels on / off
						setActiveChannels();						
						
					}
				} else {
				
					// try and create a live view
				
					if( --timelineSkipFrameCount <= 0 ) {
					
						// The counter is decremented before the test. Starting from 10, the first
						// try comes on the tenth tick; after a failed try it stays at zero or
						// below, so every later tick tries until a view exists, when it goes back
						// to 10.
						if( this.getStreamSource().isValid() && this.headerIsValid ) {
							this.timeline2dCanvas.mainView = this.getStreamSource().createView(0);
        					this.timeline2dCanvas.setYAxes(this.deviceChannelsRef, true);								
        					timelineSkipFrameCount = 10;
        					this.timeline2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
						}
					}
				}
				
			}			
		}
		
	}
	
	/**
	 * Null when no annotation set is loaded; saveAnnotations and clearAnnotations do nothing then.
	 */
	Annotations annotations = null;
	
	private void mainDataRefresh() {
		
		// No request while closeViews is shutting views down.
		if (closeViewsInProgress) {
			return;
		}
		
		// request only if the archive is ready or neither view is currently requesting
			
		if(mainView.isArchiveReady || (mainView.isFree && timelineView.isFree)) {
			
			// Points in chart track the current data area width, so a resize changes the next
			// request's size.
			mainNavigation.setPointsInChart((int)mainChart2dCanvas.getDataAreaWidth());

			// A request is sent when navigation has new data to read, when commands are queued, or
			// when a snapshot forced an update; the forced flag is consumed here.
			if(mainNavigation.readNewData() || !mainDataCommandsList.isEmpty() || forcedMainChartUpdate) {
				
				forcedMainChartUpdate = false;
				mainNavigationUpdated = true;
				
				// A zero width or zero zoom would ask for no data, so no request is made.
				if((mainNavigation.getPointsInChart() > 0) && (mainNavigation.getZoomLevel() != 0)) {
					// The status stays filling until the reader thread changes it, which keeps the
					// gate closed on the following ticks.
					mainChart2dCanvas.mainView.status.setFilling();
					mainChart2dCanvas.progressIndicator.armProgressIndicator();
					// A pending undo entry replaces zoom and start record before the request, so
					// the restored view is the one fetched.
					if(mainZoomUndoEntry != null) {
						mainNavigation.setZoomLevel(mainZoomUndoEntry.zoom);
						mainNavigation.setChartStartRecNo(mainZoomUndoEntry.startRec);
						mainZoomUndoEntry.actioned = true;						
					}
					
					// get the command list and null the original list reference
					NavigationCommandsList clonedList = mainDataCommandsList.cloneListAndNull();
					
					// At 4 or more records per pixel the zoom is cut to a whole number: 6.7
					// becomes 6.0, while 2.5 stays 2.5.
					double constrainZoom = mainNavigation.getZoomLevel();
					if( constrainZoom >= 4) {
						constrainZoom = (int)constrainZoom;
					}
					
					mainChart2dCanvas.mainView.requestData(
							mainChartDataQ,
							mainNavigation.getPointsInChart(),
							constrainZoom,									// display index increment
							deviceChannelsRef,
							mainNavigation.getChartStartRecNo(),
							-1L,											// read interval
							clonedList);
				}					
			}
			else {
				// Nothing was requested, so the timeline is not forced this tick.
				mainNavigationUpdated = false;
			}
		}
	}
	
	/**
	 * Same gating as mainDataRefresh, and it also requests whenever the main chart requested in
	 * this tick.
	 */
	private void timelineDataRefresh() {
		
		if (closeViewsInProgress) {
			return;
		}
		
		if(timelineView.isArchiveReady || (mainView.isFree && timelineView.isFree)) {
			
			timelineNavigation.setPointsInChart((int)timeline2dCanvas.getDataAreaWidth());
		
			if(timelineNavigation.readNewData() || !timelineDataCommandsList.isEmpty() || mainNavigationUpdated){

				// Same guard as the main chart: a positive width and a non-zero zoom.
				if((timelineNavigation.getPointsInChart() > 0) && timelineNavigation.getZoomLevel() != 0) {
					timeline2dCanvas.mainView.status.setFilling();		// set status to "filling"
					timeline2dCanvas.progressIndicator.armProgressIndicator();	// set up the timer to show progress
					
					
					// get the command list and null the original list reference
					NavigationCommandsList clonedList = timelineDataCommandsList.cloneListAndNull();
					
					timeline2dCanvas.mainView.requestData(
							timelineDataQ,
							timelineNavigation.getPointsInChart(),
							timelineNavigation.getZoomLevel(),
							deviceChannelsRef,
							timelineNavigation.getChartStartRecNo(),
							-1L,
							clonedList);
					}
				
				
				}	
		}
	}
	
	// override auto positioning of the highlight 
	// position to last / main graph data plot
	
	private void postionTimeLineHighlight() {
		// A pending full-reset entry brackets the highlight to the saved range; otherwise the
		// highlight follows the range the main chart last drew.
		if (timelineZoomUndoEntry != null) {
			timeline2dCanvas.bracketHighlightZone(
					timelineZoomUndoEntry.zoom,
					timelineZoomUndoEntry.startRec,
					timelineZoomUndoEntry.endRec);
			timelineZoomUndoEntry.actioned = true;
		}
		else{
			// Throws when the timeline has no view or buffer yet; the highlight is then simply
			// left as it is.
			try {
				timeline2dCanvas.bracketHighlightZone(
						timeline2dCanvas.mainView.getDataBufferList().bufferList.get(0).zoomLevel,
						mainNavigation.getChartLastUpdateStartRecNo(),
						mainNavigation.getChartLastUpdateEndRecNo());
			}
			catch(NullPointerException e) {
			}
		}
		
		
	}
	
	/**
	 * Reads annotations stored with the archive, using its base path and sample period to place
	 * them.
	 */
	private void loadAnnotations() {
		
		refreshUserTypes();
		
		// load from file
		annotations = new Annotations(getStreamSource().getArchiveFileBasePath(), getStreamSource().getSamplePeriodUS());
		annotations.loadFromFile();
		
		// link with chart elements
		linkAnnotations();
	}
	
	private void clearAnnotations() {
		
		// Removes the set from both charts before discarding it, then resets the user types.
		if (annotations != null) {
			
			// clear from chart
			mainChart2dCanvas.clearAnnotations(annotations);
			timeline2dCanvas.clearAnnotations(annotations);

			// clear internal objects
			
			annotations.clear();
			annotations = null;
			
			// change to default user types
			refreshUserTypes();
		}
	}
	
	/**
	 * For a live stream: any earlier set is cleared first and a new empty set is based on the live
	 * file path.
	 */
	private void createAnnotations() {
		
		clearAnnotations();
		annotations = new Annotations(getStreamSource().getLiveFileBasePath(), getStreamSource().getSamplePeriodUS());
		
		linkAnnotations();
	}
	
	/**
	 * Both chart options and Globals receive the same set, and a visible stats grid that needs it
	 * is initialised with it.
	 */
	private void linkAnnotations() {
		// link with chart elements
		
		mainfxChart2dOptions.setAnnotations(annotations);
		timelinefxChart2dOptions.setAnnotations(annotations);
		
		Globals.annotations = annotations;		// global access
		
		// only setup StatsGridWindow if visible

		if(getStatsGridWindow() != null && getStatsGridWindow().isVisible()) {
			// Only a grid that exists, is visible and reports it needs initialising is set up
			// here.
			if(getStatsGridWindow().getNeedInitialise()) {
				mainfxChart2dOptions.statsGridController.init(
						// initialise an existing window with the application annotations
						getStreamSource(),
						getStatsGridWindow(), 
						false, 
						deviceChannelsRef,
						annotations,
						datasetEndRecNo);
			}
		}
	
	}

	private void saveAnnotations() {
		// Nothing to save when no set is loaded.
		if(annotations == null) {
			return;
		}
		annotations.saveToFile();		
	}
	
	/**
	 * Creates the window on demand, then shows it and raises it.
	 */
	private void showStatsWindow() {
		if (statsWindow == null) {
			createStatsWindow();
		}		
		mainfxChart2dOptions.statsController.show();
		mainfxChart2dOptions.statsController.toFront();
	}

	/**
	 * The FXML is found next to the FXChart2d class; if loading fails the error is printed and no
	 * window is made.
	 */
	private void createStatsWindow() {
		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = mainChart2dCanvas.getClass().getResource("StatsWindow.fxml");
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		
		AnchorPane statsContent;
		try {
			statsContent = (AnchorPane) fxmlLoader.load(url.openStream());
		} catch (IOException e) {
			e.printStackTrace();
		    return;
		}
		
		statsWindow = new Stage();
		statsWindow.setWidth(370);
		statsWindow.setResizable(false);
		statsWindow.setTitle("Statistics");
		statsWindow.getIcons().addAll(Globals.applicationIcons);
		statsWindow.setScene(new Scene(statsContent));
		
		// Owned by the primary stage, so it stays above it.
		statsWindow.initOwner(Globals.primaryStage);
		
		// The controller now becomes the chart's statistics sink.
		mainfxChart2dOptions.statsController = fxmlLoader.getController();
		mainfxChart2dOptions.statsController.init(statsWindow, false);
		
	}
	
	private void showStatsGridWindow() {
		// On first use the grid window is created and a short pause follows before it is used.
		if (getStatsGridWindow() == null) {
			mainfxChart2dOptions.statsGridController = createStatsGridWindow();
			// short wait after creating the window
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(getStatsGridWindow().getNeedInitialise()) {			
			mainfxChart2dOptions.statsGridController.init(
					getStreamSource(),
					getStatsGridWindow(), 
					false, 
					deviceChannelsRef,
					annotations,
					datasetEndRecNo);
		}
		
		// Clicking a record in the grid releases the locked axis scale, pauses the main chart and
		// moves its start to that record.
		mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener(
				new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {

						long clickRecNo = arg2.longValue();
						// move the main chart to the selected record
						mainChart2dCanvas.releaseAxesScale();
						mainNavigation.setPaused(true);
						mainNavigation.setChartStartRecNo(clickRecNo);					
					}
				});
		
		mainfxChart2dOptions.statsGridController.show();	
		mainfxChart2dOptions.statsGridController.toFront();
	}
	
	/**
	 * Creates and stores the window and returns its controller.
	 */
	private StatsGridController createStatsGridWindow() {

		setStatsGridWindow(new StatsGridWindow(Globals.primaryStage));
		
		return getStatsGridWindow().getController();
	}
	

	
	private void setDebug(boolean enabled) {
		// Debug mode shows the pattern tab and both navigation toolbars; otherwise they are
		// removed, hidden and left unmanaged.
		if(enabled) {
			tabPaneMain.getTabs().add(tabPattern);
			tabPaneMain.setVisible(true);
			tabPaneMain.setManaged(true);
			mainChart2dCanvas.setTbNavigation(mainNavigation.toolBar);
			timeline2dCanvas.setTbNavigation(timelineNavigation.toolBar);
		}
		else {
			tabPaneMain.getTabs().remove(tabPattern);
			tabPaneMain.setVisible(false);
			tabPaneMain.setManaged(false);
			mainChart2dCanvas.setTbNavigation(null);
			timeline2dCanvas.setTbNavigation(null);
		}
	}
	
	/**
	 * The icon is fitted to the button's current height minus 6 px, keeping its aspect ratio.
	 */
	private void setIcon(Button btn, String iconName) {
		
		Image btnImage = new Image(ChartWindowController.class.getResourceAsStream("icons/"+iconName));
		ImageView imageView = new ImageView(btnImage);
		imageView.setPreserveRatio(true);
		double btnHeight = btn.getHeight();
		imageView.setFitHeight(btnHeight - 6);
		btn.setGraphic(imageView);
	}
	
	/**
	 * Key filters first, then the main chart, then the timeline handlers.
	 */
	private void initHandlers() {
		initKeyHandlers();
		initMainChartHandlers();
		initTimelineHandlers();
	}

    /*
     * Keyboard handling: pans and resizes the highlighted data area of the chart
     * and keeps the navigation controls in step with it.
     */
    private void initKeyHandlers() {
        // Keyboard handlers
        EventHandler<InputEvent> keyFilter = new EventHandler<InputEvent>() {
            // One filter serves both press and release; any release ends keyboard dragging of the
            // highlight.
            public void handle(InputEvent ev) {
                boolean syncNeeded = false, consume = false; // need to update main record and time controls
                if (ev.getEventType().getName().equals("KEY_PRESSED")) {
                    switch (((KeyEvent) ev).getCode()) {
                    // Arrows and WASD move the timeline highlight by 10 px, and the pan's return
                    // value decides whether the main chart must follow.
                    case LEFT: case UP: case RIGHT: case DOWN: case A: case D: case S: case W:
                        timeline2dCanvas.setHighlightDataAreaDragging(true);
                        if (((KeyEvent) ev).getCode() == KeyCode.UP || ((KeyEvent) ev).getCode() == KeyCode.W) {
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(0, -10.0);
                        }
                        if (((KeyEvent) ev).getCode() == KeyCode.DOWN || ((KeyEvent) ev).getCode() == KeyCode.S) {
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(0, +10.0);
                        }
                        if (((KeyEvent) ev).getCode() == KeyCode.LEFT || ((KeyEvent) ev).getCode() == KeyCode.A) {
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(-10, 0);
                        }    
                        if (((KeyEvent) ev).getCode() == KeyCode.RIGHT || ((KeyEvent) ev).getCode() == KeyCode.D) {
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(10, 0);
                        }        
                        consume = true;
                        ev.consume(); // get rid of further messages
                        break;
                    // Plus and minus resize the highlight by 5 px, the height with Ctrl held and
                    // the width otherwise; EQUALS counts as plus.
                    case MINUS: case EQUALS: case ADD: case SUBTRACT: case PLUS:
                        timeline2dCanvas.setHighlightDataAreaDragging(true);
                        if (((KeyEvent) ev).isControlDown()) {
                            if (((KeyEvent) ev).getCode() == KeyCode.PLUS || ((KeyEvent) ev).getCode() == KeyCode.ADD || ((KeyEvent) ev).getCode() == KeyCode.EQUALS) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaYHeight(5.0);
                            }
                            if (((KeyEvent) ev).getCode() == KeyCode.MINUS || ((KeyEvent) ev).getCode() == KeyCode.SUBTRACT) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaYHeight(-5.0);
                            }                                        
                        } else {
                            if (((KeyEvent) ev).getCode() == KeyCode.PLUS || ((KeyEvent) ev).getCode() == KeyCode.ADD || ((KeyEvent) ev).getCode() == KeyCode.EQUALS) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaXWidth(5.0);
                            }
                            if (((KeyEvent) ev).getCode() == KeyCode.MINUS || ((KeyEvent) ev).getCode() == KeyCode.SUBTRACT) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaXWidth(-5.0);
                            }                                        
                        }
                        
                        consume = true;
                        break;
                    default:
                        break;
                    }

                    // The highlight's new record range is copied into the main navigation so the
                    // main chart shows it.
                    if (syncNeeded) { // get current selected range of records and update controls
                        long[]recNoRange = timeline2dCanvas.getAreaHighlightRecordRange();
                        mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
                    }
                    if (consume) {
                        ev.consume(); // get rid of further messages
                    }
                } else {
                    timeline2dCanvas.setHighlightDataAreaDragging(false);
                }
            }
        };
        // Filters on the window root see key events before any child control does.
        chartWin.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        chartWin.addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);
    }


    /**
     * Handlers for the main chart canvas.
     */
    private void initMainChartHandlers() {
        // listens for changes of the main chart start record
        mainNavigation.getChartLastUpdateStartRecNoProperty().addListener((obs, oldVal, newVal) -> {
            // A change after a suspend is swallowed once; the next change flags the highlight
            // again.
            if (!suspendUpdateTimelineHighlight)
                updateTimelineHighlight = true;
            suspendUpdateTimelineHighlight = false;
        });

        // Any click closes an open menu. A right click stores the position and its record for the
        // menu actions and shows the menu at the screen point.
        mainChart2dCanvas.setDataCanvasMouseHandler(mouseEvent -> {
            if (mainChart2dContextMenu.isShowing()) {
                mainChart2dContextMenu.hide();
            }
            if (mouseEvent.isPopupTrigger() || mouseEvent.getButton().equals(MouseButton.SECONDARY)) {
                EventCanvas ec = mainChart2dCanvas.getMouseEventArea();
                mainChart2dCanvas.popupX = mouseEvent.getX();
                mainChart2dCanvas.popupY = mouseEvent.getY();
                mainChart2dCanvas.popupRecNo = mainChart2dCanvas.xToRecNumber(mainChart2dCanvas.popupX);
                Point2D pnt = ec.localToScreen(mouseEvent.getX(), mouseEvent.getY());
                mainChart2dContextMenu.show(ec, pnt.getX(), pnt.getY());
            }
            // double clicked main chart - update timeline chart
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                // A double click pauses the timeline and centres it on the clicked record.
                if (mouseEvent.getClickCount() == 2) {
                    double x = mouseEvent.getX();
                    double clickRecNo = mainChart2dCanvas.xToRecNumber(x);
                    timelineNavigation.setPaused(true);                // pause timeline (no auto update)
                    timelineNavigation.setChartCentreRecNo((long) clickRecNo); // update timeline control points
                    double y = mouseEvent.getY();
                } else {
                    // not double clicked
                    mainChart2dCanvas.handledByEventCanvas(mouseEvent);
                }
            }
        });

        // drag to highlight an area in the main chart

        mainChart2dCanvas.setDataAreaOnMouseDragged(mouseEvent -> {
            // While dragging, the rectangle from the press point to the mouse is drawn.
            if (dragStartMainChartPoint != null) {
                dragEndMainChartPoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());
                mainChart2dCanvas.highlightDataAreaRegionDraw(dragStartMainChartPoint, dragEndMainChartPoint, false);
            }
            if (!mainNavigation.isPaused()) return;
        });

        mainChart2dCanvas.setDataAreaOnMouseReleased(mouseEvent -> {
            // Only a drag that ChartGestures counts as a zoom gesture zooms. The corners are
            // normalised, so a drag from (300,200) to (100,50) becomes (100,50) to (300,200).
            if (ChartGestures.isChartDragZoom(dragStartMainChartPoint, dragEndMainChartPoint)) {
                double minx, maxx, miny, maxy;
                if (dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX()) {
                    minx = dragEndMainChartPoint.getX();
                    maxx = dragStartMainChartPoint.getX();
                } else {
                    maxx = dragEndMainChartPoint.getX();
                    minx = dragStartMainChartPoint.getX();
                }
                if (dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY()) {
                    miny = dragEndMainChartPoint.getY();
                    maxy = dragStartMainChartPoint.getY();
                } else {
                    maxy = dragEndMainChartPoint.getY();
                    miny = dragStartMainChartPoint.getY();
                }
                dragStartMainChartPoint = new Point2D(minx, miny);
                dragEndMainChartPoint = new Point2D(maxx, maxy);
                // The first zoom of a chain stores a full-reset entry holding the unzoomed range
                // and zoom, which the new-zoom button later restores.
                if (zoomUndoList.size() == 0)
                    zoomUndoList.addFullReset(mainNavigation.getChartLastUpdateStartRecNo(), mainNavigation.getChartLastUpdateEndRecNo(), mainNavigation.getZoomLevel());

                zoomArea(dragStartMainChartPoint, dragEndMainChartPoint);
            }
            // Drag state and the drawn rectangle are always cleared, whether or not a zoom
            // happened.
            dragStartMainChartPoint = null;
            dragEndMainChartPoint = null;
            mainChart2dCanvas.highlightDataAreaRegionClear();
        });

        // Stores the press point as the start of a possible drag.
        mainChart2dCanvas.setDataAreaOnMousePressed(mouseEvent -> {
            double x = mouseEvent.getX();
            dragStartMainChartY = mouseEvent.getY();
            dragStartMainChartPoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());
            if (!mainNavigation.isPaused()) return;

        });

        // Scrolling works only while paused: Ctrl zooms x, Shift zooms y using the horizontal
        // delta, and anything else pans left for a negative delta and right otherwise.
        mainChart2dCanvas.setDataAreaOnScroll(event -> {
                    boolean done = false;
                    if (!mainNavigation.isPaused()) return;
                    // control key == stretch x axis
                    if (event.isControlDown()) {
                        scrollZoomInX(event, false);
                        done = true;
                    }
                    if (event.isShiftDown()) {
                        scrollZoomInY(event, true);
                        done = true;
                    }
                    // pan left/right
                    if (!done) {
                        double deltaY = event.getDeltaY();
                        if (deltaY < 0) mainNavigation.doPanLeft();
                        else mainNavigation.doPanRight();
                    }
                }
        );
    }

    /**
     * Changes the timeline highlight height by 10%, split by the mouse position in the main chart.
     * Height 100 with the mouse at 25% gives 2.5 at the north edge and 7.5 at the south, so the
     * edge nearer the mouse moves less; a negative delta zooms in.
     */
    private void scrollZoomInY(ScrollEvent event, boolean useDeltaX) {
        double mouseY = event.getY();
        Point2D pts[] = timeline2dCanvas.getAreaHighlightStartEndPoints();
        double areaheight = pts[1].getY() - pts[0].getY();                     // get current height in pixels
        double relativePos = mouseY / mainChart2dCanvas.getDataAreaHeight();    // position of mouse in chart (0.0 - 1.0)
        double nDelta = areaheight * 0.1 * (relativePos);
        double sDelta = areaheight * 0.1 - nDelta;

        double delta;
        if (useDeltaX) delta = event.getDeltaX();
        else delta = event.getDeltaY();
        // Raw axis values with no forced zero let the y zoom narrow the axis freely.
        mainChart2dCanvas.setAxisUseRawValues(true);
        mainChart2dCanvas.setForceMinZero(false);
        if (delta < 0) {
            // zoom in
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(0, -nDelta, Cursor.N_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(0, sDelta, Cursor.S_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        } else {
            // zoom out
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(0, nDelta, Cursor.N_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(0, -sDelta, Cursor.S_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        }
    }

    /**
     * The x version of the split: width 200 with the mouse at 50% moves each edge by 10 px.
     */
    private void scrollZoomInX(ScrollEvent event, boolean useDeltaX) {
        double mouseX = event.getX();
        Point2D pts[] = timeline2dCanvas.getAreaHighlightStartEndPoints();
        double areaWidth = pts[1].getX() - pts[0].getX();                     // get current width in pixels
        double relativePos = mouseX / mainChart2dCanvas.getDataAreaWidth();    // position of mouse in chart (0.0 - 1.0)
        double wDelta = areaWidth * 0.1 * (relativePos);
        double eDelta = areaWidth * 0.1 - wDelta;

        double delta;
        if (useDeltaX) delta = event.getDeltaX();
        else delta = event.getDeltaY();
        if (delta < 0) {
            // zoom in
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(-wDelta, 0, Cursor.W_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(eDelta, 0, Cursor.E_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        } else {
            // zoom out
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(wDelta, 0, Cursor.W_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(-eDelta, 0, Cursor.E_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        }
    }

    /**
     * A full-reset entry restores axes, zoom, start and the saved pause state and queues both undo
     * entries; any other entry only restores the record range and the matching highlight height.
     */
    private void resetZoomArea(ZoomUndoEntry zue) {
        if (zue.fullReset) {
            mainChart2dCanvas.releaseAxesScale();
            mainNavigation.setDragZoomActive(false);
            mainNavigation.setStartRecZoom(zue.startRec, zue.zoom);
            mainNavigation.setPaused(pausedSaveState);
            timeline2dCanvas.maximiseHighlightDataAreaYHeight();
            timelineZoomUndoEntry = new ZoomUndoEntry(zue);
            mainZoomUndoEntry = new ZoomUndoEntry(zue);
            timeline2dCanvas.bracketHighlightZone(zue.zoom, zue.startRec, zue.endRec);
        } else {
            mainNavigation.setStartEndRec(zue.startRec, zue.endRec);
            ChYAxis[] matchedSeriesAxes = findCommonAxis();
            // The y highlight can be sized only when both charts share an enabled series.
            if (matchedSeriesAxes[0] != null && matchedSeriesAxes[1] != null) {
                // map the main chart axis range onto the timeline axis to size the highlight
                double yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMax);
                double yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMin);
                timeline2dCanvas.adjustHighlightDataAreaYHeightByRatio(yRatioAtMin,yRatioAtMax);
            }
        }
    }

    /**
     * The y axes are locked to the rectangle's range, its x edges are turned into records and
     * pushed onto the undo list, and the highlight height is matched when both charts share an
     * axis.
     */
    private void zoomArea(Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint) {
        mainChart2dCanvas.lockAxesScaleFromChartPos(dragEndMainChartPoint.getY(), dragStartMainChartPoint.getY());
        long startRec = mainChart2dCanvas.xToRecNumber(dragStartMainChartPoint.getX());
        long endRec = mainChart2dCanvas.xToRecNumber(dragEndMainChartPoint.getX());
        zoomUndoList.addRecNumbers(startRec, endRec);
        // -1 means no shared axis was found, and the later zoom step then leaves the height alone.
        double yRatioAtMin = -1;
        double yRatioAtMax = -1;
        ChYAxis[] matchedSeriesAxes = findCommonAxis();
        if (matchedSeriesAxes[0] != null && matchedSeriesAxes[1]!=null) {
            // map the main chart axis range onto the timeline axis to size the highlight
            yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMax);
            yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMin);
        }
        zoomArea(startRec, endRec, yRatioAtMin, yRatioAtMax);
    }

    // zoom into selected area of main chart
    private void zoomArea(long startRec, long endRec, double yRatioAtMin, double yRatioAtMax) {
        // The pause state is saved only on the first zoom of a chain, so undoing restores the
        // state from before any zooming.
        if (!mainNavigation.isDragZoomActive()) {
            pausedSaveState = mainNavigation.isPaused();
        }
        mainNavigation.setDragZoomActive(true);
        mainNavigation.setPaused(true);
        mainNavigation.setStartEndRec(startRec, endRec);
        if (yRatioAtMin != -1 && yRatioAtMax != -1)
            timeline2dCanvas.adjustHighlightDataAreaYHeightByRatio(yRatioAtMin, yRatioAtMax);
    }

    /**
     * Pairs a main chart y axis with a timeline y axis that both hold an enabled series of the
     * same group and name. The last match found wins; with no match both entries stay null.
     */
    private ChYAxis[] findCommonAxis() {
        ChYAxis[] retVal = new ChYAxis[2];
        retVal[1] = null;  // timeline
        retVal[0] = null;  // mainchart
        // list all Y axis in main chart
        for (ChYAxis mainCAxis : mainChart2dCanvas.yAxisList.yAxisList) {
            // list all series in Y axis
            for (Chart2dSeries mainCSeries : mainCAxis.seriesList) {
                if (mainCSeries.getChanelInfoRecord().isEnabled()) {
                    // list all Y axis timeline chart
                    for (ChYAxis timelineCAxis : timeline2dCanvas.yAxisList.yAxisList) {
                        // list all series in Y axis (timeline chart)
                        for (Chart2dSeries timelineCSeries : timelineCAxis.seriesList) {
                            if (timelineCSeries.getChanelInfoRecord().isEnabled()) {
                                // check for same group and name
                                if (timelineCSeries.getChanelInfoRecord().group.equals(mainCSeries.getChanelInfoRecord().group)) {
                                    if (timelineCSeries.getChanelInfoRecord().name.equals(mainCSeries.getChanelInfoRecord().name)) {
                                        retVal[0] = mainCAxis;      // found match in main chart
                                        retVal[1] = timelineCAxis;  // found match in timeline chart
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }
	
	/*
	 * Handle timeline canvas mouse and areaselect handling
	 */
	private void initTimelineHandlers() {

		// After a timeline resize, a window update command is queued for the timeline on a later
		// FX pass.
		timeline2dCanvas.hasResizedProperty.addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {				
				if (newValue) {
					Platform.runLater(new Runnable() { 
						public void run() { 
							timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationWindowUpdate);
						}});
				}
			}			
		});
		
		/*
		 * When the mouse is over the timeline, detect resizing and send the cursor to resizing
		 */
		timeline2dCanvas.setDataCanvasOnMouseOver(new EventHandler<MouseEvent>() {
			// Inside the highlight the scene cursor reflects the region under the mouse; elsewhere
			// it is the default.
			public void handle(MouseEvent t) {
				if (timeline2dCanvas.isPointInHighlightDataArea(t.getX(), t.getY())) {
					Cursor curr = timeline2dCanvas.setCursorForRegion(t);
					Globals.primaryStage.getScene().setCursor(curr);					
				} else {
					Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
				}
			}});
		
		/*
		 * When the mouse is exits canvas, return cursor to default
		 */
		timeline2dCanvas.setDataCanvasOnMouseExited(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent t) {			
				Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
			}});
       
		/*
		 * Handle mouse (single/double click) and any mouse popup menu activation.
		 * Double click will pan to that location in the signal maintaining the range.
		 */
		timeline2dCanvas.setDataCanvasMouseHandler(new EventHandler<MouseEvent>() {			
			// Same menu handling as the main chart, except the menu opens at the event's screen
			// position.
			public void handle(MouseEvent t) {
				// Close any context menu that is still open
				if (timelineContextMenu.isShowing()) {
					timelineContextMenu.hide();
				}
				if (t.isPopupTrigger() || t.getButton().equals(MouseButton.SECONDARY)) {
					// Get the core GUI container for the FXChart2d object.
					EventCanvas ec = timeline2dCanvas.getMouseEventArea();			    	
					// Show the context menu
					timelineContextMenu.show(ec, t.getScreenX(), t.getScreenY());
				}
				// Handle the mouse position complexity
				if (t.getButton().equals(MouseButton.PRIMARY)) {
					// THe mouse is down and I need to know if it's a single click, for panning,
					//  or a double click, a activation of a highlight area range
					if (t.getClickCount() == 2) {
		            	// A double click pauses the main chart, centres it on the record and sets
		            	// a highlight one tenth of the width starting half that width left of the
		            	// click, never below 0. At 800 px a click at 30 gives a width of 80
		            	// starting at 0.
		            	double x = t.getX();
		            	// Set X pos and move pan cursor to there
		              	double clickRecNo = timeline2dCanvas.xToRecNumber(x);
		              	mainChart2dCanvas.releaseAxesScale();
		              	// Set pause then set the x pos after stream resumed
		              	mainNavigation.setPaused(true);
		              	mainNavigation.setChartCentreRecNo((long)clickRecNo);
		              	timeline2dCanvas.maximiseHighlightDataAreaYHeight();
		              	double divFactor = 10;
		              	double tenPC = timeline2dCanvas.getDataAreaWidth() / divFactor;
		              	double newX = Math.max(x - (tenPC / 2), 0);
		              	timeline2dCanvas.adjustHighlightDataAreaXWidth(newX, tenPC);
		              	long[] recNoRange = timeline2dCanvas.getAreaHighlightRecordRange();
		              	// I want to jump into an area, if already panning
						mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
					} else {
						// This is a single click, pass to the chart 2d object
						mainChart2dCanvas.handledByEventCanvas(t);			
					} 
				}
			}});		    	
		
		/*
		 * Handle resize or move drag for the range see
		 */
		timeline2dCanvas.setDataAreaOnMouseDragged(new EventHandler<MouseEvent>() {			
			// The drag action follows the press: move or edge-resize an existing highlight, draw a
			// new selection, or drag a quadrant control.
			public void handle(MouseEvent t) {
				if (dragTimelineHighlight != null) {
					if ((timeline2dCanvas.getHighlightDataAreaCursor().equals(Cursor.E_RESIZE)) ||
						(timeline2dCanvas.getHighlightDataAreaCursor().equals(Cursor.W_RESIZE)))
					{
						timeline2dCanvas.actionHighlightDataArea(
								t.getX() - dragTimelineHighlight.getX(), 
								t.getY() - dragTimelineHighlight.getY(), 
								timeline2dCanvas.getHighlightDataAreaCursor());					
					} else if ((timeline2dCanvas.getHighlightDataAreaCursor().equals(Cursor.N_RESIZE)) ||
							   (timeline2dCanvas.getHighlightDataAreaCursor().equals(Cursor.S_RESIZE))) {
						timeline2dCanvas.actionHighlightDataArea(
								t.getX() - dragTimelineHighlight.getX(), 
								t.getY() - dragTimelineHighlight.getY(), 
								timeline2dCanvas.getHighlightDataAreaCursor());					
					} else {
						// Vertical movement is applied only while Ctrl is held; otherwise the
						// highlight moves only horizontally.
						double xDelta = t.getX() - dragTimelineHighlight.getX();
						double yDelta;
						// Vertical movement only while control is held
						if (t.isControlDown()) {
							yDelta = t.getY() - dragTimelineHighlight.getY();
						} else {
							yDelta = 0;
						}
							
						timeline2dCanvas.moveHighlightDataArea(
								xDelta, 
								yDelta);
					}
					// The anchor moves with every event so that each step applies only the
					// incremental delta.
					dragTimelineHighlight = new Point2D(t.getX(), t.getY());					
				} else if (dragStartTimelinePoint != null) {
					// A drag that started outside the highlight draws a new region.
					timeline2dCanvas.setHighlightDataAreaDragging(true);
					dragEndTimelinePoint = new Point2D(t.getX(), t.getY());
					timeline2dCanvas.highlightDataAreaRegionDraw(dragStartTimelinePoint, dragEndTimelinePoint, true);
				} else if (timelineHighlightControl != null) {
					timeline2dCanvas.actionHighlightDataArea(
							t.getX() - timelineHighlightControl.point.getX(), 
							t.getY() - timelineHighlightControl.point.getY(), 
							timeline2dCanvas.getHighlightDataAreaCursor());					
					timelineHighlightControl.point = new Point2D(t.getX(), t.getY());
				}					
			}});
		
		timeline2dCanvas.setDataAreaOnMouseReleased(new EventHandler<MouseEvent>() {			
			// Release ends every drag mode.
			public void handle(MouseEvent t) {
				dragStartTimelinePoint = null;
				dragTimelineHighlight = null;
				timelineHighlightControl = null;
				timeline2dCanvas.setHighlightDataAreaDragging(false);
			}});
		
		/*
		 * Handle mouse down for either resize or area see. If within the see range then 
		 * resize will occur assuming within the resize area at the edge. If not then the range see will occur.
		 */
		timeline2dCanvas.setDataAreaOnMousePressed(new EventHandler<MouseEvent>() {			
			// A press inside the highlight starts either a quadrant edge control (qI to qIV) or a
			// move; a press outside starts a new region.
			public void handle(MouseEvent t) {
				if (timeline2dCanvas.isPointInHighlightDataArea(t.getX(), t.getY())) {
					timeline2dCanvas.setHighlightDataAreaDragging(true);
					// Make sure we aren't in on of the edge areas
					Quadrents quad = timeline2dCanvas.isPointInHighlightDataActiveArea(t.getX(), t.getY());
					switch (quad) {
					case qI: 
					case qII:
					case qIII:
					case qIV:
						// In highlight area but outside of active then handle the edge
						timelineHighlightControl = new HighlightControl(new Point2D(t.getX(), t.getY()), quad);
						break;
					default:
						// Inside the active area, move the highlight
						dragTimelineHighlight = new Point2D(t.getX(), t.getY());
						break;
					}			
				} else {
					double dragStartTimelineX = t.getX();
					dragStartTimelineY = t.getY();					
					dragStartTimelinePoint = new Point2D(t.getX(), t.getY());
				}
			}});			
    	
    	/*
    	 * Cursor drag position changes are ignored
    	 */
    	timeline2dCanvas.setXCursorOnDragPositionChange(new ChangeListener<Number>() {
			// Cursor drag changes are accepted but have no effect.
			@Override
			public void changed(ObservableValue<? extends Number> arg0,	Number oldValue, Number newValue) {
			}});
    	
    	/*
    	 * Handle the event of scrolling inside the data area
    	 */
    	timeline2dCanvas.setDataAreaOnScroll(new EventHandler<ScrollEvent>(){
			@Override
			public void handle(ScrollEvent event) {
				// Scrolling the timeline only pans its scroll bar while it is paused.
				if (!(timelineNavigation.isPaused())) return;
				double deltaY = event.getDeltaY();
				if (deltaY < 0) {
					timelineNavigation.doScrollBarPanLeft();
				} else {
					timelineNavigation.doScrollBarPanRight();
				}
			}});
    	
    	/*
    	 * Update the main chart when the timeline pan window is moved. Note its only
    	 * done when the drag is occurring.
    	 */
    	timeline2dCanvas.addAreaHighlightXPos(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0,	Number arg1, Number arg2) {
				// Forwarded only during a user drag, so programmatic moves of the highlight do not
				// feed back into the main navigation.
				if (timeline2dCanvas.isHighlightDataAreaVisible() && 
					timeline2dCanvas.isHighlightDataAreaDragging()) {
					long recNoRange[] = timeline2dCanvas.getAreaHighlightRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
				}
			}});
    	
    	timeline2dCanvas.addAreaHighlightYPos(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0,	Number arg1, Number arg2) {
				// The highlight's vertical position sets the main chart's y scale.
				if (timeline2dCanvas.isHighlightDataAreaVisible() &&
					timeline2dCanvas.isHighlightDataAreaDragging()) {
					ArrayList<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.getAreaHighlightYScaleData();
					mainChart2dCanvas.setYScaleMinMax(scaleData);
				}
			}});

		timeline2dCanvas.addAreaHighlightWidth(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
		    	// A width change during a drag changes the main chart's record range.
		    	if (timeline2dCanvas.isHighlightDataAreaVisible() &&
		    			timeline2dCanvas.isHighlightDataAreaDragging()) {
		    		long recNoRange[] = timeline2dCanvas.getAreaHighlightRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
		    	}
			}});

		timeline2dCanvas.addAreaHighlightHeight(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
				// A height change during a drag changes the main chart's y scale.
				if (timeline2dCanvas.isHighlightDataAreaVisible() && 
					timeline2dCanvas.isHighlightDataAreaDragging()) {
					ArrayList<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.getAreaHighlightYScaleData();
					mainChart2dCanvas.setYScaleMinMax(scaleData);
				}
			}});

	}

	/*
	 * Initialise the context menus for main and timeline canvas
	 */
	private void initCanvasContextMenus() {
		// Main chart menu first, then the timeline menu.
		initMainChart2dCanvasContextMenus();
		initTimelineCanvasContextMenus();
	}
	
	/*
	 * Initialise the context menus for main chart canvas
	 */
	private void initMainChart2dCanvasContextMenus() {
		
		/*
		 *  Add Annotation menu operation
		 * 
		 *  Add Comment menu operation
		 */
		MenuItem newItem = new MenuItem("Add Annotaton...");				
		// Uses the record stored at right-click, switches annotation mode on and creates the
		// annotation there.
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				double x = mainChart2dCanvas.popupX;	
				long recNo = mainChart2dCanvas.popupRecNo;
				// Set the toggle button for annotation to on
				tbtnAnnotate.selectedProperty().set(true);
				// Create the annotation
				mainChart2dCanvas.createAnnotationAtRecord(recNo);
			}
		});
		mainChart2dContextMenu.getItems().addAll(newItem);
		
		newItem =  new MenuItem("Add Comment...");
		// Same as above but creates a comment.
		newItem.setOnAction(new EventHandler<ActionEvent>() {

			public void handle(ActionEvent event) {
				double x = mainChart2dCanvas.popupX;	
				long recNo = mainChart2dCanvas.popupRecNo;
				// Set the toggle button for annotation to on
				tbtnAnnotate.selectedProperty().set(true);
				// Create the comment
				mainChart2dCanvas.createCommentAtRecord(recNo);
			}
		});
		mainChart2dContextMenu.getItems().addAll(newItem);
	
		/*
		 * Set up the context menu onto the data canvas
		 */
		mainChart2dCanvas.setDataCanvasContextMenu(mainChart2dContextMenu);
	
	}
	
	/*
	 * Perform any activity before saving
	 */
	private void preSaveTidyUp() {
		saveAnnotations();
	}
	/*
	 * Initialise context menus for the timeline canvas
	 */
	private void initTimelineCanvasContextMenus() {
		
		MenuItem miSaveRegion =  new MenuItem("Save Region As...");		
		// Annotations are saved first so that the region copy includes them, then the enclosed
		// record range is saved.
		miSaveRegion.setOnAction(new EventHandler<ActionEvent>() {

			public void handle(ActionEvent event) {
				// Tidy up files for save
				preSaveTidyUp();
				long[] range = timeline2dCanvas.getEnclosedRecordRange();
				saveRange(timeline2dCanvas.mainView, range);
			}
		});
		timelineContextMenu.getItems().addAll(miSaveRegion);
		
		/*
		 * Set up the context menu onto the data canvas
		 */
		timeline2dCanvas.setDataCanvasContextMenu(timelineContextMenu);
		
		/*
		 * Turn off saving when in Stream Mode.
		 */
		isStreamRunning.addListener(new ChangeListener<Boolean>() {						
			
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean arg2) {
				// The region save item is disabled for as long as a stream runs.
				miSaveRegion.setDisable(arg2);
			}
		});
	}
	
	/*
	 * Save all of the data
	 */
	@Override
	public void saveAllData() {		
		// Saves annotations and then the full record range of the timeline view.
		preSaveTidyUp();		

		long range[] = timeline2dCanvas.getFullRecordRange();
		saveRange(timeline2dCanvas.mainView, range);
	}

	private void showSaveStatus() {
		// Not modal; the save callbacks close it and null the field.
		showSaveStatusDialog = new SaveAsProgressDialog(Globals.primaryStage);
		showSaveStatusDialog.show();
	}

	private void saveRange(StreamSourceView sourceView, long[] range) {
		// Asks for a name and saves into a new folder named after it. A name without the extension
		// gets it added, and the folder takes the name with the extension removed, for example
		// run1 from run1 plus the extension.
		FileChooser fileChooser = new FileChooser();
		// Set extension filter
    	FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(AppProperties.filesSetIDNameString, "*." + AppProperties.filesSetIDExtension);
    	fileChooser.getExtensionFilters().add(extFilter);
    	File selectedFileNanme = fileChooser.showSaveDialog(Globals.primaryStage);
    	
    	if (selectedFileNanme != null) {
    		// So save data set
    		String dstRecordingName = selectedFileNanme.getName();
    		// Some choosers do not add the extension, so it is added when missing
    		if (!dstRecordingName.endsWith("." + AppProperties.filesSetIDExtension))
    			dstRecordingName += "." + AppProperties.filesSetIDExtension;
    		// The target directory is the chosen name without its extension
    		File targetDir = new File(selectedFileNanme.getParent()  + AppProperties.fileSeparator +
    								  dstRecordingName.substring(0, dstRecordingName.length() - AppProperties.filesSetIDExtension.length() - 1));
    		// An existing folder is refused, so an earlier archive is never written into.
    		if (!targetDir.exists()) {
    			// Does not exist. Create it
    			if (targetDir.mkdirs()) {
    				saveDataStruct = new SaveDataStruct(range[0], range[1], targetDir, dstRecordingName, annotations);
        			// Each file name change is shown in the dialog on the FX thread; the notifying
        			// thread then pauses 200 ms.
        			saveDataStruct.currentDestFileName.addListener(new ChangeListener<String>() {
        				@Override
        				public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
        					// Show the latest file name in the progress dialog
        					Platform.runLater(new Runnable() { public void run() { 
        						if (showSaveStatusDialog != null) {
        							showSaveStatusDialog.updateLastFileName(newValue);
        						}
        					}});
        					try {
    							Thread.sleep(100 * 2);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
        				}
        			});
    				// Completion closes the dialog and stops the progress timer on the FX thread.
    				saveDataStruct.complete.addListener(new ChangeListener<Boolean> () {
    					@Override
    					public void changed(final ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean newValue) {
    						if (newValue == true) {
    							// I have completed the saving so tidy up
    							Platform.runLater(new Runnable() { public void run() { 
    	    								showSaveStatusDialog.close();
    	    								showSaveStatusDialog = null;
    	    								saveAsAnimationTimer.stop();
    	    								saveAsAnimationTimer = null;
    	    						}});
    						}
    					}
    				});  				

    				// Copies the struct's percentage and file counters into the dialog every frame
    				// until the save completes.
    				saveAsAnimationTimer = new AnimationTimer() {										
    					@Override
    					public void handle(long now) {
    						// Refresh the progress dialog
    						showSaveStatusDialog.setCurrentFilePercentage(saveDataStruct.fileCopyPercent.get());
    						showSaveStatusDialog.setFileProgress(saveDataStruct.fileCount.get(), saveDataStruct.numberOfFiles.get());
    					}
    				};    				
    				// The dialog exists before saveRangeAs starts, so progress callbacks can find
    				// it.
    				showSaveStatus();  				
    				sourceView.saveRangeAs(saveDataStruct);      				
    				saveAsAnimationTimer.start();
    				
    			} else {
    				// Warn the user
    				Alert alert = new Alert(Alert.AlertType.ERROR);
    				alert.setTitle("Save Error");
    				alert.setHeaderText("");
    				alert.setContentText("Unable to Create Save Directory");

    				alert.showAndWait();
    			}
    		} else {
    			// Warn the user
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Save Error");
				alert.setHeaderText("");
				alert.setContentText("Archive by That Name Already Exists");
    				
				alert.showAndWait();
			}
    	}	
	}

	private void initRecordingTab(){
		//timeline that refreshes the free space label every two seconds
		Timeline diskSpacePoll = new Timeline();
		// Repeats indefinitely every 2000 ms.
		diskSpacePoll.setCycleCount(Timeline.INDEFINITE);
		diskSpacePoll.setAutoReverse(false);
		KeyFrame k = new KeyFrame(Duration.millis(2000),
				new EventHandler<ActionEvent>() {
					public void handle(ActionEvent event)  {
						displayFreeDiskSpace();
					}
				});

		diskSpacePoll.getKeyFrames().add(k);
		diskSpacePoll.play();
	}

	/**
	 * Low space means below the configured minimum, and a warning appears below 1.1 times that
	 * minimum. With a 10 GB minimum, 10.5 GB shows the low-space warning, while 9 GB shows the
	 * limit message and stops a running stream.
	 */
	private void displayFreeDiskSpace(){
		File f = new File(AppProperties.getInstance().getArchiveRoot());
		if (f.exists()){
			long freeBytes = f.getUsableSpace();
			DataSize freeSpace = new DataSize(freeBytes);
			DataSize totalDiskSize = new DataSize(f.getTotalSpace());
			boolean lowSpace = freeBytes < AppProperties.getInstance().getMinimumFreeSpace();

			String str = "Available Disk Space: " + freeSpace.valueStr + freeSpace.units + " of " + totalDiskSize.valueStr + totalDiskSize.units;
			if (lowSpace)
				str += " [Warning: Disk Space Limit Reached]";
			else if (freeBytes < AppProperties.getInstance().getMinimumFreeSpace() * 1.1)
				str += " [Warning: Low Disk Space]";
			lbFreeSpace1.setText(str);
			
			//add a safety stop here so we don't fill up the hard disk when recording
			if (lowSpace){
				if (isStreamRunning.get()){
					stopStream();
				}
			}
		}
		else
			lbFreeSpace1.setText("Directory [" + AppProperties.getInstance().getArchiveRoot() + "] is Not Accessable.");
	}

	//rebuild the statistics view from the nodes of the statistics window
	private void initStatisticsWindowView(StatsWindowController controller){
		// Any previous view is cleared before one is built from the six containers of the
		// controller.
		if (seriesStatisticsView != null){
			seriesStatisticsView.clear();
			seriesStatisticsView = null;
		}
		
		SeriesStatisticsViewNodes ssvn = new SeriesStatisticsViewNodes();
		ssvn.containerStatisticsTp12VVoltage = controller.getVolt12v();
		ssvn.containerStatisticsTp5VVoltage = controller.getVolt5v();
		ssvn.containerStatisticsTp12VCurrent = controller.getCurr12v();
		ssvn.containerStatisticsTp5VCurrent = controller.getCurr5v();
		ssvn.containerStatisticsTp12VPower = controller.getPow12v();
		ssvn.containerStatisticsTp5VPower = controller.getPow5v();

		seriesStatisticsView = new SeriesStatisticsView(ssvn);
	}

	private void shutdownStatisticsWindowView(){
		// Drops the reference only.
		seriesStatisticsView = null;
	}
	
	/**
	 * wire the pattern tab controls to the pattern editor
	 */
	private void initPatternTab(){
		// Gathers the shared pattern controls and the 12V and 5V table nodes into one structure
		// for PatternEdit.
		PatternTableNodes ptNodes = new PatternTableNodes();
		ptNodes.btnLoadPattern = patternLoadBtn;
		ptNodes.btnSavePattern = patternSaveBtn;
		ptNodes.chkshowRepeats = showRepeatsChkBox;
		ptNodes.cbRepeatMode = patternRepeatModeCB;
		ptNodes.spRepeatCount = patternRepeatCountSpin;
		ptNodes.cbTriggerMode = patternTriggerModeCB;
		ptNodes.cbTriggerType = patternTriggerTypeCB;
		ptNodes.btnRunPattern = patternRunPatternBtn;
		ptNodes.btnStopNow = patternStopNowBtn;
		ptNodes.btnStopAtCycleEnd = patternStopAtCycleEndBtn;

		ptNodes.v12Nodes.channelID = "12v";
		ptNodes.v12Nodes.btnAdd = pattern12VAddBtn;
		ptNodes.v12Nodes.btnDelete = pattern12VDeleteBtn;
		ptNodes.v12Nodes.btnClear = pattern12VClearBtn;
		ptNodes.v12Nodes.tableView = pattern12VTable;
		PatternTableColumns v12Columns = new PatternTableColumns();
		v12Columns.idx = pattern12VTableColumnIdx;
		v12Columns.time = pattern12VTableColumnTime;
		v12Columns.timeUnits = pattern12VTableColumnTimeUnits;
		v12Columns.voltage = pattern12VTableColumnVoltage;
		v12Columns.interpolate = pattern12VTableColumnInterpolate;
		ptNodes.v12Nodes.tableColumns = v12Columns;

		ptNodes.v5Nodes.channelID = "5v";
		ptNodes.v5Nodes.btnAdd = pattern5VAddBtn;
		ptNodes.v5Nodes.btnDelete = pattern5VDeleteBtn;
		ptNodes.v5Nodes.btnClear = pattern5VClearBtn;
		ptNodes.v5Nodes.tableView = pattern5VTable;
		PatternTableColumns v5Columns = new PatternTableColumns();
		v5Columns.idx = pattern5VTableColumnIdx;
		v5Columns.time = pattern5VTableColumnTime;
		v5Columns.timeUnits = pattern5VTableColumnTimeUnits;
		v5Columns.voltage = pattern5VTableColumnVoltage;
		v5Columns.interpolate = pattern5VTableColumnInterpolate;
		ptNodes.v5Nodes.tableColumns = v5Columns;

		// The source here is still the null set in initialize; linkSource passes the live source
		// to patternEdit later.
		patternEdit = new PatternEdit(innerChartWinChartPane, ptNodes, getStreamSource());

		//pass opacity slider reference as a member variable
		patternEdit.setOpacitySlider(patternOpacitySlider);
		// The pattern overlay is drawn above the main chart in the same pane.
		innerChartWinChartPane.getChildren().add(patternEdit.getPatternDisplay());
	}


	private void setUnitStreamDefaults(){
		// Manual triggering is fixed, and averaging index 10 selects "4mS", which matches
		// averaging "1k".
		cbTriggerSelector.setValue("MANUAL");
		cbTriggerSelector.setDisable(true);
		cbAverageSelector.setValue(cbAverageSelector.getItems().get(10));
	}

	private void initColorMapTreeview(){
	}


	private void takeSnapshot(Node snapNode, String fullArchivePath, boolean userFileName){
		// PNG is written directly. Other formats are first drawn into an RGB image with no alpha
		// channel, since some ImageIO writers, such as JPEG, do not accept alpha. Cancelling the
		// dialog gives a null file, and nothing is written.
		WritableImage image = snapNode.snapshot(new SnapshotParameters(), null);	

		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();
		File file = null;
		if (userFileName){
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Snapshot as...");
			fileChooser.setInitialDirectory(new File(fullArchivePath));
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("Image Files", "*." + imageFormatStr.toLowerCase()));

			file = fileChooser.showSaveDialog(null);
		}
		else{
			// Without a dialog the file is chart.<format> in the archive folder.
			file = new File(fullArchivePath + AppProperties.fileSeparator + "chart." + imageFormatStr);
		}
		if (file != null){
			try {
				if (imageFormatStr.toLowerCase().equals("png")){
					ImageIO.write(SwingFXUtils.fromFXImage(image, null), imageFormatStr, file);
				}
				else{
					BufferedImage imageRGB = new BufferedImage((int)image.getWidth(), (int)image.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D graphics = imageRGB.createGraphics();
					graphics.drawImage(SwingFXUtils.fromFXImage(image, null), 0, 0, null);
					ImageIO.write(imageRGB, imageFormatStr, file);
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * add control listeners here
	 */
	private void initControls(){
		// Wires the toolbar buttons, creates both navigation objects, and sets up the stream start
		// and stop command with its status field.
		btnSnapshot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// This only raises the flags. No image is captured in this handler; the forced
				// update brings the new data that the snapshot waits for.
				wantSnapshot  = true;
				forcedMainChartUpdate = true;
			}
		});
		btnSnapshot.setTooltip(new Tooltip("Save Snapshot"));

		// Both navigations start with panning disabled; the pause listeners pass both states on
		// together.
		mainNavigation = new ChartNavigationControls();
		timelineNavigation = new ChartNavigationControls();
		mainNavigation.setPanDisabled(true);
		mainNavigation.pausedProperty.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				//pass the main pause state on together with the timeline pause state
				setPlayPasueState(newValue, timelineNavigation.isPaused());
			}
		});

		timelineNavigation.setPanDisabled(true);
		// The timeline starts at four times the main zoom.
		timelineNavigation.setZoomLevel(mainNavigation.getZoomLevel() * 4);
		timelineNavigation.pausedProperty.addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				//pass the timeline pause state on together with the main pause state
				setPlayPasueState(mainNavigation.isPaused(), newValue);
			}
		});

		//force reset of zooms / scales when new zoom btn is pressed
		timelineNavigation.setNewZoomModeOnActionCallback(new Callback<Void, Void>(){
			// The new-zoom button unpauses both charts, unwinds any drag zoom chain to its first
			// full-reset entry, releases the axes, switches the main chart to live when the new
			// mode is live, and asks the timeline to update its window.
			@Override
			public Void call(Void arg0) {
				//reset timeline view back to defaults and unpause
				timelineNavigation.setZoomLevel(-1);
				timelineNavigation.setPaused(false);
				//reset main window zooming, we may have a list to unwind
				if (zoomUndoList.size() > 0){
					//unwind to the first zoom entry, restore it and clear
					while(zoomUndoList.size() > 1)
						zoomUndoList.take();
					resetZoomArea(zoomUndoList.take());
					zoomUndoList.clear();
				}
				mainNavigation.setPaused(false);
				mainNavigation.forceLatestData();
				timeline2dCanvas.maximiseHighlightDataAreaYHeight();
				mainChart2dCanvas.releaseAxesScale();
				mainChart2dCanvas.setAxisUseRawValues(false);

				//switch the main window to live mode when the new zoom mode is live
				if (timelineNavigation.isNewZoomModeLive())
					mainDataCommandsList.addCommand(EnumNavigationCommands.ForceDataWindowLiveMode);

				//ask the timeline to update its navigation window
				timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationWindowUpdate);
				return null;
			}

		});

		// A scroll bar move scrolls the timeline data and suspends the main chart's next highlight
		// update so the two do not fight.
		timelineNavigation.setScrollBarOnChangeCallback(new Callback<Void, Void>(){
			@Override
			public Void call(Void param) {
	
				//a scroll bar has been moved: scroll the timeline data
				timelineDataCommandsList.addCommand(EnumNavigationCommands.NavigationDataScroll);
				//and suspend navigation window updates from the main window
				mainDataCommandsList.addCommand(EnumNavigationCommands.SuspendNavigationWindowUpdate);

				return null;
			}
			
		});

		// Annotation mode is switched on both charts together.
		tbtnAnnotate.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0,
					Boolean arg1, Boolean arg2) {
				mainChart2dCanvas.enableAnnotations(arg2);
				timeline2dCanvas.enableAnnotations(arg2);
			} 

		} );
		tbtnAnnotate.setTooltip(new Tooltip("Toggle Annotation Mode"));

		// Index 0 holds axis maxima on both charts, and index 1 lets them follow the data.
		cbAxesMode.getItems().add("Max");
		cbAxesMode.getItems().add("Auto");
		cbAxesMode.getSelectionModel().select(0);
		cbAxesMode.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>(){

			@Override
			public void changed(ObservableValue<? extends Number> arg0,
					Number arg1, Number arg2) {
				switch (arg2.intValue()){
				case 0: //max
					mainChart2dCanvas.yAxisList.setMaxHold(true);
					timeline2dCanvas.yAxisList.setMaxHold(true);
					break;
				case 1: //auto
					mainChart2dCanvas.yAxisList.setMaxHold(false);
					timeline2dCanvas.yAxisList.setMaxHold(false);
					break;
				}

			}

		});

		//set button state manager
		btnStreamStartStop.setTooltip(new Tooltip(""));
		// The command GUI's start/stop control takes over this button; state 0 is stopped and
		// state 1 is running.
		chartWindowCmdGUI.getBtnStartStop().setButtonAndProperties(btnStreamStartStop);
		
		//set stop btn image
		ImageView stopImage = new ImageView(new Image(getClass().getResourceAsStream("icons/ic_stop_black_18dp.png")));
		stopImage.setPreserveRatio(true);
		stopImage.setFitHeight(20);
		stopImage.setId("StopStream");
		chartWindowCmdGUI.getBtnStartStop().setImageForState(1, stopImage);
				
		chartWindowCmdGUI.getBtnStartStop().setState(0);
		
		// Ignored while disabled. In state 0 it unpauses, applies a given path and name, clears
		// the channel list so the new header can replace it, marks a user recording and starts;
		// otherwise it stops.
		chartWindowCmdGUI.getBtnStartStop().setCmdOnAction(new cmdGUICommand(){
			@Override
			public int execute(){
				//start recording when the button is stopped, otherwise stop it
				if (chartWindowCmdGUI.getBtnStartStop().isDisable()) return 0;
				if (chartWindowCmdGUI.getBtnStartStop().getState() == 0){
					setIsPaused(false);
					//use the recording path and name when both are given
					if (!(chartWindowCmdGUI.getRecordingPath().isEmpty() || chartWindowCmdGUI.getRecordingName().isEmpty())){
						AppProperties.getInstance().setArchiveRoot(chartWindowCmdGUI.getRecordingPath());
						recordingName = chartWindowCmdGUI.getRecordingName();
					}
					deviceChannelsRef.clear();
					userRecording = true;
					startStream();
				}
				else{
					stopStream();
					userRecording = false;
				}

				return 0;
			}
		});

		// Status captions for states 0 to 3: stopped, starting, recording and stopping.
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(0, "Stopped");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(0, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(1, "Starting");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(1, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(2, "Recording");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(2, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(3, "Stopping");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(3, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
		chartWindowCmdGUI.getTfStreamingStatus().setTextField(tfStreamingStatus);
		tfStreamingStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		tfStreamingStatus.setText("Stopped");	
		
		//Use property change listeners to ensure the textfield and button control are always synchronised when one changes
		chartWindowCmdGUI.getBtnStartStop().getStateProperty().addListener(new ChangeListener<Number>(){
			@Override
			public void changed(ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue) {
				if (newValue.intValue() == 0)
					chartWindowCmdGUI.getTfStreamingStatus().setState(0);
				else{
					//btn wants to start stream; show starting unless already recording
					if (chartWindowCmdGUI.getTfStreamingStatus().getState() != 2)
						chartWindowCmdGUI.getTfStreamingStatus().setState(1);
				}
			}
		});
		
		setStartStopToStoppedState();
		
		// A click runs the same command as an external command would.
		chartWindowCmdGUI.getBtnStartStop().setGUIOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				chartWindowCmdGUI.getBtnStartStop().fireCmdAction();
			}
		});

		// Save As saves the whole dataset.
		btnSaveAs.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				saveAllData();
			}
		});
		btnSaveAs.setTooltip(new Tooltip("Save As..."));
	}

    // ===============================================================
    /**
     * output state
     */
    // ===============================================================

    enum OutputState{outputOff, outputOn, outputDisabled};
    
    /**
     * State changes might be triggered form a streamer command response, or
     * a user command
     * @param enabled
     */
    private void outputStateChanged(OutputState enabled) {
    	
	    // The tooltip text is also the state that onOutputOnOffAction reads back, so the texts
	    // here must match what it tests for.
	    if (enabled == OutputState.outputOn) {  
	        btnOutputOnOff.getTooltip().setText("Set Outputs Off");
	    	
	    	tfOutputStatus.setText("On");
	    	tfOutputStatus.setStyle("-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
	    }
	    else if (enabled == OutputState.outputOff) {
	        btnOutputOnOff.getTooltip().setText("Set Outputs On");
	    	
	    	tfOutputStatus.setText("Off");
	    	tfOutputStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
	    }
	    
	    else if (enabled == OutputState.outputDisabled) {
	        btnOutputOnOff.getTooltip().setText("Enable Outputs");
	    	
	    	tfOutputStatus.setText("Disabled");
	    	tfOutputStatus.setStyle("-fx-control-inner-background: #db3030; -fx-text-fill: white;");
	    }
    }
    
    //=============================================
    /**
     * ui state change
     */
    //=============================================

    private void setPlayPasueState(boolean mainPaused, boolean timelinePaused) {

    }

    /**
     * This makes the controls dependent upon the fact that the stream is not
     * running disabled
     * 
     * @param disabled
     */
    private void setNonStreamableControlsDisabled(boolean disabled) {
	// Trigger selection stays disabled in both cases.
	cbAverageSelector.setDisable(disabled);
	cbTriggerSelector.setDisable(true); // trigger selection is always disabled
	setRecordChannelsDisabled(disabled);
    }
    
    private void setRecordChannelsDisabled(boolean disabled) {
    }
    
    
   
    
    private void setIsPaused(boolean paused) {
    	// Pauses or resumes both charts together.
    	mainNavigation.setPaused(paused);
    	timelineNavigation.setPaused(paused);
    }
    
    // ===================================
    /**
     * Setup channel control observables
     */
    // ===================================

    private void initChannelEnableEvents() {

    }

    private void setRadioButton(RadioButton rb, boolean value) {
	// The button is enabled and its selection set only when it differs.
	rb.setDisable(false);
	if (value != rb.selectedProperty().get()) {
	    rb.selectedProperty().set(value);
	}
    }
    
    
    private void processDataCommand(NavigationCommandsList dataCommandsList) {
    	
		// Nothing to do for a null or empty list.
		if (dataCommandsList == null || dataCommandsList.isEmpty()) {
			return;
		}

		EnumNavigationCommands edc;
		for(Iterator<EnumNavigationCommands> it = dataCommandsList.getList().iterator(); it.hasNext();)
		{
			edc = it.next();
			switch (edc) {
                case SuspendNavigationWindowUpdate:
                    suspendUpdateTimelineHighlight = true;
                    break;
			    case NavigationWindowUpdate:
			        updateTimelineHighlight = true;
			        break;
				// The timeline highlight's range is sent to the main chart, and a suspend is
				// queued so that the resulting start change does not re-bracket the highlight.
				case NavigationDataScroll:
					long[] recNoRange = timeline2dCanvas.getAreaHighlightRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
					mainDataCommandsList.addCommand(EnumNavigationCommands.SuspendNavigationWindowUpdate);
					break;
			    // Start record -1 is the value this command gives the main chart for live mode.
			    case ForceDataWindowLiveMode:
			        mainNavigation.setChartStartRecNo(-1L);
			        break;
			    default:
			        break;
		    }
		}
    }

    /**
     * Blocks on mainChartDataQ. Empty buffers only change status: NoDataForRange frees the view,
     * DummyData marks it ready, and any other error ends the thread. A full buffer is mapped,
     * marked ready and flagged for the timer.
     */
    private void createMainChartDataReadTask() {

	mainChartDataReadTask = new Thread(new Runnable() {

	    @Override
	    public void run() {
		SourceDataBufferList dataBufferList;
		boolean terminateThread = false;

		while (!terminateThread) {
		    try {
			dataBufferList = mainChartDataQ.take();
			debugEnableCount = false;
			if (dataBufferList.bufferList.size() == 0) {
			    if (dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
				mainChart2dCanvas.mainView.status.setFree();
			    } else if (dataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
				mainChart2dCanvas.mainView.status.setReady();

			    } else {
				terminateThread = true; // any other empty buffer ends this reader
			    }
			    continue;
			}
			// Cleared before the new list is set.
			mainChart2dCanvas.mainView.setDataBufferList(null);
			mainChart2dCanvas.mainView.setDataBufferList(dataBufferList);
			mainChart2dCanvas.createMappedData();
			mainChart2dCanvas.mainView.status.setReady();

			haveNewMainChartData = true;


		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		}
	    }
	}, "CDataRead-" + Integer.toString(threadNumber++));

	mainChartDataReadTask.start();

    }

    /**
     * Same loop as the main reader, but it also records the dataset's final record number from
     * each full buffer.
     */
    private void createTimelineDataReadTask() {

	timelineDataReadTask = new Thread(new Runnable() {

	    @Override
	    public void run() {
		SourceDataBufferList dataBufferList;
		boolean terminateThread = false;

		while (!terminateThread) {
		    try {
			dataBufferList = timelineDataQ.take();
			debugEnableCount = false;
			if (dataBufferList.bufferList.size() == 0) {
			    if (dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
				timeline2dCanvas.mainView.status.setFree();
			    } else if (dataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
				timeline2dCanvas.mainView.status.setReady();
			    } else {
				terminateThread = true;
			    }
			    continue;
			}
			// Set on this reader thread, so listeners of this property run here.
			datasetEndRecNo.set(dataBufferList.datasetFinalRecNo);

			timeline2dCanvas.mainView.setDataBufferList(null);
			timeline2dCanvas.mainView.setDataBufferList(dataBufferList);
			timeline2dCanvas.createMappedData();
			timeline2dCanvas.mainView.status.setReady();
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		}
	    }
	}, "TDataRead-" + Integer.toString(threadNumber++));

	timelineDataReadTask.start();

    }

    /**
     * Loops every 15 ms until terminatePoll. A start request disables polling, clears stream data,
     * closes the views and initiates the stream; a stop request sends the stop command; otherwise
     * the device state machine runs.
     */
    private void createDataPoll() {
        dataPollThread = new Thread(new Runnable() {
            public void run() {
                
                pollRunning = true;
                
                while(!terminatePoll){
                    
                    try {
                        Thread.sleep(15);
                        
                        if( getStreamSource() == null)
                            continue;
                        
                        if(pollDoStartStream) {
                        	pollDoStartStream = false;
                        	isPollEnabled = false;
                            getStreamSource().clearStreamData();
                            closeViews();

                            // A user recording is kept, while any other start, such as auto-start,
                            // is a preview stream.
                            StreamRecordModes streamMode =  userRecording ? StreamRecordModes.PERSISTENTSTREAM : StreamRecordModes.PREVIEWSTREAM;

                            if(!getStreamSource().initiateStream(AppProperties.getInstance().getArchiveRoot(), recordingName, deviceChannelsRef, streamMode)) {
                                // A failed start re-enables the start button and Save As.
                                resetStreamUI();
                            }
                            
                        }
                        else if(pollDoStopStream) {
                            pollDoStopStream = false;
                            getStreamSource().cmdStopStream();
                        }
                        else if(isPollEnabled) {
                            pollDeviceStateMachine();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                pollRunning = false;
            }
           
        }, "ChartPoll-" + Integer.toString(threadNumber++));


        dataPollThread.start();
    }
    
    
    // ====================================================================
    /**
     * Saves and clears the annotations, then shuts down the views of the
     * stream source and clears both charts.
     */

    protected void closeViews() {
        // Annotations are saved and cleared first, because the views they are linked to are about
        // to go.
        saveAnnotations();  
        clearAnnotations();   // will have to be done whenever views are killed
    	
	    // Data refresh is blocked while views shut down; finally reopens it even if a shutdown
	    // throws.
	    closeViewsInProgress = true;


    	try {
    		boolean sourceWasActive = false;
    		if (mainChart2dCanvas.mainView != null) {
    			getStreamSource().shutdownView(mainChart2dCanvas.mainView);
    			mainChart2dCanvas.clear();
    			sourceWasActive = true;
    		}
    		
    		if (timeline2dCanvas.mainView != null) {
       			getStreamSource().shutdownView(timeline2dCanvas.mainView);
    			timeline2dCanvas.clear(); 
    			sourceWasActive = true;
    		}
    	}
    	finally {
    		closeViewsInProgress = false;
    	}
    }
    
    public void closeThreads() {
    // The poll loop sees the flag after at most one 15 ms sleep, and join waits for it to end.
    terminatePoll = true;
  
    if (displayUpdateTimer != null) {
        displayUpdateTimer.stop();
    }
    
    if(dataPollThread != null) {
	try {
	    dataPollThread.join();
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }
    }

    // =================================================================
    /**
     * Keeps track of recordings currently being used for streaming
     */
    // =================================================================

    
    // provide some context to other chart windows
    private void addToRunningList(String str) {
	// Locks the list while the path is added.
	synchronized (runningStreams) {
	    runningStreams.add(str);
	}

    }

    // provide some context to other chart windows
    private void removeFromRunningList(String str) {
	// Locks the list while the path is removed.
	synchronized(runningStreams) {
	    runningStreams.remove(str);
	}
    }

    // provide some context to other chart windows
    public static boolean isInRunningList(String str) {
	// Scans under the list's lock and stops at the first equal path.
	boolean retVal = false;
	synchronized(runningStreams) {
	    for (String s : runningStreams) {
		if (s.equals(str)) {
		    retVal = true;
		    break; // once we know, there is no reason to continue
		}
	    }
	    return retVal;
	}
    }

    private void attachStreamSourceEvents(StreamSource liveSource) {
        // The state text is copied for the timer to display.
        liveSource.getStreamStateStrProperty().addListener(new ChangeListener<String>(){
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                streamStateStr = newValue;
            }
        });
        
        liveSource.getStreamStateProperty().addListener(new ChangeListener<StreamStates>() {

            public void changed(ObservableValue<? extends StreamStates> observable, StreamStates oldValue,
                    StreamStates newValue) {

                // Fired on whichever thread changes the state; the UI parts go through runLater or
                // through the methods that use it.
                switch (newValue) {
                    // Waiting for the header: the controls change to running, and those that must
                    // not change during a stream are disabled.
                    case WAITHEADER:
                        setStreamControlsToRunningState();
                        setNonStreamableControlsDisabled(true);
                        break;
                    // Once the header is read, fresh views are made, the source's channels
                    // adopted, the statistics labels linked later on the FX thread, and the path
                    // marked as running.
                    case HEADERREAD:
                    	createViews();
		                deviceChannelsRef = getStreamSource().deviceChannels;
                        Platform.runLater( () -> { initChannelViews(deviceChannelsRef); } );
                        streamFilePath = liveSource.rwFileSource.fullArchivePath;
                        addToRunningList(streamFilePath);
                        headerIsValid = true;
                        break;
                    // Running: status 2, the running property, and a new annotation set for the
                    // live file.
                    case RUNNING:
                        chartWindowCmdGUI.getTfStreamingStatus().setState(2);
                        isStreamRunning.set(true);
                        Platform.runLater( () -> { createAnnotations(); } );
                        break;
                    // Stopped: the controls are restored, the path is released, annotations are
                    // saved and device polling resumes.
                    case STOPPED:
                        isStreamRunning.set(false);
                        chartWindowCmdGUI.getTfStreamingStatus().setState(0);
                        setStreamControlsToStoppedState();
                        setNonStreamableControlsDisabled(false);
                        removeFromRunningList(streamFilePath);
                        saveAnnotations();
                        isPollEnabled = true;
          
             
                        break;
                    default:
                        
                        break;
                }
               
            }
            
        });
        
    }


    private void createViews() {
        // Old views are shut down before both charts get new views starting at record 0.
        if(mainChart2dCanvas.mainView != null) {
            mainChart2dCanvas.mainView.shutdown();
        }

        if (timeline2dCanvas.mainView != null) {
    		timeline2dCanvas.mainView.shutdown();
        }

        // ============= Create new Views ===================
        mainChart2dCanvas.mainView = getStreamSource().createView(0);
        timeline2dCanvas.mainView = getStreamSource().createView(0);
    }


    protected void initChannelViews(DeviceChannels deviceChannelsRef) {

	// the statistics view may not be set up yet
	if(seriesStatisticsView == null) {
		// Without a statistics view there are no labels to link.
		return;
	}

	// This assumes that the deviceChannelsRef initialization check has been performed and its valid
	for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(deviceChannelsRef)) {
	    if (cir.group.toLowerCase().equals("voltage")) {
		initVoltageView(cir);
	    }
	    else if (cir.group.toLowerCase().equals("current")) {
		initCurrentView(cir);
	    }
	    else if(cir.group.toLowerCase().equals("power")) {
		initPowerView(cir);
	    }
	}
    }

    private void initVoltageView(ChannelInfoRecord ci) {
	// The 5v and 12v names select the matching statistics labels; other names are left unlinked.
	if(ci.name.toLowerCase().equals("5v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
	}

	else if(ci.name.toLowerCase().equals("12v")) {
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.voltage12V);
	}
    }

    private void initCurrentView(ChannelInfoRecord ci) {
	// Same matching for the current group.
	if (ci.name.toLowerCase().equals("5v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
	}
	else if (ci.name.toLowerCase().equals("12v")) {
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.current12V);
	}
    }

    private void initPowerView(ChannelInfoRecord ci){
	// Same matching for the power group.
	if(ci.name.toLowerCase().equals("5v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
	}
	else if (ci.name.toLowerCase().equals("12v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.power12V);
	}
    }
    
    /**
     * A device entry sets up a live source with events, controls, poll thread and pattern source,
     * and auto-starts when configured. A file entry opens the archive, its averaging, channels and
     * annotations. Both run later on the FX thread.
     */
    public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde) {

    	treeFileEntry = tfe;
    	treeDeviceEntry = tde;
    	
	if(treeDeviceEntry != null){
			Platform.runLater(new Runnable(){
		        public void run(){

		        isLiveConnection.set(true);
		        
		        // The live source starts as persistent; the poll thread picks the real mode when a
		        // stream starts.
		        StreamSource liveSource = new StreamSource(treeDeviceEntry.qisIO.connectionBlock, treeDeviceEntry.device, StreamRecordModes.PERSISTENTSTREAM);
		        setStreamSource(liveSource);
		        
		        // Listeners are attached before anything can change the stream state.
		        attachStreamSourceEvents(getStreamSource());  // we have to be sure this exists prior to using it
		        configureUI(treeDeviceEntry);
		        
			        createDataPoll();
			        
			        if (patternEdit != null) {
			        	patternEdit.setStreamSource(getStreamSource());
			        }
			        setUnitStreamDefaults();
			        if(autoStartStream) {
		        		startStream();
		        	}
		        }
	        });
		} 
	
	if(treeFileEntry != null){
		Platform.runLater(new Runnable() {
			public void run() {
				try{
        	    isLiveConnection.set(false);
        	    configureUI(treeFileEntry);
        	
        	    if(treeFileEntry.archiveListEntry  != null) {
        		    setStreamSource(new StreamSource(treeFileEntry.getDevice(), treeFileEntry.getFile()));
        		}
        	    else {
        		    setStreamSource(new StreamSource(treeFileEntry.getArchiveName()));
        	    }

        	    // The header's averaging is used as an index into the labels, so 6 shows "256uS".
        	    int index = getStreamSource().streamHeader.getAverage();
        	    cbAverageSelector.setValue(sampling.get(index));

        	    deviceChannelsRef = getStreamSource().deviceChannels;
        	    initChannelViews(deviceChannelsRef);
        	   
        	    loadAnnotations();
        	} 
        	catch(IOException e){
        	    // An IOException while opening reports the archive as invalid, naming the device
        	    // and file or the archive name.
        	    Alert alert = new Alert(Alert.AlertType.ERROR);
        	    alert.setTitle("Error!");
        	    alert.setHeaderText("Invalid or Corrupted Archive");
        	    
        	    if (treeFileEntry.archiveListEntry  != null) {
        	    	alert.setContentText("The Archive \"" + treeFileEntry.getDevice()  + " " + treeFileEntry.getFile() + "\" Appears Invalid.");
        	    }
        	    else {
        	    	alert.setContentText("The Archive \"" + treeFileEntry.getArchiveName() + "\" Appears Invalid.");
        	    }
        	 
        	    alert.showAndWait();
        	}
			}
	        });
	    }
    }
    
    
    private boolean deviceParamsValidForAutostart() {
        return false;
    }

	protected void startStream() {
		// Only when not running: the button is disabled until the stream's state resets it, the
		// stats grid is cleared, the poll thread is told to start, and the tree entry shows a busy
		// icon. treeDeviceEntry must be set, so this serves live sources only.
		if (isStreamRunning.get()==false) {

			chartWindowCmdGUI.getBtnStartStop().setDisable(true);

			clearStatsGridWindow();

			pollDoStartStream = true;
			treeDeviceEntry.setIcon(treeViewIcon());
			enableControl(btnSaveAs);

		}
	}

	private void terminateStream() {
		// Ends a running stream through the source and removes the tree icon.
		if (isStreamRunning.get()) {

			chartWindowCmdGUI.getBtnStartStop().setDisable(true);

			getStreamSource().terminateStream();
			treeDeviceEntry.setIcon(null);
		}
	}
	protected void stopStream() {
		// The button is disabled and the status set to stopping only when the device accepted the
		// stop.
		if (isStreamRunning.get()) {
			if (getStreamSource().cmdStopStream()) {
				chartWindowCmdGUI.getBtnStartStop().setDisable(true);
				chartWindowCmdGUI.getTfStreamingStatus().setState(3);
				streamStateStr = "Stop Requested";
				treeDeviceEntry.setIcon(null);
			}
		}
	}
	protected void resetStreamUI() {
		// Re-enables starting and saving.
		chartWindowCmdGUI.getBtnStartStop().setDisable(false);
		btnSaveAs.setDisable(false);
	}

	private Node treeViewIcon() {

		// A 20 px progress spinner with a "P" label over its top-left corner, used as the tree
		// entry icon while streaming.
		ProgressIndicator pi = new ProgressIndicator();
		pi.setLayoutX(0);
		pi.setLayoutY(0);
		pi.setMinHeight(5);
		pi.setMinWidth(5);
		pi.setPrefHeight(20);
		pi.setPrefWidth(20);
		pi.setStyle("-fx-progress-color: darkblue;");
		StackPane stack = new StackPane();
		stack.getChildren().add(pi);
		txtOverlay.setText("P");
		txtOverlay.setCenterShape(true);
		txtOverlay.setAlignment(Pos.CENTER);
		txtOverlay.setPadding(new Insets(1, 5, 5, 5));

		stack.getChildren().add(txtOverlay);
		StackPane.setAlignment(txtOverlay, Pos.TOP_LEFT);

		txtOverlay.toFront();
		return stack;
	}

	private void setStreamControlsToRunningState() {

		// Run later on the FX thread, since the caller may be a stream thread. Both charts go live
		// and unpaused with panning off, the main zoom is set to 1 and the timeline zoom to -1.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				setStartStopToRunningState();

				chartWindowCmdGUI.getBtnStartStop().setDisable(false);

				mainNavigation.setLiveSource(true);
				mainNavigation.setRunTimeControlsDisabled(false);
				mainNavigation.setPaused(false);
				mainNavigation.setPanDisabled(true);
				mainNavigation.setZoomLevel(1.0);

				timelineNavigation.setLiveSource(true);
				timelineNavigation.setRunTimeControlsDisabled(false);
				timelineNavigation.setPaused(false);
				timelineNavigation.setPanDisabled(true);
				timelineNavigation.setZoomLevel(-1.0);

				resetCursors();

				mainNavigation.setLiveSource(true);
				timelineNavigation.setLiveSource(true);

				btnSaveAs.setDisable(true);

				Globals.mnuStatsGridWin.disableProperty().set(false);


			}
		});

	}
	public void resetCursors() {
		// Both timeline cursors are reset to record 0 and position 0; the main cursors follow
		// their records through the binding made in initialize.
		timeline2dCanvas.xCursors.get(0).setCalculatedRecNumber(0);
		timeline2dCanvas.xCursors.get(1).setCalculatedRecNumber(0);
		timeline2dCanvas.xCursors.get(0).setPosition(0);
		timeline2dCanvas.xCursors.get(1).setPosition(0);
		mainChart2dCanvas.xCursors.get(0).setPosition(0);
		mainChart2dCanvas.xCursors.get(1).setPosition(0);
	}
	/**
	 * Runnable to set the chart for the stopped state.
	 */
	private void setStreamControlsToStoppedState() {

		// Both charts are paused for browsing with panning enabled and saving allowed. A stream
		// started externally is always kept. Otherwise the end action decides whether to prompt,
		// delete or preserve, and delete-on-close follows the resulting mode.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				chartWindowCmdGUI.getBtnStartStop().setDisable(false);
				setStartStopToStoppedState();

				mainNavigation.setLiveSource(false);
				mainNavigation.setRunTimeControlsDisabled(true);
				mainNavigation.setPaused(true);
				mainNavigation.setPanDisabled(false);

				timelineNavigation.setLiveSource(false);
				timelineNavigation.setRunTimeControlsDisabled(true);
				timelineNavigation.setPaused(true);
				timelineNavigation.setPanDisabled(false);
				btnSaveAs.setDisable(false);

				if (chartWindowCmdGUI.isExternalStreamStart()) {
					getStreamSource().setDeleteOnClose(false);
					chartWindowCmdGUI.setExternalStreamStart(false);
				} else {

				if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PROMPT) {

					StreamStopDialogData streamStopDialogData = new StreamStopDialogData();

					streamStopDialogData.streamState = getStreamSource().getStreamStateStrProperty();
					streamStopDialogData.recordingLocation = getStreamSource().rwFileSource.fullArchivePath;
					streamStopDialogData.deleteOnClose = true;


					new StreamStopDialog(Globals.primaryStage, streamStopDialogData);
					if (streamStopDialogData.deleteOnClose) {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
					}
					else {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
					}
				} else {
					if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.DELETE) {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
					}
					if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PRESERVE) {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
					}
				}
				// Only preview streams are deleted on close.
				getStreamSource().setDeleteOnClose(getStreamSource().getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM);
				}
			}
		});
	}
	private void setStartStopToStoppedState() {

		// State 0 and its tooltip.
		this.chartWindowCmdGUI.getBtnStartStop().setState(0);
		btnStreamStartStop.getTooltip().setText("Start Streaming");
	}

	private void setStartStopToRunningState() {

		// State 1 and its tooltip.
		this.chartWindowCmdGUI.getBtnStartStop().setState(1);
		btnStreamStartStop.getTooltip().setText("Stop Streaming");
	}



    ////////////////////////////////////////////////////////////////////////////////


	/**
	 * Configure the chart according to the type of source: live or file.
	 *
	 * @param treeDeviceEntry
	 *            the live device entry being charted.
	 */
	private void configureUI(TreeDeviceEntry treeDeviceEntry) {

		ToggleGroup tgAveraging = new ToggleGroup();


		isStreamRunning.addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			}
		});
		// A live source starts unpaused, with streaming controls shown, Save As shown but
		// disabled, and the live start zoom for the timeline.
		setIsPaused(false);
		enableControl(hboxStreamingControls);


		enableControl(btnSaveAs);
		btnSaveAs.setDisable(true);				//  until we start streaming
		hboxAveraging.setDisable(false);
		hboxTriggering.setDisable(false);

		mainNavigation.setLiveSource(true);
		mainNavigation.setRunTimeControlsDisabled(false);
		timelineNavigation.setLiveSource(true);
		timelineNavigation.setRunTimeControlsDisabled(false);
		timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineLiveStartZoom());
		// Spinners, power button and device read-back are set up only for live sources.
		configureOutputControls(true);

		Globals.mnuStatsGridWin.disableProperty().set(false);

	}

	/**
	 * Configure the chart according to the type of source: live or file.
	 *
	 * @param treeFileEntry
	 *            the file entry holding the data for the chart.
	 */
	private void configureUI(TreeFileEntry treeFileEntry) {


		// Archive viewing is paused with panning, the streaming, output, averaging and triggering
		// controls are hidden or disabled, and the timeline starts at the archive zoom.
		setIsPaused(true);
		disableControl(hboxStreamingControls);
		disableControl(btnSaveAs);
		hboxAveraging.setDisable(true);
		hboxTriggering.setDisable(true);

		mainNavigation.setRunTimeControlsDisabled(true);
		mainNavigation.setLiveSource(false);
		mainNavigation.setPanDisabled(false);
		timelineNavigation.setRunTimeControlsDisabled(true);
		timelineNavigation.setLiveSource(false);
		timelineNavigation.setPanDisabled(false);

		timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineArchiveStartZoom());

		// Disable controls as we are viewing archive data
		configureOutputControls(false);

		Globals.mnuStatsGridWin.disableProperty().set(false);

	}

	private void configureOutputControls(boolean liveMode) {
		if (liveMode) {

			// New int properties, starting at 0, carry device readings to the spinners.
			op12VVoltage = new SimpleObjectProperty<Integer>(0);
			ip12VVoltage = IntegerProperty.integerProperty(op12VVoltage);

			op5VVoltage = new SimpleObjectProperty<Integer>(0);
			ip5VVoltage = IntegerProperty.integerProperty(op5VVoltage);

			btnOutputOnOff.setTooltip(new Tooltip(""));

			btnOutputOnOff.setOnAction(event -> onOutputOnOffAction(event));

			// 5V control value factory: default min, max, value is 0, 6000, 3300

			int max5Volts = 6000;
			// Values are millivolts: the 5V spinner covers 0 to 6000, starts at 3300 and steps by
			// 100.
			SpinnerValueFactory<Integer> value5VFactory = //
					new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max5Volts, 3300);
			spOC5VVoltage.setValueFactory(value5VFactory);
			// amount to step by (increment/decrement bounded by min and max)
			((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC5VVoltage.getValueFactory())).amountToStepByProperty().set(100);
			spOC5VVoltage.setEditable(true);
			// The formatter is bound to the factory value, so committed typed text becomes the
			// spinner value.
			final TextFormatter<Integer> value5VFormatter = new TextFormatter<Integer>(value5VFactory.getConverter(),	value5VFactory.getValue());
			spOC5VVoltage.getEditor().setTextFormatter(value5VFormatter);
			value5VFactory.valueProperty().bindBidirectional(value5VFormatter.valueProperty());

			// Every value change sends the voltage to the device, including changes pushed from
			// ip5VVoltage.
			value5VFactory.valueProperty().addListener((observable, oldValue, newValue) -> {
				onSpinner5VValueChanged(observable, oldValue, newValue);	// listener to spin button
			});

			// A device reading moves the spinner only when it differs from the shown value.
			ip5VVoltage.addListener(new ChangeListener<Object>() {
				@Override
				public void changed(ObservableValue<? extends Object> arg0,
						Object oldValue, Object newValue) {

					spOC5VVoltage.getValue();
					if (((Integer)newValue).intValue() != spOC5VVoltage.getValue().intValue()) {				// listener to device poll

						((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC5VVoltage.getValueFactory())).valueProperty().set((Integer)newValue);

					}
				}
			});
			// 12V control value factory: default min, max, value is 0, 14400, 12000
			int max12Volts = 14400;
			// The 12V spinner covers 0 to 14400, starts at 12000 and steps by 100.
			SpinnerValueFactory<Integer> value12VFactory = //
					new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max12Volts, 12000);
			spOC12VVoltage.setValueFactory(value12VFactory);
			// amount to step by (increment/decrement bounded by min and max)
			((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC12VVoltage.getValueFactory())).amountToStepByProperty().set(100);
			spOC12VVoltage.setEditable(true);
			final TextFormatter<Integer> value12VFormatter = new TextFormatter<Integer>(value12VFactory.getConverter(),	value12VFactory.getValue());
			spOC12VVoltage.getEditor().setTextFormatter(value12VFormatter);
			value12VFactory.valueProperty().bindBidirectional(value12VFormatter.valueProperty());

			value12VFactory.valueProperty().addListener((observable, oldValue, newValue) -> {
				onSpinner12VValueChanged(observable, oldValue, newValue);	// listener to spin button
			});

			ip12VVoltage.addListener(new ChangeListener<Object>() {
				@Override
				public void changed(ObservableValue<? extends Object> arg0,
						Object oldValue, Object newValue) {

					spOC12VVoltage.getValue();
					if (((Integer)newValue).intValue() != spOC12VVoltage.getValue().intValue()) {			// listener to device poll

						((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC12VVoltage.getValueFactory())).valueProperty().set((Integer)newValue);

					}
				}
			});

			// Reads trigger mode, output mode, power state, both limits and both voltages off the
			// FX thread. Each reply is trimmed, and only values that pass their check are stored.
			Task<Void> getInitialValues = new Task<Void> () {
				@Override
				protected Void call() throws Exception {

					String response;

					response = trimmed(getStreamSource().cmdGetConfRunTrigMode());
					if (response != null && initialDataValues.enableTriggerMode.isStringValid(response)) {
						initialDataValues.enableTriggerMode.setValue(response);
					}

					response = trimmed(getStreamSource().cmdGetConfOutMode());
					if (response != null && initialDataValues.outputMode.isStringValid(response)) {
						initialDataValues.outputMode.setValue(response);
					}

					response = trimmed(getStreamSource().cmdGetRunPower());
					if (response != null && initialDataValues.runPowerState.isStringValid(response)) {
						initialDataValues.runPowerState.setValue(response);
					}

					// 12v result will end in 'mv'
					response =  trimmed(getStreamSource().cmdGetConfOutLimit("12v"));
					// Strings such as "12000mV" lose the unit and are parsed to 12000; other forms
					// or bad numbers leave the value invalid.
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v12VoltageLimit.setValue(mv);
						}
						catch (NumberFormatException ex) {}
					}

					// 5v result will end in 'mv'
					response =  trimmed(getStreamSource().cmdGetConfOutLimit("5v"));
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v5VoltageLimit.setValue(mv);
						}
						catch (NumberFormatException ex) {}
					}

					// 12v result will end in 'mv'
					response =  trimmed(getStreamSource().cmdGetSignalVoltage("12v"));
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v12Voltage.setValue(mv);
						}
						catch (NumberFormatException ex) {}
					}

					// 5v result will end in 'mv'
					response =  trimmed(getStreamSource().cmdGetSignalVoltage("5v"));
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v5Voltage.setValue(mv);
						}
						catch (NumberFormatException ex) {}
					}


					return null;
				}
			};

			getInitialValues.stateProperty().addListener(new ChangeListener<Worker.State>() {

				@Override
				public void changed(
						ObservableValue<? extends Worker.State> observable,
						Worker.State oldValue, Worker.State newValue) {
					// On success the results are applied on the FX thread; a failed task applies
					// nothing.
					if (newValue == Worker.State.SUCCEEDED) {
			
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								boolean isValid = initialDataValues.enableTriggerMode.isValid;
								// With a valid power state, a disabled output mode wins, otherwise
								// "on" means on and anything else means off.
								if (initialDataValues.runPowerState.isValid) {
									// Check power state, and enable/disable/set buttons, spinners
									if (initialDataValues.outputMode.value != null && initialDataValues.outputMode.value.toLowerCase().startsWith("disabled")) {
										outputStateChanged(OutputState.outputDisabled);
									}
									else
									if (initialDataValues.runPowerState.value.toLowerCase().equals("on")) {
										outputStateChanged(OutputState.outputOn);
									}
									else {
										outputStateChanged(OutputState.outputOff);
									}
								}
								// A valid limit becomes the spinner maximum.
								if (initialDataValues.v12VoltageLimit.isValid) {
									((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC12VVoltage.getValueFactory())).maxProperty().set(initialDataValues.v12VoltageLimit.value.intValue());
									nominal12VVoltage = 11998;
								}
								if (initialDataValues.v5VoltageLimit.isValid) {
									((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC5VVoltage.getValueFactory())).maxProperty().set(initialDataValues.v5VoltageLimit.value.intValue());
									// A limit above 4500 selects the 5V label and a nominal 5000;
									// 3600, for example, selects 3V3 and 3300.
									if (initialDataValues.v5VoltageLimit.value.intValue() > 4500) {								//~Roughly 4.5V
										nominal5VVoltage = 5000;
										lab5V.setText("5V");
									}
									else {
										nominal5VVoltage = 3300;									//~Roughly 3.3V
										lab5V.setText("3V3");
									}
									
								}
								// Setting the properties moves the spinners through their
								// listeners.
								if (initialDataValues.v12Voltage.isValid) {
									ip12VVoltage.set(initialDataValues.v12Voltage.value.intValue());								// set the current voltage
								}
								if (initialDataValues.v5Voltage.isValid) {
									ip5VVoltage.set(initialDataValues.v5Voltage.value.intValue());
								}
							}
						});
					}
				}
			});
			// Run in another thread
			(new Thread(getInitialValues)).start();
		}
		else {
			// Archive mode hides the output controls.
			disableControl(hboxOutputControls);
			disableControl(hboxOutputVoltage);
		}
	}

	// Ask the user for the output voltage mode when the device cannot report it
	private void userSetOuputMode() {
		// Asks for the 5V or 3V3 output mode. A choice sends it to the device, updates the label
		// and shows outputs off; cancel sends nothing. Both branches then read back the 5V limit
		// and voltage.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Output Mode Select");
		alert.setHeaderText("Warning: Unable to identify voltage mode");
		alert.setContentText("No output device connected, or the attached device does not support intelligent features. \r\rPlease select desired output mode...\r\rand press the ON button again to power up the device\r");
		ButtonType buttonTypeOne = new ButtonType("5V");
		ButtonType buttonTypeTwo = new ButtonType("3V3");
		ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeCancel);
		Optional<ButtonType> result = alert.showAndWait();
		String opVoltage = null;
		if (result.get() == buttonTypeOne) {
			opVoltage = "5V";
			nominal5VVoltage = 5000;
			outputStateChanged(OutputState.outputOff);
		} else if (result.get() == buttonTypeTwo) {
			opVoltage = "3V3";
			nominal5VVoltage = 3300;
			outputStateChanged(OutputState.outputOff);
		}
		if (opVoltage!=null) {
			getStreamSource().cmdSetConfOutMode(opVoltage);
			lab5V.setText(opVoltage);
		}
		// read back the voltage limit, reply format is "<number>mV"
		String response = trimmed(getStreamSource().cmdGetConfOutLimit("5v"));
		// The same mV parse as the start-up task; a valid limit then caps the 5V spinner.
		if ((response!=null)&&(response.toLowerCase().endsWith("mv"))) {
			String strVoltage = response.substring(0, response.length()-2);
			try {
				int mv = Integer.parseInt(strVoltage);
				initialDataValues.v5VoltageLimit.setValue(mv);
			} catch (NumberFormatException e) {}
		}
		if (initialDataValues.v5VoltageLimit.isValid)
			((SpinnerValueFactory.IntegerSpinnerValueFactory) spOC5VVoltage.getValueFactory()).maxProperty().set(initialDataValues.v5VoltageLimit.value.intValue());
		// read back the actual voltage
		response = trimmed(getStreamSource().cmdGetSignalVoltage("5v"));
		if ((response!=null)&&(response.toLowerCase().endsWith("mv"))) {
			String strVoltage = response.substring(0, response.length()-2);
			try {
				int mv = Integer.parseInt(strVoltage);
				initialDataValues.v5Voltage.setValue(mv);
			} catch (NumberFormatException e) {}
		}
		// A valid reading moves the spinner through the property.
		if (initialDataValues.v5Voltage.isValid) ip5VVoltage.set(initialDataValues.v5Voltage.value.intValue());
	}

	// Hide a toolbar control together with one adjacent separator
	private void disableControl(Node node) {
		// Hides the node and one neighbouring separator, the left one if there is one, else the
		// right one. In [sep, A, sep, B], hiding A hides only the first separator.
		int index = toolBarBottomControls.getItems().indexOf(node);
		Node left = null;
		Node right = null;
		if (index>0) left = toolBarBottomControls.getItems().get(index-1);
		if (index<toolBarBottomControls.getItems().size()-1) right = toolBarBottomControls.getItems().get(index+1);
		if ((left!=null)&&(left instanceof Separator)) {
			left.setVisible(false);
			left.setManaged(false);
		} else if ((right!=null)&&(right instanceof Separator)) {
			right.setVisible(false);
			right.setManaged(false);
		}
		node.setVisible(false);
		node.setManaged(false);
		node.setDisable(true);
	}

	// Show a toolbar control together with one adjacent separator
	private void enableControl(Node node) {
		// Mirror of disableControl: shows the node and one neighbouring separator, left first.
		int index = toolBarBottomControls.getItems().indexOf(node);
		Node left = null;
		Node right = null;
		if (index>0) left = toolBarBottomControls.getItems().get(index-1);
		if ((index>-1)&&(index<toolBarBottomControls.getItems().size()-1)) right = toolBarBottomControls.getItems().get(index+1);
		if ((left!=null)&&(left instanceof Separator)) {
			left.setVisible(true);
			left.setManaged(true);
		} else if ((right!=null)&&(right instanceof Separator)) {
			right.setVisible(true);
			right.setManaged(true);
		}
		node.setVisible(true);
		node.setManaged(true);
		node.setDisable(false);
	}
	
	// *********************************************
	// State Machines
	// *********************************************
	private void pollDeviceStateMachine() {
		// if there are errors, give the device some quiet time...
		if (pollDeviceErrorList.size() > 0) {
			// Any recorded error clears the list and skips the next 10 poll ticks, about 150 ms at
			// the 15 ms loop period.
			pollDeviceErrorList.clear();
			pollDeviceErrorDelay = 10;
		} 
		// ...10 periods will constitute a short pause...
		if (pollDeviceErrorDelay > 0) {
			--pollDeviceErrorDelay;
			return;
		}
		// ...after which normal polling will resume
		switch (pollDeviceState) {
			case 0:
				if (pollAverageSelectorIdx()) { ++pollDeviceState; }
				break;
			case 1:
				if (pollRecTrigModeSelectorIdx()) { ++pollDeviceState; }
				break;
			case 2:
				++pollDeviceState;
				break;
			default:
				pollDeviceState = 0;
				break;
		}
	}												

	private boolean pollAverageSelectorIdx() {
		// The reply's first word must end within its first four characters and be a known
		// averaging string; "256 …" gives "256". The method returns true in every case, so the
		// state machine advances whether or not the reply was usable.
		String str = getStreamSource().cmdGetAveraging();
		if (str!=null) {
			int pos = str.indexOf(" ");
			if ((pos>-1)&&(pos<4)) {
				String average = str.substring(0, pos).toLowerCase();
				int idx = averagings.indexOf(average);
				if (idx>-1) {
					averagingDeviceValue = average;
					return true;
				} else pollDeviceErrorList.add("Error: Reply Format");			// reply is out off range or invalid
			} else pollDeviceErrorList.add("Error: Reply Format");				// reply not in expected format
		} else pollDeviceErrorList.add("Error: Null Response");					// reply was not valid
		return true;	// because there was an error
	}

	private boolean pollRecTrigModeSelectorIdx() {
		// The reply must equal one of the trigger choices; it returns true either way.
		String str = getStreamSource().cmdGetRecTriggerMode();
		if (str!=null) {
			int idx = cbTriggerSelector.getItems().indexOf(str);
			if (idx>-1) {
				recTrigModeDeviceValue = cbTriggerSelector.getItems().get(idx);
				return true;
			} else pollDeviceErrorList.add("Error: Reply Format");				// reply is out off range or invalid
		} else pollDeviceErrorList.add("Error: Null Response");					// reply was not valid
		return true;	// because there was an error
	}	
	
	private boolean pollChannelEnableStatus() {
		boolean retVal = false;
		if (channelEnableList.isEmpty() && (deviceChannelsRef.size()==4)) {
			channelEnableList.add(deviceChannelsRef.get(0).name+":"+ deviceChannelsRef.get(0).group);		
			channelEnableList.add(deviceChannelsRef.get(1).name+":"+ deviceChannelsRef.get(1).group);		
			channelEnableList.add(deviceChannelsRef.get(2).name+":"+ deviceChannelsRef.get(2).group);		
			channelEnableList.add(deviceChannelsRef.get(3).name+":"+ deviceChannelsRef.get(3).group);		
			channelEnableListResponse.add("");
			channelEnableListResponse.add("");
			channelEnableListResponse.add("");
			channelEnableListResponse.add("");		
		}
		channelEnableListResponse.remove(pollChannelEnableState);
		channelEnableListResponse.add(pollChannelEnableState, getStreamSource().cmdGetChannelRecordEnable(channelEnableList.get(pollChannelEnableState)));
		++pollChannelEnableState;
		if (pollChannelEnableState>=channelEnableList.size()) { 
			pollChannelEnableState=0; 
			retVal = true; 
			try {
				channelEnableListSemaphore.acquire();
				try {
					channelEnableListResponseCopy = new LinkedList<String>(channelEnableListResponse);
				} finally { channelEnableListSemaphore.release(); }
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		return retVal;
	}

	/**
	 * Takes the latest copy under the semaphore and, when it has at least four entries, applies
	 * each one to the channel at the same index.
	 */
	private LinkedList<String> getchannelEnableListResponse() {
		LinkedList<String> retVal = null;
		try {
			channelEnableListSemaphore.acquire();
			try {
				retVal = channelEnableListResponseCopy;
			} finally { channelEnableListSemaphore.release(); }
		} catch (InterruptedException e) {}
		if ((retVal!=null) && (retVal.size()>=4)) {
			strToEnabled(retVal, 0);
			strToEnabled(retVal, 1);
			strToEnabled(retVal, 2);
			strToEnabled(retVal, 3);
		}
		return retVal;
	}

	private void strToEnabled(LinkedList<String> srcList, int idx) {
		// A reply starting "on" or "off" enables or disables that channel; any other reply or null
		// leaves it unchanged.
		if (srcList.get(idx)==null) return;
		if (srcList.get(idx).toLowerCase().startsWith("on")) deviceChannelsRef.get(idx).setEnabled(true);
		if (srcList.get(idx).toLowerCase().startsWith("off")) deviceChannelsRef.get(idx).setEnabled(false);
	}

	// *********************************************
	// Close this down
	// *********************************************
	public void shutdown() {
		// Stops the timer and poll thread first, then saves annotations, shuts the source and
		// closes the stats windows.
		closeThreads();
		saveAnnotations();  // save the annotations
		Globals.annotations = null;
		if (getStreamSource()!=null) getStreamSource().shutdown();
		if (statsWindow!=null) {				
			mainfxChart2dOptions.statsController.close();
			shutdownStatisticsWindowView();
			statsWindow = null; 
		}
		shutdownStatsGridWindow();
		if (mainChartDataReadTask!=null) {
			try {
			     // join waits for the reader to leave its loop, which it does only on an empty
			     // buffer list whose error code is neither NoDataForRange nor DummyData.
			     mainChartDataQ.put(new SourceDataBufferList(0,0,0,null));
			     mainChartDataReadTask.join();
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		if (timelineDataReadTask!=null) {
			try {
			     timelineDataQ.put(new SourceDataBufferList(0,0,0,null));
			     timelineDataReadTask.join();
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		// Annotations are removed from the charts before the canvases shut down.
		clearAnnotations();
		timeline2dCanvas.shutdown();
		mainChart2dCanvas.shutdown();
	}
	private void clearStatsGridWindow() {
		// The clear runs on the FX thread, and the caller waits up to 20 × 10 ms for it to finish.
		if (getStatsGridWindow()!=null) {
			clearStatsGridWindowDone = false;
			Platform.runLater(new Runnable() {
				@Override public void run() {
					getStatsGridWindow().clear();
					clearStatsGridWindowDone = true;
				}
			});
			int timeout = 20;
			while (!clearStatsGridWindowDone) {
				if (--timeout <=0) break;
				try { Thread.sleep(10); } 
				catch (InterruptedException e) { e.printStackTrace(); }
			}		
		}
	}

	private void shutdownStatsGridWindow() {
		// Waits up to 200 ms for the FX thread to shut the grid down and null the field.
		if (getStatsGridWindow()!=null) {
			Platform.runLater(new Runnable() {
				@Override public void run() {
					getStatsGridWindow().shutDown();
					setStatsGridWindow(null);
				}
			});
			int timeout = 20;
			while (getStatsGridWindow()!=null) {
				if (--timeout <=0) break;
				try { Thread.sleep(10); } 
				catch (InterruptedException e) { e.printStackTrace(); }
			}		
		}
	}

	// *********************************************
	// Streaming Control Interface methods
	// *********************************************

	@Override
	public ReadOnlyBooleanProperty canSave() {
		// Returns the Save As button's disabled property, so true means saving is not available.
		return btnSaveAs.disabledProperty();
	}

	@Override
	public ReadOnlyBooleanProperty isLiveConnection() {
		return isLiveConnection;
	}

	@Override
	public ReadOnlyBooleanProperty isStreamRunning() {
		return isStreamRunning;
	}

	@Override
	public void iStartStream() {
		startStream();
	}

	@Override
	public void iStopStream(boolean saveData) {
		stopStream();
	}
	private boolean isStatsNeedInit() {
		return statsNeedInit;
	}
	private void setStatsNeedInit(boolean statsNeedInit) {
		this.statsNeedInit = statsNeedInit;
	}
	
	/**
	 * The source is held by the command GUI, so other parts using that GUI see the same source.
	 */
	StreamSource getStreamSource() { return chartWindowCmdGUI.getStreamSource(); }
	void setStreamSource(StreamSource streamSource) { chartWindowCmdGUI.setStreamSource(streamSource); }

	StatsGridWindow getStatsGridWindow() { return statsGridWindow; }
	void setStatsGridWindow(StatsGridWindow sgw) { this.statsGridWindow = sgw; }

	// A device that gives no reply gives null, which stays null.
	private static String trimmed(String response) {
		// Trimming removes surrounding whitespace before replies are compared or parsed.
		return (response == null) ? null : response.trim();
	}

	private void onOutputOnOffAction(ActionEvent event) {
		String response;
		// The tooltip text tells the current state. Power up is sent when outputs are off or
		// disabled; a disabled-outputs failure asks the user for a mode, and "OK" shows on, while
		// other replies change nothing. Power down always shows off.
		if (btnOutputOnOff.getTooltip().getText().startsWith("Enable Outputs")||btnOutputOnOff.getTooltip().getText().startsWith("Set Outputs On")) {
			response = trimmed(getStreamSource().cmdSetRunPower("UP"));
			if ((response!=null)&&(response.startsWith("FAIL: 0x60 -Outputs Disabled"))) userSetOuputMode();
			else if ("OK".equals(response))
				outputStateChanged(OutputState.outputOn);
		} else {
			response = getStreamSource().cmdSetRunPower("DOWN");
			outputStateChanged(OutputState.outputOff);
		}
	}

	/**
	 * Sends the new spinner value in millivolts for the named rail.
	 */
	private void onSpinner5VValueChanged(ObservableValue ov, Integer t, Integer t1) { getStreamSource().cmdSetSignalVoltage("5v", Integer.toString(t1)); }
	private void onSpinner12VValueChanged(ObservableValue ov, Integer t, Integer t1) { getStreamSource().cmdSetSignalVoltage("12v", Integer.toString(t1)); }
	
	/**
	 * Holds one value read from the device; isValid turns true only through setValue.
	 */
	class DeviceValue<T> {
		public T value;
		public boolean isError = true;
		public boolean isValid = false;
		private String[] validValues = null;

		public DeviceValue(String validValues[]) { this.validValues = validValues; }
		public DeviceValue() {}
		
		public void setValue(T value) {
			this.value = value;
			isError = false;
			isValid = true;
		}
		/**
		 * Compares the trimmed value without case against the accepted list; with no list,
		 * everything passes.
		 */
		public boolean isStringValid(String s) { 
			boolean retVal = false;
			if (validValues!=null) {
				s = s.trim().toLowerCase();
				for (String strValid : validValues) {
					if (strValid.toLowerCase().equals(s)) {
						retVal = true;
						break;
					}
				}
			} else retVal = true;
			return retVal;
		}
	}
}
