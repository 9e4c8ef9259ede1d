package appBase;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * The About window: the program's header, then the status lines added at start.
 */
public class AppAbout {

	private static final List<String> statusMessages = new ArrayList<String>();

	public static void addStatusMessage(String message) {
		statusMessages.add(message);
	}

	public static void displayAbout(Stage owner) {
		List<String> header = new ArrayList<String>();
		AppVersion.getAppHeaderInfo(header);
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(owner);
		alert.setTitle("About");
		alert.setHeaderText(header.get(0));
		alert.setContentText(String.join("\n", statusMessages));
		// tall enough for every status line
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.showAndWait();
	}
}
