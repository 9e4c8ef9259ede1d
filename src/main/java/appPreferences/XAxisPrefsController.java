/*
 * Fills the x-axis widgets after FXML injection: the choice box gets the display text of three
 * time units, and the spinner accepts whole-number precision from 0 to 3.
 */
package appPreferences;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import src.com.quarch.utils.TimeUnits;

public class XAxisPrefsController 
{
	@FXML
	public ChoiceBox<String> cbTimeUnits;
	
	@FXML
	public Spinner<Integer> spinPrecision ;

	private static ChartPrefsController chartPrefsController;
	
	
	public void initalise()
	{
		cbTimeUnits.setItems(
				FXCollections.observableArrayList(
					TimeUnits.MICROSECONDS.getText(),
				    TimeUnits.MILLISECONDS.getText(),
				    TimeUnits.SECONDS.getText()	     
			));
		
		// Both bounds are inclusive, and the initial value is the minimum, 0.
		spinPrecision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 3));		
	}
	
}
