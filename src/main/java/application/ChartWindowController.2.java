package application;

import ElraVio.ChartColorMap;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import annotations.AnnotationData;
import cmdGUI.cmdGUIThreadUpdateCall;

import dataSource.DeviceChannels;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import properties.AppProperties;
import src.com.quarch.utils.DebugUtil;

public class ChartWindowController implements
		SaveAsInterface, StreamingInterface, StreamingPreferences {

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
   
	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
	
	// averagings
	private ArrayList<String> averagings = new ArrayList<>();
	// sample periods shown in the averaging selector, matching averagings by index
	private ArrayList<String> sampling = new ArrayList<>();
	
	@FXML
	private ToggleButton tbtnAnnotate;
	
	@FXML
	private ChoiceBox <String> cbAverageSelector;

	@FXML
	private ChoiceBox <String> cbTriggerSelector;

	
	@FXML
	private Label streamStateLabel;

	@FXML
	private Label lbFPS;

	@FXML
	private SplitPane chartWinSplitPane;
	
	/******************************************************
	 * Container of the main chart canvas
	 ****************************************************/
        @FXML private Pane innerChartWinChartPane; 
        /******************************************************
        * The Key container for the Chart in innerChartWinChartPane
        ****************************************************/
       @FXML private HBox hbChartKeys;    
     
       
 	/******************************************************
	 * The Timeline control
	 ****************************************************/

	@FXML private Pane innerChartWinTimelinePane; 	
	
	// Gui Timer
	AnimationTimer displayUpdateTimer;
	
	private DeviceChannels deviceChannelsRef = new DeviceChannels();	

	private int timelineSkipFrameCount = 10;

	private ChartColorMap colorMap = new ChartColorMap(); 
	
	// Navigation controls handles
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;
	
	// Auto start a recording
	private boolean autoStartStream;

	// chart options
	private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
	private FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();

	private ZoomUndoEntry timelineZoomUndoEntry = null;
	private ZoomUndoEntry mainZoomUndoEntry = null;
	public IntegerProperty notifyUserTypesClear = new SimpleIntegerProperty(0);
    
	
	private chartUpdateHelper mainView = new chartUpdateHelper();
	private chartUpdateHelper timelineView = new chartUpdateHelper();

	
	// Name of the current recording
	protected String recordingName = "";
	

	ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> cmdGUIUpdateQueue = new ConcurrentLinkedQueue<cmdGUIThreadUpdateCall>();

		
	ChartWindowCmdGUI chartWindowCmdGUI;
	
	
	@FXML
	protected void initialize() {
		
		
		lbFPS.setText("");		
		
		
		Globals.saveClass = this;
		Globals.streamingInterfaceClass = this;


		// Globals.chartWindowCmdGUI has to be set before this FXML is loaded. Its GUI updates come
		// through cmdGUIUpdateQueue.
		this.chartWindowCmdGUI = Globals.chartWindowCmdGUI;
		this.chartWindowCmdGUI.setGuiUpdateQueue(this.cmdGUIUpdateQueue);
		this.recordingName = "";
		
		this.setStreamSource(null);

		// averagings and sampling must keep the same length and order. The selector shows
		// sampling, and the same index picks the averaging sent to the device. For example,
		// "256uS" is index 6, which sends "64".
		Collections.addAll( this.averagings, "0", "2", "4", "8", "16", "32", "64", "128", "256", "512", "1k", "2k", "4k", "8k", "16k", "32k" );
		Collections.addAll( this.sampling, "4uS", "8uS", "16uS", "32uS", "64uS", "128uS", "256uS", "512uS", "1mS", "2mS", "4mS", "8mS", "16mS", "33mS", "66mS", "131mS" );
		
		cbAverageSelector.setItems( FXCollections.observableArrayList( sampling ) );			
		cbTriggerSelector.setItems( FXCollections.observableArrayList( "PATTERN", "POWER", "MANUAL", "EXTERNAL" ) );
		
		cbAverageSelector.setValue("256uS");
						
		{	
			// prepare color map
			
			ChartColorMap cm = AppProperties.getInstance().getColorMap();
			
			// The change property is copied before clearing. The map is then refilled under the
			// chart's own key names from the application's series colours.
			colorMap.copyChangeProperty(cm);
			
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
			
			// Aliases are set on the application map's entries, which are the same entries put
			// into colorMap above.
			cm.get("series01").setAlias("5V Voltage");
			cm.get("series02").setAlias("5V Current");
			cm.get("series03").setAlias("5V Power");

			cm.get("series04").setAlias("12V Voltage");
			cm.get("series05").setAlias("12V Current");
			cm.get("series06").setAlias("12V Power");
		}	
		
		
		initColorMapTreeview();
		
	
		
		initControls();
		

		Image annotationIcon = new Image( ChartWindowController.class.getResourceAsStream("icons/ic_speaker_notes_white_18pt.png")  );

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
		

		this.mainChart2dCanvas = new FXChart2d(this.innerChartWinChartPane, this.hbChartKeys,  this.colorMap, mainfxChart2dOptions);
		mainChart2dCanvas.getGraphicsContext2D().setFill(Color.GREEN);
		
		mainChart2dCanvas.getGraphicsContext2D().fillRect(0,0, mainChart2dCanvas.getWidth(), mainChart2dCanvas.getHeight());
		
		innerChartWinChartPane.getChildren().add(this.mainChart2dCanvas);
		
		
		// The main toolbar's horizontal offset follows the timeline toolbar's offset.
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
		this.timeline2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty().bindBidirectional(this.mainChart2dCanvas.xCursors.get(1).getCalculatedRecNumberProperty());
		
      
        initHandlers();
        initRecordingTab();
        initCanvasContextMenus();

	    this.createStatsWindow();
      
      
      // Load properties
      
      this.autoStartStream = AppProperties.getInstance().isAutoStartStream();

      
      {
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
      
      // Registered after the default value is set, so the default sends no averaging command.
      // Later index changes, including ones made by the display timer, send the averaging at that
      // index. This needs a stream source to be set.
      cbAverageSelector.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
    	  @Override public void changed(ObservableValue ov, Number oldValue, Number new_value) {
    		  

    		  {
    			  if( new_value.equals(oldValue) )
    				  return;
    			  
    			  int index = new_value.intValue();
    			  
    			  DebugUtil.debugMsgln( oldValue.toString() + " " + new_value.toString() + " " + getStreamSource().cmdSetAveraging(averagings.get(index) ) );    			  
    			  pollAverageSelectorIdx();
    		  }
    	  }
      });

      cbTriggerSelector.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
    	  @Override public void changed(ObservableValue ov, String oldValue, String newValue) {
    		  
    		  if( newValue.equals(oldValue) )
    			  return;
    		  
    		  
    		  getStreamSource().cmdSetRecTriggerMode( newValue );
    		  // Recording the sent mode keeps the timer from putting back an older device value.
    		  recTrigModeDeviceValue = newValue;
       		  
    	  }
      });
      

      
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
      
      displayUpdateTimer = new AnimationTimer() {
  		private final DecimalFormat df1 = new DecimalFormat("0.##");
  		
  		@Override
  		public void handle(long now) {
  			
  			/** ----------------------------------------------
  			 * Execute the items queued in cmdGUIUpdateQueue on the GUI thread.
  			 ---------------------------------------------- */
  			

  			for( cmdGUIThreadUpdateCall guiUpdate : cmdGUIUpdateQueue ) {
  				
  				guiUpdate.execute();					
  				
  			} 
  			
  			
  			// A selector whose dropdown is open is not overwritten by the device value, so a
  			// choice in progress is kept.
  			if( cbAverageSelector.isShowing() == false && averagingDeviceValue != null )
  			{
  				// averagingDeviceValue has to be one of the strings in averagings. indexOf gives
  				// -1 for any other string, and sampling.get(-1) throws.
  				int index = averagings.indexOf(averagingDeviceValue);
  				 cbAverageSelector.setValue( sampling.get( index ) );
  			}

  			if( cbTriggerSelector.isShowing() == false && recTrigModeDeviceValue != null )
  			{
  				cbTriggerSelector.setValue(recTrigModeDeviceValue);
  			}
  			
  			if( streamStateStr != null ) {
	  			if(streamStateLabel.getText().equals(streamStateStr) == false)
	  		    	streamStateLabel.setText(streamStateStr);	
  			}

  			
  			getchannelEnableListResponse();
  			mainChart2dCanvas.setYAxes( deviceChannelsRef, false );
  			timeline2dCanvas.setYAxes( deviceChannelsRef, true );
  	  			  			
  			mainChart2dCanvas.progressIndicator.tickleProgressIndicator();
  			timeline2dCanvas.progressIndicator.tickleProgressIndicator();
  			
  			
  			// Both helpers are marked busy at the start of every frame. The refresh methods set
  			// them free again only once their view's status is free, so the next read waits for
  			// the current frame.
  			mainView.isFree = false;
  			mainView.isArchiveReady = false;
  				
  			timelineView.isFree = false;
  			timelineView.isArchiveReady = false;

  			// Undo entries are dropped only when both charts have acted on them, so neither chart
  			// loses a pending zoom undo.
  			if( mainZoomUndoEntry != null && timelineZoomUndoEntry != null
  					&& mainZoomUndoEntry.actioned && timelineZoomUndoEntry.actioned ) {
  			    mainZoomUndoEntry = null;
  			    timelineZoomUndoEntry = null;
  			}
  		

  			updateCharts();  			
  			
  			// The flag is captured and cleared before drawing. A snapshot is taken only after a
  			// draw that had new main chart data.
  			final boolean newData = haveNewMainChartData;
  			haveNewMainChartData = false;

  			mainChart2dCanvas.mainDraw(mainNavigation.getxAxisMode());
  			
  			if( wantSnapshot && newData ) {
  				wantSnapshot = false;
  				takeSnapshot( chartWinSplitPane, timeline2dCanvas.mainView.roFileSource.fullArchivePath, true);
  			}
  			
  			timeline2dCanvas.mainDraw(timelineNavigation.getxAxisMode());
  			
  		}
  	};
  	
  	displayUpdateTimer.start();
  	

  	// Each read task is created only once, even if initialize runs again.
  	if( mainChartDataReadTask == null )
  		createMainChartDataReadTask();

		if (timelineDataReadTask == null) {
			createTimelineDataReadTask();
		}
  	

	// Listeners fire only on a value change, so a caller has to set a different value to clear the
	// user types.
	notifyUserTypesClear.addListener( new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
			AnnotationData.getInstance().userTypes.getUserTypeObjects().clear();
			AnnotationData.getInstance().userTypes.getAnnotationUserTypes().clear();
			AnnotationData.getInstance().userTypes.getCommentUserTypes().clear();
		}});
}

	private void updateCharts() {
		this.mainViewRefresh();
		// The timeline refreshes only after the main view is initialised, or at any time for a
		// live source.
		if( mainViewInitialised || this.isLiveConnection.get() == true )
			this.timelineViewRefresh();
		
		// The highlight is repositioned when flagged, and on every frame while a live source is
		// paused.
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

		if( this.mainChart2dCanvas.mainView != null )
		{
			
			if( this.mainChart2dCanvas.mainView.status.isFree() == true ) {
				
				try {
					
					// stop progress indicator
		  			mainChart2dCanvas.progressIndicator.disarmProgressIndicator();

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
					// The NullPointerException is only printed. The view is still released below,
					// so reading of the next frame continues.
					e.printStackTrace();
				}
	  			
	  			// enable reading next frame 
				this.mainView.isFree = true;
	  			// Only an archive source is marked ready. A live source leaves isArchiveReady
	  			// false.
	  			this.mainView.isArchiveReady = !this.isLiveConnection.get();
	  			
			}
			
		} else {
			
			// create the new view
			if( this.getStreamSource() != null ) {

				// get first frame of data
				if( this.isLiveConnection.get() == false )
				{
					if( this.getStreamSource().isValid() ) {

						// An archive view starts at record 0. The live branch below uses
						// createView() with no argument.
						this.mainChart2dCanvas.mainView = this.getStreamSource().createView(0);
						
						this.mainChart2dCanvas.setYAxes(this.deviceChannelsRef, false);
						
						// set channels on / off
						setActiveChannels();						
						
						
						// Zoom and start position are set on a later run of the FX thread.
						// mainViewInitialised becomes true only there, and it gates the timeline
						// refresh in updateCharts.
						Platform.runLater(new Runnable() {
							
							@Override
							public void run() {
					   			// get max number of points in chart
					   			ChartWindowController.this.mainNavigation.setPointsInChart( (int) ChartWindowController.this.mainChart2dCanvas.getDataAreaWidth() );
				   			
					   			long streamFirst = ChartWindowController.this.getStreamSource().getFirstRecordNumber();
					   			long streamLast = ChartWindowController.this.getStreamSource().getLastRecordNumber();	
					   			
					   			long streamSize = streamLast - streamFirst;				   			
					   			
					   			// 3145728 is 3 x 1024 x 1024 records. A larger stream is treated
					   			// as this size for the initial zoom, and the timeline is set to
					   			// zoom level 1024. For example, 10,000,000 records become
					   			// 3,145,728.
					   			long limitStreamSize = 3145728;
					   			
					   			if( streamSize > 3145728 ) {
					   				streamSize = 3145728;
					   				
					   				ChartWindowController.this.timelineNavigation.setZoomLevel(1024d);
					   			}
					   			
					   			// Set zoom so that the main chart shows 10% of the stream
					   			long tenPC = streamSize / 10;
					   			
					   			double areaWidth = ChartWindowController.this.timeline2dCanvas.getDataAreaWidth();
					   			
					   			// Records per pixel that make the main chart span a tenth of the
					   			// stream. For example, 3,145,728 records give tenPC 314,572, which
					   			// over a 1000 pixel data area is a zoom of about 314.6.
					   			double reqZoom =  ( tenPC ) /  areaWidth;
					   					
					   		
					   			ChartWindowController.this.mainNavigation.setZoomLevel( reqZoom );
					   			
					   			double actZoom = ChartWindowController.this.mainNavigation.getZoomLevel();
					   			
					   			// The navigation may settle on a coarser zoom than requested. The
					   			// highlight span is then widened to what the chart actually shows,
					   			// so the centring below stays correct.
					   			if( reqZoom < actZoom ) {
					   				// highlight that much as possible
					   				tenPC = (long) ( actZoom * areaWidth);
					   			}
					   			
		
					   			
					   			// Centres the main chart's span in the stream. For example, first
					   			// record 0, size 1,000,000 and tenPC 100,000 give a start of
					   			// 450,000.
					   			long highLightStart = streamFirst + (streamSize - tenPC) / 2;
		
					   			ChartWindowController.this.mainNavigation.setChartStartRecNo( highLightStart );
		
					   			ChartWindowController.this.mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
					   			
					   			mainViewInitialised = true;
							}
						});
						
				   	}
				} else {
					// need to keep trying, new data coming in
					mainViewInitialised = false;
					
					// A live main view needs a valid source, at least one written record and a
					// valid header. Until then, a view creation is tried every frame.
					if( this.getStreamSource().isValid() && this.getStreamSource().lastWriteRecordSize.get() > 0 && this.headerIsValid ) {
						this.mainChart2dCanvas.mainView = this.getStreamSource().createView();
						this.mainChart2dCanvas.setYAxes(this.deviceChannelsRef, false);
						this.mainChart2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
					}
					
				}
			}
			
		}

	}

	private void timelineViewRefresh() {
		
		if( this.timeline2dCanvas.mainView != null ) {
						
			if( this.timeline2dCanvas.mainView.status.isFree() == true ) {

				
				try {
					
					// stop progress indicator
		  			timeline2dCanvas.progressIndicator.disarmProgressIndicator();
		  			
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
		  	  			// As for the main view, only an archive source is marked ready.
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

						this.timelineNavigation.setPointsInChart( (int) this.timeline2dCanvas.getDataAreaWidth() );
						this.timeline2dCanvas.setYAxes(this.deviceChannelsRef, true);
						// The timeline view always starts at record 0 so that it covers the whole
						// dataset.
						this.timelineNavigation.setChartStartRecNo( 0 );	
	
						this.timeline2dCanvas.enableAnnotations(tbtnAnnotate.isSelected());
		
						// set channels on / off
						setActiveChannels();						
						
					}
				} else {
				
					// try and create a live view
				
					if( --timelineSkipFrameCount <= 0 ) {
					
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
		 * volatile so that a write from another thread is seen by the display timer.
		 */
		private volatile boolean updateTimelineHighlight = true;
		
		private boolean wantSnapshot = false;

	private boolean mainViewInitialised = false;
    
	private boolean haveNewMainChartData = false;
	private Thread mainChartDataReadTask = null;

	private Thread timelineDataReadTask = null;
		
		boolean headerIsValid  = false;
	  	
	 /**
	  * Label text shown until the stream reports a state.
	  */
	 private String streamStateStr = "Stopped";
 

	private String averagingDeviceValue = null;
	private String recTrigModeDeviceValue = null;
	  	
}
