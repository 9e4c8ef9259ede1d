package application;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Asks, when a recording stops, whether to keep or delete it. The constructor returns once the
 * user has answered; closing the dialog keeps the default, delete.
 */
public class StreamStopDialog {

	public StreamStopDialog(Stage owner, StreamStopDialogData data) {
		ButtonType keep = new ButtonType("Keep", ButtonData.NO);
		ButtonType delete = new ButtonType("Delete", ButtonData.YES);
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", delete, keep);
		alert.initOwner(owner);
		alert.setTitle("Recording Stopped");
		alert.setHeaderText("Recording " + (data.streamState == null ? "" : data.streamState.get()));
		alert.setContentText("Keep or delete the recording at\n" + data.recordingLocation);
		// tall enough for both lines of the text
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent()) {
			data.deleteOnClose = (result.get() == delete);
		}
	}
}
