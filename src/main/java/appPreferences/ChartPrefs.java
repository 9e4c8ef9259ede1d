/*
 * Loads its FXML layout and leaves the controls to the FXML's own controller. The theme list
 * starts with None, followed by the themes the controller finds. Saving and restoring are passed
 * to the controller, and each time the page opens onBeforeShow records the values to restore.
 */
package appPreferences;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

/**
 * Preferences page for the chart colours and themes, with the X axis page below it.
 */
public class ChartPrefs extends PreferencesEditItem
{
	private ChartPrefsController controller;

	public ChartPrefs()
	{
		name = "Chart";

		FXMLLoader fxmlLoader = new FXMLLoader();
		URL url = this.getClass().getResource("ChartPrefs.fxml");
		fxmlLoader.setLocation(url);
		try
		{
			pane = (AnchorPane) fxmlLoader.load(url.openStream());
			controller = fxmlLoader.getController();
			controller.comboBox_Themes.getItems().add("None");
			controller.comboBox_Themes.getItems().addAll(controller.getXMLThemes());
			controller.initalise(AppProperties.getInstance().getColorMap());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		subItems.add(new XAxisPrefs());
	}

	@Override
	public void saveInitialValues()
	{
		controller.saveInitialValues();
	}

	@Override
	public void restoreInitialValues()
	{
		controller.restoreInitialValues();
		// Restoring changes the colour values, so the pickers are redrawn to show them.
		controller.refreshColorPickers();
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
