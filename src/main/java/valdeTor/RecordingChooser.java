/*
 * Lets the user pick a recording with a JavaFX dialog and, when the chosen folder holds a valid
 * files set, publishes its path to Globals.selectedArchive. The public entry asks for the set's ID
 * file and checks that file's parent folder, while the other private variant takes a folder
 * directly. Both remember the last folder in AppProperties and show an information alert when the
 * check fails.
 */
package valdeTor;

import application.Globals;

import java.io.File;

import javafx.scene.control.Alert;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import properties.AppProperties;

public class RecordingChooser {

public static boolean selectRecording() {
	return selectRecordingDirectory();
}


	private static boolean selectRecordingDirectory() { //selects in this case the id file of a "recording" directory not just any
		FileChooser fileChooser = new FileChooser();
		// An empty previous directory leaves the dialog at its default start folder.
		if(!AppProperties.getInstance().previousUserDirectory.equals("")) {
			fileChooser.initialDirectoryProperty().set(new File(AppProperties.getInstance().previousUserDirectory));
		}
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(AppProperties.filesSetIDNameString, "*."+AppProperties.filesSetIDExtension);
		fileChooser.getExtensionFilters().addAll(extFilter);

		File selectedFile = fileChooser.showOpenDialog(Globals.primaryStage);
		if (selectedFile != null) {
			File selectedPath = selectedFile.getParentFile();
			// Stored before validation, so the next dialog reopens here even after an invalid
			// pick.
			AppProperties.getInstance().previousUserDirectory = selectedPath.getPath();
			String selected = parseDirectoryPath(selectedPath);
			//check we have a files set dir
			if (selected != null){
				Globals.selectedArchive.set(selected);
				return true;
			}
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setHeaderText("Recording Not Found");
			alert.setContentText("The selected directory did not contain a valid recording");
			alert.showAndWait();
		}
		// Also reached when the dialog is cancelled, in which case no alert is shown.
		return false;
	}

	private static boolean selectArchiveDirectory() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		if(!AppProperties.getInstance().previousUserDirectory.equals("")) {
			directoryChooser.initialDirectoryProperty().set(new File(AppProperties.getInstance().previousUserDirectory));
		}
		File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);
		if (selectedDirectory != null) {
			AppProperties.getInstance().previousUserDirectory = selectedDirectory.getPath();
			String selected = parseDirectoryPath(selectedDirectory);
			//check we have a valid files set directory
			if (selected != null){
				Globals.selectedArchive.set(selected);
				return true;
			}
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setHeaderText("Recording Not Found");
			alert.setContentText("The selected directory did not contain a valid recording");
			alert.showAndWait();
		}
		return false;
	}

	/**
	 * Returns the folder path only when it contains data000.idx. If the magic file is present
	 * instead, the path is split at its last separator into archive name and root, e.g. /rec/run1
	 * gives run1 and /rec, and null is still returned.
	 */
	private static String parseDirectoryPath(File selectedDirectory) {
		AppProperties ap = AppProperties.getInstance();
		String retVal = null; //marks we did not find valid info
		 if(selectedDirectory.exists()) {
			 File f=new File(selectedDirectory.getPath() + AppProperties.fileSeparator+ AppProperties.magicFileName);
			 if(f.exists()) {
				 int pos = selectedDirectory.getPath().lastIndexOf(AppProperties.fileSeparator);
				 if(pos >= 0) {
					 String archDirName = selectedDirectory.getPath().substring(pos + AppProperties.fileSeparator.length());
					 String archPathName = selectedDirectory.getPath().substring(0,pos);
					 ap.setArchiveDirecory(archDirName);
					 AppProperties.setArchiveRoot(archPathName);
				 }
			 }else{
				 //check whether this is a files set
				 String path = selectedDirectory.getPath() + AppProperties.fileSeparator +  "data" + "000" + ".idx";
				 f=new File(path);
				 if(f.exists()) {
				 	retVal = selectedDirectory.getPath();
				 }
			 }
		 }
		return retVal;
	}


}
