package application;
import ElraVio.FXChart2d;
import annotations.Annotations;

import telvaLio.ChAxisNamedDoublePair;

import pelnoVo.EnumNavigationCommands;
import pelnoVo.NavigationCommandsListWrapper;
import dataSource.SaveDataStruct;
import dataSource.StreamSourceView;

import lanmeLia.LanmeLia;
import belbeVel.Quadrents;
import java.io.File;
import java.util.ArrayList;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.FileChooser;

import properties.AppProperties;

public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {
	
    /*
     * FXChart2d canvas for the main chart and the timeline
     */	
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	@FXML
	private ToggleButton  tbtnAnnotate;

    /*
     * Command and control classes for the interaction between the two charts
     */
	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;
    private NavigationCommandsListWrapper timelineDataCommandsList = new NavigationCommandsListWrapper();
	private chartUpdateHelper mainView = new chartUpdateHelper();

	/*
	 * Annotations for the file
	 */
	Annotations annotations = null;
	
    /*
     * Variables for managing user interaction with the timeline area
     */
	private double dragStartTimelineY = 0.0;
	/**
	 * Non-null only while a new region is being drawn, from press to release.
	 */
	private Point2D dragStartTimelinePoint = null;
	private Point2D dragEndTimelinePoint = null;
	/**
	 * Non-null only while the whole highlight is being moved, from press to release.
	 */
	private Point2D dragTimelineHighlight = null;
	// Annotation and comment creation
	private ContextMenu mainChart2dContextMenu = new ContextMenu();		
	// Save range
	private ContextMenu timelineContextMenu = new ContextMenu();

	/**
	 * Holds the press point and the quadrant for an edge resize. The point is replaced on every
	 * drag event.
	 */
	class HighlightControl {
		public Point2D point; 
		public Quadrents quadrent;
		
		public HighlightControl(Point2D point, Quadrents quadrent) {
			this.point = point;
			this.quadrent = quadrent;
		}
	}
	/**
	 * Non-null only from a press on a highlight edge until release.
	 */
	private HighlightControl timelineHighlightControl = null;
    
    /*
     * File Save Structures
     */
    private SaveDataStruct saveDataStruct;
    private SaveAsProgressDialog showSaveStatusDialog;
    AnimationTimer saveAsAnimationTimer;
    
    /*
     * Stream capture flags
     */
    private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
	
	/*
	 * Handle timeline canvas mouse and areaselect handling
	 */
	private void initTimelineHandlers() {

		timeline2dCanvas.hasResizedProperty.addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {				
				// Only a change to true posts a window update, and it is queued on the FX thread
				// through runLater.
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
			public void handle(MouseEvent t) {
				// The cursor is set on the whole scene, so the exit handler must reset it.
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
			public void handle(MouseEvent t) {
				// Close any context menu that is still open
				if (timelineContextMenu.isShowing()) {
					timelineContextMenu.hide();
				}
				// The menu check does not return, so a primary click still falls through to the
				// click handling below.
				if (t.isPopupTrigger() || t.getButton().equals(MouseButton.SECONDARY)) {
					// Get the core GUI container for the FXChart2d object.
					LanmeLia ec = timeline2dCanvas.getMouseEventArea();			    	
					// Show the context menu
					timelineContextMenu.show(ec, t.getScreenX(), t.getScreenY());
				}
				// Handle the mouse position complexity
				if (t.getButton().equals(MouseButton.PRIMARY)) {
					// THe mouse is down and I need to know if it's a single click, for panning,
					//  or a double click, a activation of a highlight area range
					if (t.getClickCount() == 2) {
		            	double x = t.getX();
		            	// Set X pos and move pan cursor to there
		              	double clickRecNo = timeline2dCanvas.xToRecNumber(x);
		              	mainChart2dCanvas.releaseAxesScale();
		              	// Set pause then set the x pos after stream resumed
		              	mainNavigation.setPaused(true);
		              	mainNavigation.setChartCentreRecNo((long)clickRecNo);
		              	timeline2dCanvas.maximiseHighlightDataAreaYHeight();
		              	// The new highlight is a tenth of the data area wide and centred on the
		              	// click, e.g. width 800 and x = 30 give tenPC = 80 and newX = max(30 - 40,
		              	// 0) = 0. Only the left edge is clamped here.
		              	double divFactor = 10;
		              	double tenPC = timeline2dCanvas.getDataAreaWidth() / divFactor;
		              	double newX = Math.max(x - (tenPC / 2), 0);
		              	timeline2dCanvas.adjustHighlightDataAreaXWidth(newX, tenPC);
		              	long[] recNoRange = timeline2dCanvas.getAreaHighlightRecordRange();
		              	// I want to jump into an area, if already panning
						mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
					} else {
						// This is a single click, pass to the chart 2d object
						mainChart2dCanvas.handledByLanmeLia(t);			
					} 
				}
			}});		    	
		
		/*
		 * Handle resize or move drag for the range see
		 */
		timeline2dCanvas.setDataAreaOnMouseDragged(new EventHandler<MouseEvent>() {			
			public void handle(MouseEvent t) {
				// Drag precedence: moving or edge-resizing an existing highlight, then drawing a
				// new region from the press point, then edge control from a quadrant press.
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
						// Without Control held the highlight moves only horizontally.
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
					// The reference point moves with each event so that every delta is relative to
					// the previous drag event, not to the press.
					dragTimelineHighlight = new Point2D(t.getX(), t.getY());					
				} else if (dragStartTimelinePoint != null) {
					timeline2dCanvas.setHighlightDataAreaDragging(true);
					dragEndTimelinePoint = new Point2D(t.getX(), t.getY());
					timeline2dCanvas.highlightDataAreaRegionDraw(dragStartTimelinePoint, dragEndTimelinePoint, true);
				} else if (timelineHighlightControl != null) {
					timeline2dCanvas.actionHighlightDataArea(
							t.getX() - timelineHighlightControl.point.getX(), 
							t.getY() - timelineHighlightControl.point.getY(), 
							timeline2dCanvas.getHighlightDataAreaCursor());					
					// Same incremental delta as the highlight move above.
					timelineHighlightControl.point = new Point2D(t.getX(), t.getY());
				}					
			}});
		
		timeline2dCanvas.setDataAreaOnMouseReleased(new EventHandler<MouseEvent>() {			
			public void handle(MouseEvent t) {
				// Every drag mode is cleared on release, so the next press alone decides the mode.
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
			public void handle(MouseEvent t) {
				if (timeline2dCanvas.isPointInHighlightDataArea(t.getX(), t.getY())) {
					timeline2dCanvas.setHighlightDataAreaDragging(true);
					// Make sure we aren't in on of the edge areas
					Quadrents quad = timeline2dCanvas.isPointInHighlightDataActiveArea(t.getX(), t.getY());
					// qI to qIV mean the press is on an edge region and starts a resize through
					// HighlightControl. Any other value moves the whole highlight.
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
					// Starts a new region draw; the drag handler draws from this point.
					dragStartTimelinePoint = new Point2D(t.getX(), t.getY());
				}
			}});			
    	
    	/*
    	 * Cursor drag position changes are ignored
    	 */
    	timeline2dCanvas.setXCursorOnDragPositionChange(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0,	Number oldValue, Number newValue) {
			}});
    	
    	/*
    	 * Handle the event of scrolling inside the data area
    	 */
    	timeline2dCanvas.setDataAreaOnScroll(new EventHandler<ScrollEvent>(){
			@Override
			public void handle(ScrollEvent event) {
				// Scrolling pans only while the timeline is paused. A negative delta pans left,
				// anything else pans right.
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
				// Only changes made during a drag with a visible highlight reach the main chart. X
				// and width changes set the record range, Y and height changes set the Y scale.
				if (timeline2dCanvas.isHighlightDataAreaVisible() && 
					timeline2dCanvas.isHighlightDataAreaDragging()) {
					long recNoRange[] = timeline2dCanvas.getAreaHighlightRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
				}
			}});
    	
    	timeline2dCanvas.addAreaHighlightYPos(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0,	Number arg1, Number arg2) {
				if (timeline2dCanvas.isHighlightDataAreaVisible() &&
					timeline2dCanvas.isHighlightDataAreaDragging()) {
					ArrayList<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.getAreaHighlightYScaleData();
					mainChart2dCanvas.setYScaleMinMax(scaleData);
				}
			}});

		timeline2dCanvas.addAreaHighlightWidth(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
		    	if (timeline2dCanvas.isHighlightDataAreaVisible() &&
		    			timeline2dCanvas.isHighlightDataAreaDragging()) {
		    		long recNoRange[] = timeline2dCanvas.getAreaHighlightRecordRange();
					mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
		    	}
			}});

		timeline2dCanvas.addAreaHighlightHeight(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> arg0, Number arg1, Number arg2) {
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
				// Save Region is disabled while a stream runs and enabled again when it stops.
				miSaveRegion.setDisable(arg2);
			}
		});
	}
	
	/*
	 * Save all of the data
	 */
	@Override
	public void saveAllData() {		
		preSaveTidyUp();		

		// Saves the whole record range, after the same pre-save step as a region save.
		long range[] = timeline2dCanvas.getFullRecordRange();
		saveRange(timeline2dCanvas.mainView, range);
	}

	private void showSaveStatus() {
		showSaveStatusDialog = new SaveAsProgressDialog(Globals.primaryStage);
		showSaveStatusDialog.show();
	}

	private void saveRange(StreamSourceView sourceView, long[] range) {
		FileChooser fileChooser = new FileChooser();
		// Set extension filter
    	FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(AppProperties.filesSetIDNameString, "*." + AppProperties.filesSetIDExtension);
    	fileChooser.getExtensionFilters().add(extFilter);
    	File selectedFileNanme = fileChooser.showSaveDialog(Globals.primaryStage);
    	
    	if (selectedFileNanme != null) {
    		// So save data set
    		String dstRecordingName = selectedFileNanme.getName();
    		// The target directory is the chosen name without its extension
    		File targetDir = new File(selectedFileNanme.getParent()  + AppProperties.fileSeparator +
    								  dstRecordingName.substring(0, dstRecordingName.length() - AppProperties.filesSetIDExtension.length() - 1));
    		// The directory name drops the extension and its dot from the chosen name, e.g.
    		// "run1.abc" with extension "abc" gives 8 - 3 - 1 = 4 characters, so "run1". An
    		// existing directory of that name stops the save rather than merging into it.
    		if (!targetDir.exists()) {
    			// Does not exist. Create it
    			if (targetDir.mkdirs()) {
    				saveDataStruct = new SaveDataStruct(range[0], range[1], targetDir, dstRecordingName, annotations);
        			saveDataStruct.currentDestFileName.addListener(new ChangeListener<String>() {
        				@Override
        				public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
        					// Show the latest file name in the progress dialog
        					Platform.runLater(new Runnable() { public void run() { 
        						// Both this update and the close at completion are posted with
        						// runLater, so the dialog may already be closed and nulled when
        						// this runs.
        						if (showSaveStatusDialog != null) {
        							showSaveStatusDialog.updateLastFileName(newValue);
        						}
        					}});
        					try {
    							// Sleeps 200 ms (100 * 2) on whichever thread changed the file
    							// name, once for every new name, before that thread can go on.
    							Thread.sleep(100 * 2);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
        				}
        			});
    				saveDataStruct.complete.addListener(new ChangeListener<Boolean> () {
    					@Override
    					public void changed(final ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean newValue) {
    						if (newValue == true) {
    							// I have completed the saving so tidy up
    							Platform.runLater(new Runnable() { public void run() { 
    	    								// Runs on the FX thread. The dialog and timer are
    	    								// nulled here and rebuilt by the next save.
    	    								showSaveStatusDialog.close();
    	    								showSaveStatusDialog = null;
    	    								saveAsAnimationTimer.stop();
    	    								saveAsAnimationTimer = null;
    	    						}});
    						}
    					}
    				});  				

    				// Called once per frame on the FX thread, polling the save counters into the
    				// dialog until completion stops it.
    				saveAsAnimationTimer = new AnimationTimer() {										
    					@Override
    					public void handle(long now) {
    						// Refresh the progress dialog
    						showSaveStatusDialog.setCurrentFilePercentage(saveDataStruct.fileCopyPercent.get());
    						showSaveStatusDialog.setFileProgress(saveDataStruct.fileCount.get(), saveDataStruct.numberOfFiles.get());
    					}
    				};    				
    				// The dialog must exist before the timer starts, because the timer's handle
    				// reads it with no null check. Both listeners are attached before saveRangeAs
    				// so no early progress or completion change is missed.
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

}
