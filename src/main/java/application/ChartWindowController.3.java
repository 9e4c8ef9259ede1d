package application;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;
import ElraVio.StatsWindowController;

import quataLio.QuataLio;
import quataLio.StatsGridController;
import annotations.Annotations;
import pelnoVo.NavigationCommandsList;
import pelnoVo.NavigationCommandsListWrapper;

import dataSource.DeviceChannels;
import dataSource.SourceDataBufferList;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Controller for a chart window with a main chart and a timeline chart. Each chart has its own
 * navigation, options, zoom undo entry, command list and data queue, so the two views request data
 * separately.
 */
public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences{
	
	// charting
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	@FXML private TabPane tabPaneMain;
	@FXML private Tab tabPattern;
	
	private DeviceChannels deviceChannelsRef = new DeviceChannels();
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;
	private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();
	private FXChart2dOptions timelinefxChart2dOptions = new FXChart2dOptions();
	private ZoomUndoEntry timelineZoomUndoEntry = null;
	private ZoomUndoEntry mainZoomUndoEntry = null;
	private NavigationCommandsListWrapper mainDataCommandsList = new NavigationCommandsListWrapper();
	private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();
	private chartUpdateHelper mainView = new chartUpdateHelper();
	private chartUpdateHelper timelineView = new chartUpdateHelper();
	private boolean mainNavigationUpdated = false;
	
	Annotations annotations = null;

	// stats  window
	Stage statsWindow;
	
	private LinkedBlockingQueue<SourceDataBufferList> mainChartDataQ = new LinkedBlockingQueue<SourceDataBufferList>();
	private LinkedBlockingQueue<SourceDataBufferList> timelineDataQ = new LinkedBlockingQueue<SourceDataBufferList>();
	
	protected LongProperty datasetEndRecNo = new SimpleLongProperty();
	private volatile boolean closeViewsInProgress = false;
	
	private void mainDataRefresh() {
		
		// Set while the views are closing. The flag is volatile, so a refresh on another thread
		// sees it and makes no new request.
		if (closeViewsInProgress) {
			return;
		}
		
		// request only if the archive is ready or neither view is currently requesting
			
		if(mainView.isArchiveReady || (mainView.isFree && timelineView.isFree)) {
			
			// One data point per pixel of the drawing area, with the width cut to an int.
			mainNavigation.setPointsInChart((int)mainChart2dCanvas.getDataAreaWidth());

			if(mainNavigation.readNewData() || !mainDataCommandsList.isEmpty()) {
				
				mainNavigationUpdated = true;
				
				// With zero points or a zero zoom nothing is requested, but mainNavigationUpdated
				// stays true, so the timeline still refreshes.
				if((mainNavigation.getPointsInChart() > 0) && (mainNavigation.getZoomLevel() != 0)) {
					mainChart2dCanvas.mainView.status.setFilling();
					mainChart2dCanvas.progressIndicator.armProgressIndicator();
					// A pending zoom undo replaces the current zoom and start record before the
					// request. It is marked actioned so it is applied only once.
					if(mainZoomUndoEntry != null) {
						mainNavigation.setZoomLevel(mainZoomUndoEntry.zoom);
						mainNavigation.setChartStartRecNo(mainZoomUndoEntry.startRec);
						mainZoomUndoEntry.actioned = true;						
					}
					
					// get the command list and null the original list reference
					NavigationCommandsList clonedList = mainDataCommandsList.cloneListAndNull();
					
					double constrainZoom = mainNavigation.getZoomLevel();
					// Zoom levels of 4 or more are cut to a whole display index increment, so 5.7
					// becomes 5.0. Below 4 the fraction is kept, so 2.5 stays 2.5.
					if( constrainZoom >= 4) {
						constrainZoom = (int)constrainZoom;
					}
					
					// The command list was taken and its reference cleared above, so each command
					// set goes with exactly one request.
					mainChart2dCanvas.mainView.requestData(
							mainChartDataQ,
							(int)mainNavigation.getPointsInChart(),
							constrainZoom,									// display index increment
							deviceChannelsRef,
							mainNavigation.getChartStartRecNo(),
							-1L,											// read interval
							clonedList);
				}					
			}
			else {
				mainNavigationUpdated = false;
			}
		}
	}
	
	private void timelineDataRefresh() {
		
		if (closeViewsInProgress) {
			return;
		}
		
		// A request is made only when this view's archive is ready, or when neither view is busy,
		// so the two charts do not request at the same time.
		if(timelineView.isArchiveReady || (mainView.isFree && timelineView.isFree)) {
			
			timelineNavigation.setPointsInChart((int)timeline2dCanvas.getDataAreaWidth());
		
			// The timeline also refreshes when the main chart requested data in this cycle.
			// mainDataRefresh must run first so that mainNavigationUpdated is current.
			if(timelineNavigation.readNewData() || !timelineDataCommandsList.isEmpty() || mainNavigationUpdated){

				if((timelineNavigation.getPointsInChart() > 0) && timelineNavigation.getZoomLevel() != 0) {
					timeline2dCanvas.mainView.status.setFilling();		// set status to "filling"
					timeline2dCanvas.progressIndicator.armProgressIndicator();	// set up the timer to show progress
					
					
					// get the command list and null the original list reference
					NavigationCommandsList clonedList = timelineDataCommandsList.cloneListAndNull();
					
					timeline2dCanvas.mainView.requestData(
							timelineDataQ,
							(int)timelineNavigation.getPointsInChart(),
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
		// A pending timeline undo sets the highlight. Otherwise the highlight follows the last
		// range drawn on the main chart.
		if (timelineZoomUndoEntry != null) {
			timeline2dCanvas.bracketHighlightZone(
					timelineZoomUndoEntry.zoom,
					timelineZoomUndoEntry.startRec,
					timelineZoomUndoEntry.endRec);
			timelineZoomUndoEntry.actioned = true;
		}
		else{
			// If the timeline buffers are not yet set up, the NullPointerException is ignored and
			// the highlight is left as it was.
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
	
	private void loadAnnotations() {
		
		// Load the user types first, then build the annotations from the archive path.
		refreshUserTypes();
		
		// load from file
		annotations = new Annotations(getStreamSource().getArchiveFileBasePath(), getStreamSource().getSamplePeriodUS());
		annotations.loadFromFile();
		
		// link with chart elements
		linkAnnotations();
	}
	
	private void clearAnnotations() {
		
		if (annotations != null) {
			
			// clear from chart
			mainChart2dCanvas.clearAnnotations(annotations);
			timeline2dCanvas.clearAnnotations(annotations);

			// clear internal objects
			
			annotations.clear();
			// With annotations null, a second call does nothing. The user types then go back to
			// the defaults.
			annotations = null;
			
			// change to default user types
			refreshUserTypes();
		}
	}
	
	private void createAnnotations() {
		
		// New annotations use the live file path and replace any existing set, which is first
		// cleared from both charts.
		clearAnnotations();
		annotations = new Annotations(getStreamSource().getLiveFileBasePath(), getStreamSource().getSamplePeriodUS());
		
		linkAnnotations();
	}
	
	private void linkAnnotations() {
		// link with chart elements
		
		mainfxChart2dOptions.setAnnotations(annotations);
		timelinefxChart2dOptions.setAnnotations(annotations);
		
		Globals.annotations = annotations;		// global access
		
		// only setup QuataLio window if visible

		if(getStatsGridWindow() != null && getStatsGridWindow().isVisible()) {
			// The stats grid is set up only while it is visible and asks for it.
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
		if(annotations == null) {
			return;
		}
		annotations.saveToFile();		
	}
	
	private void showStatsWindow() {
		if (statsWindow == null) {
			createStatsWindow();
		}		
		mainfxChart2dOptions.statsController.show();
		mainfxChart2dOptions.statsController.toFront();
	}

	private void createStatsWindow() {
		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = ((Object) mainChart2dCanvas).getClass().getResource("StatsWindow.fxml");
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
		
		// The primary stage owns the stats window. The owner has to be set before the stage is
		// first shown.
		statsWindow.initOwner(Globals.primaryStage);
		
		mainfxChart2dOptions.statsController = (StatsWindowController) fxmlLoader.getController();
		mainfxChart2dOptions.statsController.init(statsWindow, false);
		
	}
	
	private void showStatsGridWindow() {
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
		
		mainfxChart2dOptions.statsGridController.userSelectedRecordNumber.addListener(
				new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {

						long clickRecNo = arg2.longValue();
						// move the main chart to the selected record
						mainChart2dCanvas.releaseAxesScale();
						// Pause main navigation so live updates do not move the chart away from
						// the selected record.
						mainNavigation.setPaused(true);
						mainNavigation.setChartStartRecNo(clickRecNo);					
					}
				});
		
		mainfxChart2dOptions.statsGridController.show();	
		mainfxChart2dOptions.statsGridController.toFront();
	}
	
	private StatsGridController createStatsGridWindow() {

		setStatsGridWindow(new QuataLio(Globals.primaryStage));
		
		return getStatsGridWindow().getController();
	}
	

	
	private void setDebug(boolean enabled) {
		if(enabled) {
			tabPaneMain.getTabs().add(tabPattern);
			tabPaneMain.setVisible(true);
			tabPaneMain.setManaged(true);
			mainChart2dCanvas.setTbNavigation(mainNavigation.toolBar);
			timeline2dCanvas.setTbNavigation(timelineNavigation.toolBar);
		}
		else {
			// When not managed, the hidden tab pane takes up no layout space.
			tabPaneMain.getTabs().remove(tabPattern);
			tabPaneMain.setVisible(false);
			tabPaneMain.setManaged(false);
			mainChart2dCanvas.setTbNavigation(null);
			timeline2dCanvas.setTbNavigation(null);
		}
	}
	
	private void setIcon(Button btn, String iconName) {
		
		Image btnImage = new Image(ChartWindowController.class.getResourceAsStream("icons/"+iconName));
		ImageView imageView = new ImageView(btnImage);
		imageView.setPreserveRatio(true);
		double btnHeight = btn.getHeight();
		// The icon fits 6 pixels below the button's current height, so a 30 pixel button gets a 24
		// pixel icon.
		imageView.setFitHeight(btnHeight - 6);
		btn.setGraphic(imageView);
	}
	
	private void initHandlers() {
		initKeyHandlers();
		initMainChartHandlers();
		initTimelineHandlers();
	}
}
