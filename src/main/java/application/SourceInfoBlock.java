package application;

import IO.QISIOServer;

/**
 * What the connection screen chose: a recording path, or a device with its link to the
 * instrument server.
 */
public class SourceInfoBlock {
	QISIOServer qisIO;
	String recording;
	String deviceUser;
	String deviceRaw;

	public SourceInfoBlock(QISIOServer qisIO, String recording, String deviceUser, String deviceRaw) {
		this.qisIO = qisIO;
		this.recording = recording;
		this.deviceUser = deviceUser;
		this.deviceRaw = deviceRaw;
	}
}
