/*
 * Holds the controls of the recording preferences page. initalise must run before the setters: it
 * fills the unit and format lists and gives the spinner the value factory that setMinimumFreeSpace
 * writes to. The setters only show values and do not write them anywhere.
 */
package appPreferences;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

import properties.EndRecordingAction;

import src.com.quarch.utils.DataSize;

/**
 * The controls of the recording preferences page.
 */
public class RecordingPrefsController {

	@FXML ToggleGroup rbGroup;
	@FXML RadioButton rbRecordingDelete;
	@FXML RadioButton rbRecordingPreserve;
	@FXML RadioButton rbRecordingPromptUser;
	@FXML Button btnRecordingDirectoryBrowse;
	@FXML TextField taRecordingDirectory;
	@FXML Spinner<Integer> spinFreeSpaceValue;
	@FXML ComboBox<String> cbFreeSpaceUnits;
	@FXML ComboBox<String> cbImageFormat;

	public void initalise() {
		cbFreeSpaceUnits.setItems(FXCollections.observableArrayList("KB", "MB", "GB", "TB"));
		cbImageFormat.setItems(FXCollections.observableArrayList("png", "jpg", "bmp", "gif"));
		// The spinner accepts 0 up to Integer.MAX_VALUE of the selected unit and starts at 0.
		spinFreeSpaceValue.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, 0));
		spinFreeSpaceValue.setEditable(true);
	}

	public void setRadioButtons(EndRecordingAction action) {
		switch (action) {
		case PRESERVE:
			rbGroup.selectToggle(rbRecordingPreserve);
			break;
		case PROMPT:
			rbGroup.selectToggle(rbRecordingPromptUser);
			break;
		// Any action other than PRESERVE or PROMPT selects delete.
		default:
			rbGroup.selectToggle(rbRecordingDelete);
			break;
		}
	}

	public void setArchiveRoot(String archiveRoot) {
		taRecordingDirectory.setText(archiveRoot);
	}

	/**
	 * Shows the bytes as a whole number of the largest unit that divides it, the inverse of
	 * DataSize.getRawValue.
	 */
	public void setMinimumFreeSpace(long bytes) {
		// Walks from TB down to KB and stops at the first unit that divides the byte count
		// exactly. If DataSize makes 1 GB equal to G bytes, then 3·G bytes shows as 3 GB. A count
		// that no unit divides ends at KB, where i == 0 forces the choice and the division
		// truncates.
		for (int i = cbFreeSpaceUnits.getItems().size() - 1; i >= 0; i--) {
			String units = cbFreeSpaceUnits.getItems().get(i);
			long unitBytes = (long) DataSize.getRawValue(1, units);
			if (bytes % unitBytes == 0 || i == 0) {
				cbFreeSpaceUnits.getSelectionModel().select(units);
				spinFreeSpaceValue.getValueFactory().setValue((int) (bytes / unitBytes));
				return;
			}
		}
	}

	public void setImageFormatStr(String format) {
		cbImageFormat.getSelectionModel().select(format);
	}
}
