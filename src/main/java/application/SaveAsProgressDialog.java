/*
 * Builds a window owned by the given stage with a file label, a progress bar and a count label.
 * Callers show it, push updates through the setters and close it. Each setter changes a JavaFX
 * control, so calls belong on the JavaFX thread once the window is shown.
 */
package application;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * A window that shows the progress of a save: the file being written, its percentage and the
 * count of files.
 */
public class SaveAsProgressDialog {

	private final Stage stage = new Stage();
	private final Label lbFileName = new Label("");
	private final ProgressBar pbFile = new ProgressBar(0);
	private final Label lbFiles = new Label("");

	public SaveAsProgressDialog(Stage owner) {
		stage.initOwner(owner);
		stage.setTitle("Saving");
		stage.getIcons().addAll(Globals.applicationIcons);
		pbFile.setPrefWidth(360);
		VBox box = new VBox(8, lbFileName, pbFile, lbFiles);
		box.setPadding(new Insets(10));
		stage.setScene(new Scene(box));
	}

	public void show() {
		stage.show();
	}

	public void close() {
		stage.close();
	}

	public void updateLastFileName(String fileName) {
		lbFileName.setText(fileName);
	}

	public void setCurrentFilePercentage(int percent) {
		// The bar takes 0 to 1, so 45 becomes 0.45; dividing by 100.0 keeps the fraction where
		// integer division would give 0.
		pbFile.setProgress(percent / 100.0);
	}

	/**
	 * With 3 and 10 the label reads "3 of 10 files".
	 */
	public void setFileProgress(int fileCount, int numberOfFiles) {
		lbFiles.setText(fileCount + " of " + numberOfFiles + " files");
	}
}
