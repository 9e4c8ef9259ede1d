/*
 * Recording preferences page. The constructor loads the FXML, initialises its controller and
 * attaches listeners that write every widget change straight into AppProperties: end-of-recording
 * action, archive directory, minimum free space with its units, and image format. onBeforeShow
 * calls saveInitialValues, which snapshots the current properties and pushes them into the
 * widgets. restoreInitialValues writes that snapshot back to both the properties and the widgets,
 * so a cancelled edit returns to the values seen when the page opened. If loading fails, the stack
 * trace is printed and the listeners are not attached.
 */
package appPreferences;

import application.Globals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.Alert;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.util.converter.IntegerStringConverter;

import properties.AppProperties;
import properties.EndRecordingAction;
import properties.PreferencesEditItem;

import src.com.quarch.utils.DataSize;

public class RecordingPrefs extends PreferencesEditItem 
{	
	private RecordingPrefsController controller;


	/**
	 * Snapshot fields: saveInitialValues fills them and restoreInitialValues writes them back.
	 */
	private EndRecordingAction save_EndRecordingAction;
	
	private String 	save_ArchiveRoot;
	/**
	 * Holds the value as AppProperties returns it, the raw figure produced by setMinSpace, not the
	 * spinner number.
	 */
	private long  	save_MinimumFreeSpage;
	private String  save_ImageFormatStr;
	
	
	
	public RecordingPrefs()
	{
	    name = "Recording";
		
	    FXMLLoader fxmlLoader = new FXMLLoader();
        URL url = this.getClass().getResource("RecordingPrefs.fxml");
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
                
        try 
        {
			// The location is set as well as the stream, so relative references in the FXML
			// resolve; getController returns the controller only after load.
			pane = (AnchorPane) fxmlLoader.load(url.openStream());
			controller = fxmlLoader.getController();
			// Initialised before any listener is attached, so populating the widgets does not
			// trigger property writes.
			controller.initalise();
			
			
			// Each of the three radio buttons maps to one EndRecordingAction; a toggle that
			// matches none of them leaves the property unchanged.
			controller.rbGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() 
			{
		          @Override
		          public void changed(ObservableValue<? extends Toggle> observable, Toggle old_toggle, Toggle new_toggle) 
		          {
		              if (new_toggle.equals(controller.rbRecordingDelete))
		              {
		            	  AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.DELETE);
		              }
		              if (new_toggle.equals(controller.rbRecordingPreserve))
		              {
		            	  AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.PRESERVE);
		              }
		              if (new_toggle.equals(controller.rbRecordingPromptUser))
		              {
		            	  AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.PROMPT);
		              }
		          }
				});    

			
			controller.btnRecordingDirectoryBrowse.setOnAction(new EventHandler<ActionEvent>() {
				 
	            @Override
	            public void handle(final ActionEvent event) 
	            {
	                final DirectoryChooser directoryChooser = new DirectoryChooser();
	                // Browsing starts at the current archive root.
	                directoryChooser.setInitialDirectory(new File(AppProperties.getArchiveRoot()));
	                final File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);
	                
	                // A cancelled dialog returns null and changes nothing; a directory that
	                // isPathRW rejects raises an error alert and leaves the root as it was.
	                if (selectedDirectory != null) 
	                {
		                if(AppProperties.getInstance().isPathRW(selectedDirectory))
		                {
		                	AppProperties.setArchiveRoot (selectedDirectory.getAbsolutePath());
			                // The text area is refilled from the stored value, so it shows exactly
			                // what was saved.
			                controller.taRecordingDirectory.setText(AppProperties.getArchiveRoot());
		                }
		                else
		                {
		                	Alert alert = new Alert(Alert.AlertType.ERROR);
		                	alert.setTitle("Error");
		                	alert.setHeaderText("Cannot Write to Selected Directory [" + selectedDirectory.getAbsolutePath() + "] ");
		                	alert.setContentText("");
		                	alert.showAndWait();
		                }
	                }
	            }});
			        
			
			NumberFormat format = NumberFormat.getIntegerInstance();
			// Accepts an edit only if the whole new text parses as an integer: "12a" stops at
			// index 2 of 3 and is rejected, and empty text stops at index 0 and is rejected too.
			// Caret and selection changes pass through untouched.
			UnaryOperator<TextFormatter.Change> filter = c -> {
			    if (c.isContentChange()) {
			        ParsePosition parsePosition = new ParsePosition(0);
			        // NumberFormat evaluates the beginning of the text
			        format.parse(c.getControlNewText(), parsePosition);
			        if (parsePosition.getIndex() == 0 ||
			            parsePosition.getIndex() < c.getControlNewText().length()) {
			            // reject if parsing the complete text failed
			            return null;
			        }
			    }
			    return c;
			};

			// Converts between the text and an Integer, starting at 0, with the filter above
			// guarding every edit.
			TextFormatter<Integer> numFormatter = new TextFormatter<>(
			    new IntegerStringConverter(), 
			    0, 
			    filter);
			
			controller.spinFreeSpaceValue.getEditor().setTextFormatter(numFormatter);
			
			controller.spinFreeSpaceValue.valueProperty().addListener (new ChangeListener<Integer> ()
			{
		          @Override
		          public void changed (ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) 
		          {
		        	  // With no units selected the value cannot be converted, so nothing is stored
		        	  // yet.
		        	  if (controller.cbFreeSpaceUnits.getSelectionModel().getSelectedItem() != null)
		        	  {
		        		  // DataSize converts the number and unit name into one raw amount, which
		        		  // is stored as a long.
		        		  setMinSpace (newValue, controller.cbFreeSpaceUnits.getSelectionModel().getSelectedItem());
		        	  }
		          }	
			});
			
			
			// Together with the spinner listener, this makes a change to either the number or the
			// units re-store the combined amount.
			controller.cbFreeSpaceUnits.getSelectionModel().selectedItemProperty().addListener (new ChangeListener<String> ()
			{
		          @Override
		          public void changed (ObservableValue<? extends String> observable, String oldValue, String newValue) 
		          {
		        	  if (newValue != null)
		        	  {
		        		  setMinSpace (controller.spinFreeSpaceValue.getValue(), newValue);
		        	  }
		          }	
			});
			
			controller.cbImageFormat.getSelectionModel().selectedItemProperty().addListener (new ChangeListener<String> ()
			{
		          @Override
		          public void changed (ObservableValue<? extends String> observable, String oldValue, String newValue) 
		          {
		        	  if (newValue != null)
		        	  {
		        		  // Stored as soon as the selection changes; a null selection is ignored.
		        		  setImageFormat (controller.cbImageFormat.getValue());
		        	  }
		          }	
			});
			
        } 
        catch (IOException e) 
        {
        	e.printStackTrace();
        }
	}
	
	private void setMinSpace (int value, String units)
	{
		AppProperties.getInstance().setMinimumFreeSpace ((long) DataSize.getRawValue(value, units));
	}
	
	private void setImageFormat (String format)
	{
		AppProperties.getInstance().setImageFormatStr(format);
	}
	
	@Override
	public void saveInitialValues()
	{
		// Each value is read from the properties and pushed into its widget; widget listeners may
		// fire and write the same value back.
		save_EndRecordingAction = 	AppProperties.getInstance().getEndRecordingAction();
		controller.setRadioButtons(save_EndRecordingAction);
		
		save_ArchiveRoot = 		AppProperties.getArchiveRoot();
		controller.setArchiveRoot(save_ArchiveRoot);
		
		save_MinimumFreeSpage = AppProperties.getInstance().getMinimumFreeSpace();
		controller.setMinimumFreeSpace(save_MinimumFreeSpage);
		
		save_ImageFormatStr = AppProperties.getInstance().getImageFormatStr();
		controller.setImageFormatStr(save_ImageFormatStr);
	}
	
	@Override
	public void restoreInitialValues()
	{
		// Properties are restored before the widgets, so any listener fired by a widget update
		// writes the same snapshot value again.
		AppProperties.getInstance().setEndRecordingAction(save_EndRecordingAction);
		controller.setRadioButtons(save_EndRecordingAction);
		 
		AppProperties.setArchiveRoot(save_ArchiveRoot);		
		controller.setArchiveRoot(save_ArchiveRoot);
		 
		 
		AppProperties.getInstance().setMinimumFreeSpace(save_MinimumFreeSpage);		
		controller.setMinimumFreeSpace(save_MinimumFreeSpage);
		
		AppProperties.getInstance().setImageFormatStr(save_ImageFormatStr);		
		controller.setImageFormatStr(save_ImageFormatStr);
	}

	@Override
	public void onBeforeShow()
	{
		// Snapshots on every show, so a cancel returns to the state when the page was opened.
		saveInitialValues();
	}

	@Override
	public void onClose()
	{

	}
	
}
