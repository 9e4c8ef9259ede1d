/*
 * X-axis preferences page: the constructor loads the FXML, initialises the controller and attaches
 * listeners that write the time unit and precision choices straight into AppProperties.
 * onBeforeShow snapshots the current values and shows them in the widgets, and
 * restoreInitialValues writes that snapshot back.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

import src.com.quarch.utils.TimeUnits;

public class XAxisPrefs extends PreferencesEditItem
{	
	private XAxisPrefsController controller;

	TimeUnits 		save_xAxisTimeUnits;
	int       		save_xAxisTimePrecision;
	
	public XAxisPrefs()
	{
	    name = "X Axis";
		
	    FXMLLoader fxmlLoader = new FXMLLoader();
        URL url = this.getClass().getResource("XAxisPrefs.fxml");
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
                
        try 
        {
			pane = (AnchorPane) fxmlLoader.load(url.openStream());
			controller = fxmlLoader.getController();
			controller.initalise();
			
			controller.cbTimeUnits.getSelectionModel().selectedItemProperty().addListener((obs, oldval, newval) ->
			{
				// The choice box holds unit text, which getByCode maps back to a TimeUnits value.
				AppProperties.getInstance().setxAxisTimeUnits(TimeUnits.getByCode(newval));
			});
			
			controller.spinPrecision.getValueFactory().valueProperty().addListener((obs, oldval, newval) ->
			{
				AppProperties.getInstance().setxAxisTimePrecision(newval);
			});
			
			
        } 
        catch (IOException e) 
        {
        	e.printStackTrace();
        }
	}
	
	
	
	@Override
	public void saveInitialValues()
	{
		save_xAxisTimeUnits = 	AppProperties.getInstance().getxAxisTimeUnits();
		// Setting the widgets fires the listeners above, which write the same values back.
		controller.cbTimeUnits.setValue(save_xAxisTimeUnits.toString());
		save_xAxisTimePrecision = AppProperties.getInstance().getxAxisTimePrecision();
		controller.spinPrecision.getValueFactory().setValue(save_xAxisTimePrecision);
	}
	
	@Override
	public void restoreInitialValues()
	{
		// Only the properties are restored; the widgets keep their edited values until the next
		// saveInitialValues.
		AppProperties.getInstance().setxAxisTimeUnits(save_xAxisTimeUnits);
		AppProperties.getInstance().setxAxisTimePrecision(save_xAxisTimePrecision);
	}

	@Override
	public void onBeforeShow()
	{
		saveInitialValues();
	}

	@Override
	public void onClose()
	{

	}
	
}
