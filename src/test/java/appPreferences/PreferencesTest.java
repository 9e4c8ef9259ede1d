/*
 * Checks that the RecordingPrefs page writes each edit straight into AppProperties and puts the
 * earlier values back when Cancel is pressed, and that a colour theme saved to a file gives back
 * an edited colour and the full key set after the live colour map is reset.
 */
package appPreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import appColorThemes.ColorThemes;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.paint.Color;
import properties.AppProperties;
import properties.EndRecordingAction;
import testsupport.Fx;

/**
 * Preference pages write their changes at once and put them back on Cancel; themes keep colours.
 */
class PreferencesTest {

	@SuppressWarnings("unchecked")
	@Test
	void recordingPageChangesAndCancel() throws Exception {
		AppProperties props = AppProperties.getInstance();
		props.setEndRecordingAction(EndRecordingAction.DELETE);
		// 3 GB is 3 * 1024 * 1024 * 1024 = 3221225472 bytes, which the page must show as the whole
		// number 3 with the unit GB.
		props.setMinimumFreeSpace(3L * 1024 * 1024 * 1024);
		String root = AppProperties.getArchiveRoot();
		RecordingPrefs page = Fx.call(RecordingPrefs::new);
		// Controls are found by their fx:id in the edit pane; if an id changes, lookup returns
		// null and the test fails.
		Spinner<Integer> value = (Spinner<Integer>) page.getEditPane().lookup("#spinFreeSpaceValue");
		ComboBox<String> units = (ComboBox<String>) page.getEditPane().lookup("#cbFreeSpaceUnits");

		Fx.run(page::onBeforeShow);
		// the minimum free space shows as a value and a unit
		assertEquals(3, value.getValue());
		assertEquals("GB", units.getValue());

		Fx.run(() -> {
			((RadioButton) page.getEditPane().lookup("#rbRecordingPreserve")).fire();
			units.getSelectionModel().select("MB");
			// The unit is chosen before the value, and 512 MB has to reach the properties as 512 *
			// 1024 * 1024 = 536870912 bytes.
			value.getValueFactory().setValue(512);
			// as Browse does with a folder it can write to
			AppProperties.setArchiveRoot(System.getProperty("java.io.tmpdir"));
		});
		assertEquals(EndRecordingAction.PRESERVE, props.getEndRecordingAction());
		assertEquals(512L * 1024 * 1024, props.getMinimumFreeSpace());

		// Cancel has to restore the action, the free space and the archive root, even though each
		// of them was written to AppProperties at once.
		Fx.run(page::onCancelPressed);
		assertEquals(EndRecordingAction.DELETE, props.getEndRecordingAction());
		assertEquals(3L * 1024 * 1024 * 1024, props.getMinimumFreeSpace());
		assertEquals(root, AppProperties.getArchiveRoot());
	}

	@Test
	void savedThemeGivesItsColoursBack() throws Exception {
		AppProperties props = AppProperties.getInstance();
		props.getColorMap().get("grid").setNormalColor(Color.web("#123456"));
		ColorThemes.getInstance().saveThemeToXMLPropFile("TestTheme");
		// The live map is reset between save and load, so the colour checked below has to come
		// from the theme file.
		props.getColorMap().resetLightThemeColors();

		ColorThemes.getInstance().loadThemeFromXMLPropFile("TestTheme");
		assertEquals(Color.web("#123456"), ColorThemes.getInstance().colorThemesData.colorThemesProperties.chartColorMap.get("grid").getNormalColor());
		// The loaded theme must hold exactly the keys of the application's colour map, no more and
		// no fewer.
		assertEquals(props.getColorMap().keySet(), ColorThemes.getInstance().colorThemesData.colorThemesProperties.chartColorMap.keySet());
	}
}
