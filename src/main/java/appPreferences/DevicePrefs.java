/*
 * The page is its own FXML controller, and a listener writes each control change straight to
 * AppProperties, so edits take effect at once. Cancel works by writing back the values saved when
 * the page opened. saveInitialValues reads the current settings into the save_ fields and shows
 * them, and restoreInitialValues writes those fields to the settings and shows them again.
 */
package appPreferences;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

/**
 * Preferences page for starting the instrument server (and the command lines that start it) and
 * for starting a stream when a device opens.
 */
public class DevicePrefs extends PreferencesEditItem
{
	@FXML private CheckBox chkAutoRunQis;
	@FXML private TextField tfQisCmdLine1;
	@FXML private TextField tfQisCmdLine2;
	@FXML private CheckBox chkAutoStartStream;

	private boolean save_AutoRunQis;
	private String save_QisCmdLine1;
	private String save_QisCmdLine2;
	private boolean save_AutoStartStream;

	public DevicePrefs()
	{
		name = "Device";

		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("DevicePrefs.fxml"));
		// Must be set before load so that load fills this object's @FXML fields.
		fxmlLoader.setController(this);
		try
		{
			pane = (AnchorPane) fxmlLoader.load();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Returning here skips adding listeners to controls that were never created.
			return;
		}
		chkAutoRunQis.selectedProperty().addListener((obs, oldValue, newValue) -> AppProperties.getInstance().setAutoRunQis(newValue));
		tfQisCmdLine1.textProperty().addListener((obs, oldValue, newValue) -> AppProperties.getInstance().setWinQisCmdLine_1(newValue));
		tfQisCmdLine2.textProperty().addListener((obs, oldValue, newValue) -> AppProperties.getInstance().setWinQisCmdLine_2(newValue));
		chkAutoStartStream.selectedProperty().addListener((obs, oldValue, newValue) -> AppProperties.getInstance().setAutoStartStream(newValue));
	}

	@Override
	public void saveInitialValues()
	{
		// The auto-run flag and the command lines are read through static getters, and the stream
		// flag through the instance.
		save_AutoRunQis = AppProperties.isAutoRunQis();
		save_QisCmdLine1 = AppProperties.getWinQisCmdLine_1();
		save_QisCmdLine2 = AppProperties.getWinQisCmdLine_2();
		save_AutoStartStream = AppProperties.getInstance().isAutoStartStream();
		// Setting the controls fires their listeners, which write the same values back to the
		// settings.
		showValues();
	}

	@Override
	public void restoreInitialValues()
	{
		AppProperties.getInstance().setAutoRunQis(save_AutoRunQis);
		AppProperties.getInstance().setWinQisCmdLine_1(save_QisCmdLine1);
		AppProperties.getInstance().setWinQisCmdLine_2(save_QisCmdLine2);
		AppProperties.getInstance().setAutoStartStream(save_AutoStartStream);
		showValues();
	}

	private void showValues()
	{
		chkAutoRunQis.setSelected(save_AutoRunQis);
		tfQisCmdLine1.setText(save_QisCmdLine1);
		tfQisCmdLine2.setText(save_QisCmdLine2);
		chkAutoStartStream.setSelected(save_AutoStartStream);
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
