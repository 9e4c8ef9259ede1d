package application;

import Channels.ChannelInfoRecord;
import ElraVio.FXChart2d;

import pelnoVo.EnumNavigationCommands;
import pelnoVo.NavigationCommandsList;
import pelnoVo.NavigationCommandsListWrapper;

import valvaVel.SeriesStatisticsView;

import dataSource.DeviceChannels;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import dataSource.StreamStates;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import pattern.PatternEdit;

import properties.AppProperties;

/**
 * FXML Controller class for the Chart window
 *
 */
public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences{
	
    private FXChart2d mainChart2dCanvas;

    private FXChart2d timeline2dCanvas;

    private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);

    // provides context across all chart windows about what recordings are
    // currently being used for a live stream
    private static List<String> runningStreams = Collections
	    .synchronizedList(new LinkedList<String>());


    private ArrayList<String> sampling = new ArrayList<String>();

    @FXML
    private Button btnOutputOnOff;

    @FXML
    private TextField tfOutputStatus;

    @FXML
    private ChoiceBox<String> cbAverageSelector;

    @FXML
    private ChoiceBox<String> cbTriggerSelector;

    // ===============================

    // debug counter flag, cleared by the data read tasks
    boolean debugEnableCount = false;

    AnimationTimer displayUpdateTimer;

    private DeviceChannels deviceChannelsRef = new DeviceChannels();
    
    PatternEdit patternEdit;

    
    // ======================-===============================
    ChartNavigationControls mainNavigation;
    ChartNavigationControls timelineNavigation;

	private boolean autoStartStream;
    // =============================================================


    /**
     * Shared commands list object used to communicate with mainDataIOTask
     */
    private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
    
    private chartUpdateHelper mainView = new chartUpdateHelper();

    /**
     * This is holds the device serial number - it is used to match the
     * recording name
     */

    protected String recordingName = ""; //$NON-NLS-1$

    ChartWindowCmdGUI chartWindowCmdGUI;
    private volatile boolean updateTimelineHighlight = true;

    private volatile boolean suspendUpdateTimelineHighlight = false;

    private SeriesStatisticsView seriesStatisticsView = null;

    private boolean userRecording = false; // default to view

    private LinkedBlockingQueue<SourceDataBufferList> mainChartDataQ = new LinkedBlockingQueue<SourceDataBufferList>();
    private LinkedBlockingQueue<SourceDataBufferList> timelineDataQ = new LinkedBlockingQueue<SourceDataBufferList>();

    private Thread mainChartDataReadTask = null;

    private boolean haveNewMainChartData = false;

    private Thread timelineDataReadTask = null;

    protected LongProperty datasetEndRecNo = new SimpleLongProperty();

    /**
     * Volatile because the poll thread reads these while other threads write them.
     */
    volatile boolean terminatePoll = false;
    volatile boolean pollRunning = false;

    Thread dataPollThread = null;

    private volatile boolean pollDoStartStream = false;
    private volatile boolean pollDoStopStream = false;
    private volatile boolean isPollEnabled = true;

    private BooleanProperty isStreamRunning = new SimpleBooleanProperty(
	    false);

    // ========================= Track Available Threads=============================
    // used to give each created thread a unique name
    private static int threadNumber = 0;

    private volatile boolean closeViewsInProgress = false;


    private String streamFilePath = null;

    boolean headerIsValid = false;
	

	private String streamStateStr = "Stopped";
    
	private TreeFileEntry treeFileEntry;
	
	private TreeDeviceEntry treeDeviceEntry;

	// cached mapping of navigation commands to switch case numbers
	private static int[] $SWITCH_TABLE$pelnoVo$EnumNavigationCommands;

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
    	
	    // A null state matches no branch and leaves the controls unchanged.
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
	cbAverageSelector.setDisable(disabled);
	// The trigger selector is disabled whatever the argument is.
	cbTriggerSelector.setDisable(true); // trigger selection is always disabled
	setRecordChannelsDisabled(disabled);
    }
    
    private void setRecordChannelsDisabled(boolean disabled) {
    }
    
    
   
    
    /**
     * Both navigations always get the same paused state.
     */
    private void setIsPaused(boolean paused) {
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
	// The button is always enabled. Its selection is written only when it differs from the current
	// value.
	rb.setDisable(false);
	if (value != rb.selectedProperty().get()) {
	    rb.selectedProperty().set(value);
	}
    }
    
    
    private void processDataCommand(NavigationCommandsList dataCommandsList) {
    	
		// A null or empty command list does nothing.
		if (dataCommandsList == null || dataCommandsList.isEmpty()) {
			return;
		}

		EnumNavigationCommands edc;
		for(Iterator<EnumNavigationCommands> it = dataCommandsList.getList().iterator(); it.hasNext();)
		{
			edc = it.next();
			// Each case number comes from the mapping table, looked up by the command's ordinal,
			// not from the ordinal itself.
			switch ($SWITCH_TABLE$pelnoVo$EnumNavigationCommands()[edc.ordinal()]) {
                case 1:
                    suspendUpdateTimelineHighlight = true;
                    break;
			    case 2:
			        updateTimelineHighlight = true;
			        break;
				case 3:
					// Element 0 is the start and element 1 the end record of the timeline
					// highlight. The main chart is moved to that range, then told to suspend
					// navigation-window updates.
					long[] recNoRange = timeline2dCanvas.getAreaHighlightRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
					mainDataCommandsList.addCommand(EnumNavigationCommands.SuspendNavigationWindowUpdate);
					break;
			    case 4:
			        mainNavigation.setChartStartRecNo(-1L);
			        break;
			    default:
			        break;
		    }
		}
    }

    private void createMainChartDataReadTask() {

	mainChartDataReadTask = new Thread(new Runnable() {

	    @Override
	    public void run() {
		SourceDataBufferList dataBufferList;
		boolean terminateThread = false;

		while (!terminateThread) {
		    try {
			// take() blocks until a list is queued. An interrupt is printed and the loop keeps
			// waiting.
			dataBufferList = mainChartDataQ.take();
			debugEnableCount = false;
			// An empty buffer list is a status signal, not data: NoDataForRange frees the view,
			// DummyData marks it ready, and any other error code ends this loop and the thread.
			if (dataBufferList.bufferList.size() == 0) {
			    if (dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
				mainChart2dCanvas.mainView.status.setFree();
			    } else if (dataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
				mainChart2dCanvas.mainView.status.setReady();

			    } else {
				terminateThread = true; // any other empty buffer ends this reader
			    }
			    // Skips rendering, so an empty list never replaces the data already shown.
			    continue;
			}
			mainChart2dCanvas.mainView.setDataBufferList(null);
			mainChart2dCanvas.mainView.setDataBufferList(dataBufferList);
			mainChart2dCanvas.createMappedData();
			mainChart2dCanvas.mainView.status.setReady();

			// Set only after createMappedData has finished, so the flag never marks half-mapped
			// data.
			haveNewMainChartData = true;


		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		}
	    }
	}, "CDataRead-" + Integer.toString(threadNumber++));

	mainChartDataReadTask.start();

    }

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
			// Listeners of datasetEndRecNo run on this reader thread, not the FX thread, and fire
			// before the new data is mapped.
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

    private void createDataPoll() {
        dataPollThread = new Thread(new Runnable() {
            public void run() {
                
                pollRunning = true;
                
                while(!terminatePoll){
                    
                    try {
                        // The 15 ms sleep runs before every check, so with no stream source the
                        // loop just keeps waiting.
                        Thread.sleep(15);
                        
                        if( getStreamSource() == null)
                            continue;
                        
                        // A pending start outranks a pending stop, and the device state machine is
                        // polled only when neither is pending. Starting clears isPollEnabled, and
                        // it stays cleared until the stream reports STOPPED.
                        if(pollDoStartStream) {
                        	pollDoStartStream = false;
                        	isPollEnabled = false;
                            getStreamSource().clearStreamData();
                            // Old views are shut down and their annotations saved before the new
                            // stream is initiated.
                            closeViews();

                            // userRecording chooses a persistent stream. Otherwise the stream is a
                            // preview.
                            StreamRecordModes streamMode =  userRecording ? StreamRecordModes.PERSISTENTSTREAM : StreamRecordModes.PREVIEWSTREAM;

                            // A false return resets the stream UI.
                            if(!getStreamSource().initiateStream(AppProperties.getInstance().getArchiveRoot(), recordingName, deviceChannelsRef, streamMode)) {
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
        // Annotations are saved before they are cleared, and both happen before the views are shut
        // down.
        saveAnnotations();  
        clearAnnotations();   // will have to be done whenever views are killed
    	
	    // Cleared in the finally block, so it is true only while views are being shut down, even
	    // if shutdownView throws.
	    closeViewsInProgress = true;


    	try {
    		boolean sourceWasActive = false;
    		// Each chart is handled only if it has a view. With no views, nothing is shut down or
    		// cleared.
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
    // Setting the flag first lets the poll loop exit within one pass plus its 15 ms sleep. The
    // join then waits for that exit.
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
	synchronized (runningStreams) {
	    runningStreams.add(str);
	}

    }

    // provide some context to other chart windows
    private void removeFromRunningList(String str) {
	synchronized(runningStreams) {
	    // List.remove drops only the first equal entry, so a path added twice stays listed once.
	    runningStreams.remove(str);
	}
    }

    // provide some context to other chart windows
    public static boolean isInRunningList(String str) {
	boolean retVal = false;
	synchronized(runningStreams) {
	    // Iterating a synchronizedList needs its lock held by hand, or a concurrent add or remove
	    // can break the loop.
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
        liveSource.getStreamStateStrProperty().addListener(new ChangeListener<String>(){
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                streamStateStr = newValue;
            }
        });
        
        liveSource.getStreamStateProperty().addListener(new ChangeListener<StreamStates>() {

            public void changed(ObservableValue<? extends StreamStates> observable, StreamStates oldValue,
                    StreamStates newValue) {

                // WAITHEADER locks controls that need a stopped stream. HEADERREAD builds views
                // before reading channels. STOPPED undoes both and re-enables device polling.
                switch (newValue) {
                    case WAITHEADER:
                        setStreamControlsToRunningState();
                        setNonStreamableControlsDisabled(true);
                        break;
                    case HEADERREAD:
                    	createViews();
		                // Replaces the channel set, so the next initiateStream in the poll thread
		                // uses the channels from this header.
		                deviceChannelsRef = getStreamSource().deviceChannels;
                        Platform.runLater( () -> { initChannelViews(deviceChannelsRef); } );
                        streamFilePath = liveSource.rwFileSource.fullArchivePath;
                        // The path is listed from HEADERREAD until STOPPED removes it.
                        addToRunningList(streamFilePath);
                        headerIsValid = true;
                        break;
                    case RUNNING:
                        chartWindowCmdGUI.getTfStreamingStatus().setState(2);
                        isStreamRunning.set(true);
                        Platform.runLater( () -> { createAnnotations(); } );
                        break;
                    case STOPPED:
                        isStreamRunning.set(false);
                        chartWindowCmdGUI.getTfStreamingStatus().setState(0);
                        setStreamControlsToStoppedState();
                        setNonStreamableControlsDisabled(false);
                        removeFromRunningList(streamFilePath);
                        saveAnnotations();
                        // Re-enables the device polling that was cleared when the start was
                        // requested.
                        isPollEnabled = true;
          
             
                        break;
                    default:
                        
                        break;
                }
               
            }
            
        });
        
    }


    /**
     * Existing views are shut down before being replaced, and both charts get a view from
     * createView(0).
     */
    private void createViews() {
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

    /**
     * Only the names "5v" and "12v" match, case-insensitively. Other channels get no labels.
     */
    private void initVoltageView(ChannelInfoRecord ci) {
	if(ci.name.toLowerCase().equals("5v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
	}

	else if(ci.name.toLowerCase().equals("12v")) {
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.voltage12V);
	}
    }

    private void initCurrentView(ChannelInfoRecord ci) {
	if (ci.name.toLowerCase().equals("5v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
	}
	else if (ci.name.toLowerCase().equals("12v")) {
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.current12V);
	}
    }

    private void initPowerView(ChannelInfoRecord ci){
	if(ci.name.toLowerCase().equals("5v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
	}
	else if (ci.name.toLowerCase().equals("12v")){
	    ci.setSeriesStatisticsViewLabels(seriesStatisticsView.power12V);
	}
    }
    
    /**
     * Either entry, both or neither may be non-null. All setup for each one is deferred to the FX
     * thread.
     */
    public void linkSource(TreeFileEntry tfe, TreeDeviceEntry tde) {

    	treeFileEntry = tfe;
    	treeDeviceEntry = tde;
    	
	if(treeDeviceEntry != null){
			Platform.runLater(new Runnable(){
		        public void run(){

		        isLiveConnection.set(true);
		        
		        StreamSource liveSource = new StreamSource(treeDeviceEntry.qisIO.connectionBlock, treeDeviceEntry.device, StreamRecordModes.PERSISTENTSTREAM);
		        setStreamSource(liveSource);
		        
		        // Events are attached before the UI is configured, polling begins or autostart
		        // runs, so no state change is missed.
		        attachStreamSourceEvents(getStreamSource());  // we have to be sure this exists prior to using it
		        configureUI(treeDeviceEntry);
		        
			        // Each linkSource call with a device entry starts another poll thread.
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

        	    // The header's average setting is used as an index into sampling, so it must lie
        	    // within sampling's size.
        	    int index = getStreamSource().streamHeader.getAverage();
        	    cbAverageSelector.setValue(sampling.get(index));

        	    deviceChannelsRef = getStreamSource().deviceChannels;
        	    initChannelViews(deviceChannelsRef);
        	   
        	    loadAnnotations();
        	} 
        	catch(IOException e){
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
	
}
