package application;

import ElraVio.ChartColorMap;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import quataLio.QuataLio;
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

public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {

	// -------------------------------------- public classes
	// -------------------------------------------

	class HighlightControl {
		/**
		 * Pairs a chart point with the quadrant it falls in.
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
		 * String settings are built with their list of accepted values. The integer settings are
		 * built with no such list.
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
		 * Both flags start false.
		 */
		boolean isFree = false;
		boolean isArchiveReady = false;
	}

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

	/**
	 * Static, so one list is shared by every chart window. The synchronized wrapper guards single
	 * calls only; iterating over it still needs a synchronized block on the list itself.
	 */
	private static List<String> runningStreams = Collections.synchronizedList(new LinkedList<String>());

	private ArrayList<String> averagings = new ArrayList<String>();
	private ArrayList<String> sampling = new ArrayList<String>();

	@FXML
	private AnchorPane chartWin;

	@FXML
	private SplitPane spTabDivider;

	@FXML
	private TabPane tabPaneMain;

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

	AnimationTimer displayUpdateTimer;

	private double mouseX;
	private double mouseY;

	private DeviceChannels deviceChannelsRef = new DeviceChannels();

	/**
	 * Holds -1 until a final record number is assigned.
	 */
	protected long chartDatasetFinalRecNo = -1;

	/**
	 * The counter starts at the reset value, so the first cycle counts from 10 like every later
	 * one.
	 */
	private final int timelineSkipFramResetValue = 10;
	private int timelineSkipFrameCount = timelineSkipFramResetValue;

	private ChartColorMap colorMap = new ChartColorMap();

	PatternEdit patternEdit;

	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;

	private boolean autoStartStream;

	private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
	private FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();

	private ZoomUndoEntry timelineZoomUndoEntry = null;
	private ZoomUndoEntry mainZoomUndoEntry = null;
	private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
	private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();

	/**
	 * Counter that refreshUserTypes() bumps. Listeners should react to any change, not to a
	 * particular number.
	 */
	public IntegerProperty notifyUserTypesClear = new SimpleIntegerProperty(0);

	private chartUpdateHelper mainView = new chartUpdateHelper();
	private chartUpdateHelper timelineView = new chartUpdateHelper();

	protected String recordingName = "";

	/**
	 * Lock-free queue, so other threads can post GUI update calls without blocking. poll() returns
	 * null when the queue is empty.
	 */
	ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> cmdGUIUpdateQueue = new ConcurrentLinkedQueue<cmdGUIThreadUpdateCall>();
	ChartWindowCmdGUI chartWindowCmdGUI;

	private boolean mainViewInitialised = false;
	private boolean mainNavigationUpdated = false;

	Annotations annotations_2 = null;

	Stage statsWindow;

	private boolean statsNeedInit = true;

	/**
	 * Volatile makes a newly assigned window visible to other threads. It does not make changes
	 * inside the window visible.
	 */
	private volatile QuataLio statsGridWindow;


	private double dragStartMainChartY = 0d;
	private Point2D dragStartMainChartPoint = null;
	private Point2D dragEndMainChartPoint = null;  
	private boolean pausedSaveState = false;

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
	 * Volatile because these flags are read and written from more than one thread.
	 */
	private volatile boolean updateTimelineHighlight = true;
	private volatile boolean suspendUpdateTimelineHighlight = false;

	private SaveDataStruct saveDataStruct;
	private SaveAsProgressDialog showSaveStatusDialog;
	private Label saveStatusFileName = new Label();
	AnimationTimer saveAsAnimationTimer;
	
	private static final String availableDiskSpaceString = "Available Disk Space";
	/**
	 * Produces "Available Disk Space: ", the label prefix placed in front of the free-space
	 * figure.
	 */
	private static final String availableDiskSpaceTextString = availableDiskSpaceString+": ";
	
	private SeriesStatisticsView seriesStatisticsView = null;
	private boolean wantSnapshot = false;

	private boolean userRecording = false;

	/**
	 * Volatile for the same reason as the flags above.
	 */
	private volatile boolean forcedMainChartUpdate = false;

	/**
	 * Each tooltip names the action a click would take, which is the opposite of the shown state.
	 * "On" pairs with "Set Outputs Off", and "Off" pairs with "Set Outputs On".
	 */
	private final String OutputOnText = "On";
	private final String OutputOffText = "Off";
	private final String OutputDisabledText = "Disabled";
	private final String OutputOnToolTipText = "Set Outputs Off";
	private final String OutputOffToolTipText = "Set Outputs On";
	private final String OutputDisabledToolTipText = "Enable Outputs";

	boolean internalChange = false;

	/**
	 * Unbounded queues: offering or putting never blocks, and take() waits while a queue is empty.
	 * If the reader stops draining, buffers pile up in memory.
	 */
	private LinkedBlockingQueue<SourceDataBufferList> mainChartDataQ = new LinkedBlockingQueue<SourceDataBufferList>();
	private LinkedBlockingQueue<SourceDataBufferList> timelineDataQ = new LinkedBlockingQueue<SourceDataBufferList>();

	private Thread mainChartDataReadTask = null;
	private boolean haveNewMainChartData = false;

	private Thread timelineDataReadTask = null;

	protected LongProperty datasetEndRecNo = new SimpleLongProperty();

	/**
	 * These flags are volatile because one thread sets them and another reads them.
	 */
	volatile boolean terminatePoll = false;
	volatile boolean pollRunning = false;

	Thread dataPollThread = null;

	/**
	 * Volatile requests to start or stop streaming, both off at first.
	 */
	private volatile boolean pollDoStartStream = false;
	private volatile boolean pollDoStopStream = false;

	private volatile boolean isPollEnabled = true;


	private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);

	/**
	 * Static, so the count is shared by every controller instance.
	 */
	private static int threadNumber = 0;
	/**
	 * Volatile so a close started on one thread is seen by others.
	 */
	private volatile  boolean closeViewsInProgress = false;

	private String streamFilePath = null;

	boolean headerIsValid = false;

	private String streamStateStr = "Stopped";

	private TreeFileEntry treeFileEntry;
	private TreeDeviceEntry treeDeviceEntry;

	Label txtOverlay = new Label();

	/*
	 * These fields are used to hold initial values read from the device
	 * 
	 */

	private InitialDataValues initialDataValues = new InitialDataValues();

	/**
	 * Zero until a nominal voltage is stored.
	 */
	private int nominal12VVoltage = 0;
	private int nominal5VVoltage = 0;

	private IntegerProperty ip12VVoltage;
	private IntegerProperty ip5VVoltage;

	private ObjectProperty<Integer> op12VVoltage;
	private ObjectProperty<Integer> op5VVoltage;

	/**
	 * Null until a device value is stored.
	 */
	private String averagingDeviceValue = null;

	private String recTrigModeDeviceValue = null;

// ---------------------------------------- Poll task local state variables

	@SuppressWarnings("unused")
	private int pollDeviceState = 0;
	@SuppressWarnings("unused")
	private List<String> pollDeviceErrorList = new LinkedList<String>();
	private int pollDeviceErrorDelay = 0;


	/**
	 * One permit with fair ordering makes this a mutual-exclusion lock for the channel enable
	 * lists, granted to waiters first come, first served. Every acquire must be matched by a
	 * release, or later callers wait forever.
	 */
	private Semaphore channelEnableListSemaphore = new Semaphore(1, true);
	private List<String> channelEnableList = new LinkedList<String>();
	private List<String> channelEnableListResponse = new LinkedList<String>();
	@SuppressWarnings("unused")
	private LinkedList<String> channelEnableListResponseCopy = null;

	private int pollChannelEnableState = 0;

	/**
	 * Starts true, meaning no clear of the statistics grid is pending.
	 */
	volatile boolean clearStatsGridWindowDone = true;


	// ---------------------------------------- Poll task local state variables

	@FXML
	protected void draw(ActionEvent event) {
		DebugUtil.debugMsgln("draw");
	}

	/**
	 * Incrementing, rather than setting a fixed value, gives the property a new value on every
	 * call, so its change listeners fire each time. Past Integer.MAX_VALUE it wraps to
	 * Integer.MIN_VALUE, which still differs from the old value.
	 */
	public void refreshUserTypes() {
		notifyUserTypesClear.set(notifyUserTypesClear.get() + 1);

	}

}
