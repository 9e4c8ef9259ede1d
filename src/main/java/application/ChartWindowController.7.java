package application;
import ElraVio.FXChart2d;
import ElraVio.StatsWindowController;

import pelnoVo.EnumNavigationCommands;
import pelnoVo.NavigationCommandsListWrapper;

import valvaVel.SeriesStatisticsView;
import valvaVel.SeriesStatisticsViewNodes;

import cmdGUI.cmdGUICommand;

import dataSource.DeviceChannels;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import pattern.PatternEdit;
import pattern.PatternEntry;
import pattern.PatternTableColumns;
import pattern.PatternTableNodes;

import properties.AppProperties;

import src.com.quarch.utils.DataSize;
import src.com.quarch.utils.TimeUnits;

public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {
	@FXML private Button patternSaveBtn, patternLoadBtn;
	@FXML private CheckBox showRepeatsChkBox;
	@FXML private ChoiceBox<String> patternRepeatModeCB;
	@FXML private Spinner<Integer> patternRepeatCountSpin;
	@FXML private ChoiceBox<String> patternTriggerModeCB;
	@FXML private ChoiceBox<String> patternTriggerTypeCB;

	@FXML private Button patternRunPatternBtn;
	@FXML private Button patternStopNowBtn;
	@FXML private Button patternStopAtCycleEndBtn;

	@FXML private Button pattern12VAddBtn, pattern12VDeleteBtn, pattern12VClearBtn;
	@FXML private TableView<PatternEntry> pattern12VTable;
	@FXML private TableColumn<PatternEntry, Integer> pattern12VTableColumnIdx;
	@FXML private TableColumn<PatternEntry, Integer> pattern12VTableColumnTime;
	@FXML private TableColumn<PatternEntry, TimeUnits> pattern12VTableColumnTimeUnits;
	@FXML private TableColumn<PatternEntry, Integer> pattern12VTableColumnVoltage;
	@FXML private TableColumn<PatternEntry, Boolean> pattern12VTableColumnInterpolate;

	@FXML private Button pattern5VAddBtn, pattern5VDeleteBtn, pattern5VClearBtn;
	@FXML private TableView<PatternEntry> pattern5VTable;
	@FXML private TableColumn<PatternEntry, Integer> pattern5VTableColumnIdx;
	@FXML private TableColumn<PatternEntry, Integer> pattern5VTableColumnTime;
	@FXML private TableColumn<PatternEntry, TimeUnits> pattern5VTableColumnTimeUnits;
	@FXML private TableColumn<PatternEntry, Integer> pattern5VTableColumnVoltage;
	@FXML private TableColumn<PatternEntry, Boolean> pattern5VTableColumnInterpolate;

	@FXML private Button btnSnapshot;
	@FXML private ToggleButton tbtnAnnotate;
	@FXML private ChoiceBox<String> cbAxesMode;

	@FXML private Button btnSaveAs;

	@FXML private Button btnStreamStartStop;
	@FXML private TextField tfStreamingStatus;

	@FXML private ChoiceBox<String> cbAverageSelector;
	@FXML private ChoiceBox<String> cbTriggerSelector;

	@FXML private Label lbFreeSpace1;

	@FXML private Slider patternOpacitySlider;

	@FXML private Pane innerChartWinChartPane;

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	private DeviceChannels deviceChannelsRef = new DeviceChannels();

	PatternEdit patternEdit;
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;
	private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
	private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();

	protected String recordingName = "";
	ChartWindowCmdGUI chartWindowCmdGUI;

	private ZoomUndoList zoomUndoList = new ZoomUndoList();
	private SeriesStatisticsView seriesStatisticsView = null;
	private boolean wantSnapshot = false;

	private boolean userRecording = false;


	private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);

	/**
	 * The KeyFrame handler runs on the FX thread, so it can set the label. The first update comes
	 * only after the first 2000 ms, and the label is empty until then.
	 */
	private void initRecordingTab(){
		//timeline that refreshes the free space label every two seconds
		Timeline diskSpacePoll = new Timeline();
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

	private void displayFreeDiskSpace(){
		// The archive root is read again on every poll, so a path set when recording starts is
		// checked from the next poll on.
		File f = new File(AppProperties.getInstance().getArchiveRoot());
		if (f.exists()){
			long freeBytes = f.getUsableSpace();
			DataSize freeSpace = new DataSize(freeBytes);
			DataSize totalDiskSize = new DataSize(f.getTotalSpace());
			// Usable space, not raw free space, is compared. With a minimum of 1,000,000,000
			// bytes, 1,050,000,000 free shows "Low Disk Space" and 999,000,000 shows the limit
			// warning.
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
		// A previous view is cleared before it is replaced, so repeated calls never leave two
		// views filling the same nodes.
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
		// Unlike the init method, this drops the reference without calling clear().
		seriesStatisticsView = null;
	}
	
	/**
	 * wire the pattern tab controls to the pattern editor
	 */
	private void initPatternTab(){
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

		// The pattern editor gets the stream source as it is when this method runs.
		patternEdit = new PatternEdit(innerChartWinChartPane, ptNodes, getStreamSource());

		//pass opacity slider reference as a member variable
		patternEdit.setOpacitySlider(patternOpacitySlider);
		// It is added as the last child, so JavaFX draws the pattern display above the chart
		// content already in the pane.
		innerChartWinChartPane.getChildren().add(patternEdit.getPatternDisplay());
	}


	private void setUnitStreamDefaults(){
		// Unit streams always use manual triggering, and the selector is locked.
		cbTriggerSelector.setValue("MANUAL");
		cbTriggerSelector.setDisable(true);
		// Picks the eleventh entry of the average list by position, so the list must already hold
		// at least 11 items or this throws IndexOutOfBoundsException.
		cbAverageSelector.setValue(cbAverageSelector.getItems().get(10));
	}

	private void initColorMapTreeview(){
	}


	private void takeSnapshot(Node snapNode, String fullArchivePath, boolean userFileName){
		// The image is captured before the file dialog opens, so it shows the chart as it was when
		// the snapshot was asked for.
		WritableImage image = snapNode.snapshot(new SnapshotParameters(), null);	

		String imageFormatStr = AppProperties.getInstance().getImageFormatStr();
		File file = null;
		if (userFileName){
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Snapshot as...");
			fileChooser.setInitialDirectory(new File(fullArchivePath));
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("Image Files", "*." + imageFormatStr.toLowerCase()));

			// A cancelled dialog returns null, and then nothing is written.
			file = fileChooser.showSaveDialog(null);
		}
		else{
			// The name is fixed, so each automatic snapshot replaces the previous one in the same
			// folder. The extension keeps the configured case of the format string.
			file = new File(fullArchivePath + AppProperties.fileSeparator + "chart." + imageFormatStr);
		}
		if (file != null){
			try {
				if (imageFormatStr.toLowerCase().equals("png")){
					ImageIO.write(SwingFXUtils.fromFXImage(image, null), imageFormatStr, file);
				}
				else{
					// Formats other than PNG are copied onto an RGB image with no alpha channel
					// first, because the snapshot carries alpha and ImageIO writers for formats
					// such as JPEG do not accept it.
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
		btnSnapshot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// This only raises the flag. No image is captured in this handler.
				wantSnapshot  = true;
			}
		});
		btnSnapshot.setTooltip(new Tooltip("Save Snapshot"));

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
		// The timeline starts at four times the main chart's zoom level.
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

		tbtnAnnotate.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0,
					Boolean arg1, Boolean arg2) {
				mainChart2dCanvas.enableAnnotations(arg2);
				timeline2dCanvas.enableAnnotations(arg2);
			} 

		} );
		tbtnAnnotate.setTooltip(new Tooltip("Toggle Annotation Mode"));

		cbAxesMode.getItems().add("Max");
		cbAxesMode.getItems().add("Auto");
		// "Max" is selected before the listener is added, so this first selection does not call
		// setMaxHold and the charts keep their own initial setting.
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
		chartWindowCmdGUI.getBtnStartStop().setButtonAndProperties(btnStreamStartStop);
		
		//set stop btn image
		ImageView stopImage = new ImageView(new Image(getClass().getResourceAsStream("icons/ic_stop_black_18dp.png")));
		stopImage.setPreserveRatio(true);
		stopImage.setFitHeight(20);
		stopImage.setId("StopStream");
		// The stop icon is set only for state 1, and the button starts in state 0.
		chartWindowCmdGUI.getBtnStartStop().setImageForState(1, stopImage);
				
		chartWindowCmdGUI.getBtnStartStop().setState(0);
		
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
					// Channels are cleared before the stream starts so a new recording does not
					// carry over the previous channel list.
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

		// Status states: 0 Stopped and 1 Starting use red, 2 Recording and 3 Stopping use green.
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(0, "Stopped");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(0, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(1, "Starting");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(1, "-fx-control-inner-background: #db3030; -fx-text-fill: white;");
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(2, "Recording");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(2, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
		chartWindowCmdGUI.getTfStreamingStatus().setCaptionForState(3, "Stopping");
		chartWindowCmdGUI.getTfStreamingStatus().setStyleForState(3, "-fx-control-inner-background: #c0ef7a; -fx-text-fill: black;");
		chartWindowCmdGUI.getTfStreamingStatus().setTextField(tfStreamingStatus);
		// Set directly because the button was put in state 0 before the state listener below was
		// added, so that change never reached the text field.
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
		
		chartWindowCmdGUI.getBtnStartStop().setGUIOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				chartWindowCmdGUI.getBtnStartStop().fireCmdAction();
			}
		});

		btnSaveAs.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				saveAllData();
			}
		});
		btnSaveAs.setTooltip(new Tooltip("Save As..."));
	}

}
