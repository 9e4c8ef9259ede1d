/*
 * Runs QISIOServer and StreamSource against StandIn. The tests list its two devices, stream into a
 * folder that then reopens as a recording, check that a second stream or one the device rejects is
 * refused, and check the failure path when nothing listens on the port. Live sources report their
 * progress through a state property and lastWriteRecordSize, which the tests poll with Fx.waitFor.
 * Each source a test creates is shut down before the test ends.
 */
package dataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IO.QISIOServer;
import testsupport.Fx;
import testsupport.StandIn;

/**
 * The link to the instrument server and a stream from a device, against the stand-in.
 */
class LiveStreamTest {

	static StandIn standIn;
	/**
	 * The specifier of the first listed device, used in the streaming and refusal cases.
	 */
	static final String device = "usb::QTL1999-02-001";

	@TempDir
	Path root;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
		// stream errors are shown in an alert on the JavaFX thread
		Fx.start();
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}

	static QISIOServer connect(String specifier) {
		QISIOServer qis = new QISIOServer();
		qis.connect(specifier);
		return qis;
	}

	@Test
	void listsTheDevices() {
		QISIOServer qis = connect(standIn.specifier());
		// isServerFound has to be set once connect has reached the server.
		assertTrue(qis.connectionBlock.isServerFound);
		List<String> devices = qis.connectionBlock.connection.getAttachedDeviceList();
		assertEquals(2, devices.size());
		// The lines come back in the server's raw form, the same form that CommonConnectionTVEntry
		// decodes.
		assertEquals("USB::QTL1999-02-001 Stream:Yes Name:Power Analysis Module", devices.get(0));
		qis.close();
	}

	@Test
	void streamsIntoARecordingThatReopens() throws Exception {
		QISIOServer qis = connect(standIn.specifier());
		StreamSource live = new StreamSource(qis.connectionBlock, device, StreamRecordModes.PERSISTENTSTREAM);
		List<StreamStates> states = new ArrayList<>();
		// Every state change is collected, so the whole sequence can be compared after the stream
		// stops.
		live.getStreamStateProperty().addListener((obs, oldState, newState) -> states.add(newState));
		// The 5V output is set to 4500 before streaming, so the recorded value can be checked
		// against it later; the reply is the text OK.
		assertEquals("OK", live.cmdSetSignalVoltage("5v", "4500"));

		assertTrue(live.initiateStream(root.toString(), "rec1", new DeviceChannels(), StreamRecordModes.PERSISTENTSTREAM));
		Fx.waitFor(() -> live.getStreamStateProperty().get() == StreamStates.RUNNING);
		// A positive lastWriteRecordSize shows that records are being written, not just that the
		// stream is running.
		Fx.waitFor(() -> live.lastWriteRecordSize.get() > 0);
		assertTrue(live.cmdStopStream());
		Fx.waitFor(() -> live.getStreamStateProperty().get() == StreamStates.STOPPED);
		live.shutdown();
		// The states must arrive in exactly this order, with no repeats.
		assertEquals(List.of(StreamStates.WAITHEADER, StreamStates.HEADERREAD, StreamStates.RUNNING, StreamStates.STOPPED), states);

		StreamSource recording = new StreamSource(root.resolve("rec1").toString());
		assertEquals(6, recording.deviceChannels.size());
		assertTrue(recording.getLastRecordNumber() > 0);
		// Records 0 to 9 over 10 pixels is one record per pixel, so data[5] is record 5 of each
		// channel.
		SourceDataBufferList values = RecordingTest.read(recording, 0, 9, 10, 1);
		// 5V voltage as set, 12V voltage at the device default
		assertEquals(4500.0, values.bufferList.get(0).data[5]);
		assertEquals(12000.0, values.bufferList.get(3).data[5]);
		recording.shutdown();
		qis.close();
	}

	@Test
	void refusesAStreamThatCannotStart() throws Exception {
		QISIOServer qis = connect(standIn.specifier());
		StreamSource first = new StreamSource(qis.connectionBlock, "usb::QTL1999-02-002", StreamRecordModes.PERSISTENTSTREAM);
		assertTrue(first.initiateStream(root.toString(), "a", new DeviceChannels(), StreamRecordModes.PERSISTENTSTREAM));
		Fx.waitFor(() -> first.getStreamStateProperty().get() == StreamStates.RUNNING);
		// the device is already streaming
		StreamSource second = new StreamSource(qis.connectionBlock, "usb::QTL1999-02-002", StreamRecordModes.PERSISTENTSTREAM);
		assertFalse(second.initiateStream(root.toString(), "b", new DeviceChannels(), StreamRecordModes.PERSISTENTSTREAM));
		// terminateStream stops the first stream before either source is shut down.
		first.terminateStream();
		first.shutdown();
		second.shutdown();

		// the device answers "rec stream" with FAIL:
		assertTrue(standIn.send(device + " rec:trig:mode EXTERNAL").startsWith("OK"));
		StreamSource refused = new StreamSource(qis.connectionBlock, device, StreamRecordModes.PERSISTENTSTREAM);
		assertFalse(refused.initiateStream(root.toString(), "c", new DeviceChannels(), StreamRecordModes.PERSISTENTSTREAM));
		assertTrue(standIn.send(device + " rec:trig:mode MANUAL").startsWith("OK"));
		refused.shutdown();
		qis.close();
	}

	@Test
	void noServerOnThePort() throws Exception {
		int unused;
		// Port 0 lets the system pick a free port, and closing the socket at the end of the try
		// leaves a port on which nothing listens.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		QISIOServer qis = connect("tcp::127.0.0.1:" + unused);
		// When the connection fails, neither flag is set.
		assertFalse(qis.connectionBlock.isConnected);
		assertFalse(qis.connectionBlock.isServerFound);
		StreamSource live = new StreamSource(qis.connectionBlock, device, StreamRecordModes.PERSISTENTSTREAM);
		assertFalse(live.initiateStream(root.toString(), "d", new DeviceChannels(), StreamRecordModes.PERSISTENTSTREAM));
		// no reply is no success
		assertFalse(live.cmdStopStream());
		// A query that gets no reply gives null.
		assertNull(live.cmdGetAveraging());
		live.shutdown();
	}
}
