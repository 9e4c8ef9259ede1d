/*
 * The page is its own FXML controller, and a listener writes each change to AppProperties at once.
 * The values saved when the page opens are written back on restore and shown again. A zoom field
 * updates its setting only when its text parses as a double.
 */
package appPreferences;

import java.io.IOException;
import java.util.function.DoubleConsumer;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import properties.AppProperties;
import properties.PreferencesEditItem;

/**
 * Preferences page for debug mode and the zoom the timeline starts at (-1 shows the whole
 * recording).
 */
public class GeneralPrefs extends PreferencesEditItem
{
	@FXML private CheckBox chkDebugMode;
	@FXML private TextField tfTimelineArchiveStartZoom;
	@FXML private TextField tfTimelineLiveStartZoom;

	private boolean save_DebugMode;
	private double save_TimelineArchiveStartZoom;
	private double save_TimelineLiveStartZoom;

	public GeneralPrefs()
	{
		name = "General";

		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("GeneralPrefs.fxml"));
		// Set before load so that load fills this object's @FXML fields.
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
		chkDebugMode.selectedProperty().addListener((obs, oldValue, newValue) -> AppProperties.getInstance().setDebugMode(newValue));
		onZoomEdited(tfTimelineArchiveStartZoom, zoom -> AppProperties.getInstance().setTimelineArchiveStartZoom(zoom));
		onZoomEdited(tfTimelineLiveStartZoom, zoom -> AppProperties.getInstance().setTimelineLiveStartZoom(zoom));
	}

	/**
	 * Each edit of the field is parsed and passed to the setter. "2." parses as 2.0, but "" and
	 * "-" throw, so the "-" step while typing "-1" changes nothing.
	 */
	private static void onZoomEdited(TextField field, DoubleConsumer setter)
	{
		field.textProperty().addListener((obs, oldValue, newValue) -> {
			try {
				setter.accept(Double.parseDouble(newValue));
			} catch (NumberFormatException e) {
				// keeps the last valid zoom
			}
		});
	}

	@Override
	public void saveInitialValues()
	{
		save_DebugMode = AppProperties.getInstance().getDebugMode();
		save_TimelineArchiveStartZoom = AppProperties.getInstance().getTimelineArchiveStartZoom();
		save_TimelineLiveStartZoom = AppProperties.getInstance().getTimelineLiveStartZoom();
		// Setting the fields fires their listeners, which write the saved values straight back.
		showValues();
	}

	@Override
	public void restoreInitialValues()
	{
		AppProperties.getInstance().setDebugMode(save_DebugMode);
		AppProperties.getInstance().setTimelineArchiveStartZoom(save_TimelineArchiveStartZoom);
		AppProperties.getInstance().setTimelineLiveStartZoom(save_TimelineLiveStartZoom);
		showValues();
	}

	private void showValues()
	{
		chkDebugMode.setSelected(save_DebugMode);
		// Double.toString shows -1 as "-1.0", which the listener parses back to the same value.
		tfTimelineArchiveStartZoom.setText(Double.toString(save_TimelineArchiveStartZoom));
		tfTimelineLiveStartZoom.setText(Double.toString(save_TimelineLiveStartZoom));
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
