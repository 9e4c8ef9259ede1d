package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * A window that streams from a device.
 */
public interface StreamingInterface {
	ReadOnlyBooleanProperty isLiveConnection();
	ReadOnlyBooleanProperty isStreamRunning();
	void iStartStream();
	void iStopStream(boolean saveData);
}
