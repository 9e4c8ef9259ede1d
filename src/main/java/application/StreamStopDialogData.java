package application;

import javafx.beans.property.StringProperty;

/**
 * What the stream stop dialog shows, and the user's choice: deleteOnClose is true to delete the
 * recording.
 */
public class StreamStopDialogData {
	public StringProperty streamState;
	public String recordingLocation;
	public boolean deleteOnClose = true;
}
