/*
 * Sits between callers and a QIS server: it builds a QISServerConnectionBlock from a connection
 * string, attaches a TCP connection to it and passes commands through. The constructor starts a
 * poll thread that runs about once a second. Each pass reconnects a block whose connection exists
 * but is not connected and, unless paused, refreshes the device list, copying it into oDeviceList
 * on the JavaFX thread when it changed. connectionBlock is shared by that thread, the connection
 * and callers, so a block must be stored there before its connection is used.
 */
package IO;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructResponseCodes;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/*
 *  QISIOServer
 *  this class bridges between the QIS and our own classes
 *
 */

public class QISIOServer {
	public static int tcpPort = 9722;
	public static int RESTPort = 80;
	private static final int delaySleep = 500;
	protected static final int closeTimeoutCount = 10;
	private static Thread delayedCloseThread = null;
	
	/**
	 * volatile because the poll thread reads it while the connect methods replace it.
	 */
	public volatile QISServerConnectionBlock connectionBlock = null;
	public final ObservableList<String> oDeviceList  = FXCollections.observableArrayList();
	
	public QISIOServer() {
		createPoll();
	}
	
	/**
	 * Checked on every poll pass; setting it skips list refreshes but not reconnect attempts.
	 */
	private volatile boolean pauseDevicePoll = false;
	public boolean isPauseDevicePoll() { return pauseDevicePoll; }
	public void setPauseDevicePoll(boolean pauseDevicePoll) { this.pauseDevicePoll = pauseDevicePoll; }
	
	volatile boolean terminatePoll = false;
	volatile boolean pollRunning = false;
	Thread pollThread = null;
	/**
	 * Static counter that gives each poll thread its own name, such as QPoll-0 or QPoll-1.
	 */
	private static int threadNumber = 0;

	private void createPoll() {
		pollThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				pollRunning = true;
				while (!terminatePoll) {
					try {
						// Sleeping first paces the loop at about one pass per second; a
						// terminatePoll set meanwhile is seen once the current pass ends.
						Thread.sleep(1000);
						if ((connectionBlock != null) && (connectionBlock.connection != null) && (connectionBlock.isConnected == false))
							connectionBlock.connection.connect();
						// refreshDeviceList returns true only when the list changed or was
						// emptied, so the UI copy is rebuilt only then.
						if ((!isPauseDevicePoll()) && (connectionBlock != null) && (refreshDeviceList())) {
							// ObservableList changes reach JavaFX listeners, so the copy is made
							// on the application thread rather than the poll thread.
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									oDeviceList.clear();
									oDeviceList.addAll(connectionBlock.connection.deviceList);
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				pollRunning = false;
			}
		}, "QPoll-" + Integer.toString(threadNumber++));
		pollThread.start();
	}

	/**
	 * Stops the poll loop after its current pass and closes the socket at once; the poll thread is
	 * not started again.
	 */
	public void close() {
		terminatePoll = true;
		if ((connectionBlock != null) && (connectionBlock.connection != null))
			connectionBlock.connection.forceClose();
	}
	
	protected synchronized void delayedCloseCheck() {
	
	}
	
	
	
	/**
	 * Sends "$list details" and lets the connection parse it; an empty reply clears the list and
	 * counts as a change. Needs a non-null connectionBlock and returns false while not connected.
	 */
	public boolean refreshDeviceList() {
		CmdStruct cmd;
		boolean retVal = false;
		
		if (connectionBlock.isConnected) {
			cmd = new CmdStruct();
			cmd.command = "$list details";
			connectionBlock.connection.executeCommand(cmd);
			if (!cmd.response.isEmpty()) {
				retVal = connectionBlock.connection.responseToDeviceList(cmd.response);
			} else {
				connectionBlock.connection.clearDeviceList();
				retVal = true;
			}
		}
		return retVal;
	}

	public void invalidateDeviceList() {
		connectionBlock.connection.invalidateDeviceList();
	}
	
	public boolean shutdownQIS() {
		CmdStruct cmd;
		boolean retVal = false;
		
		if (connectionBlock.isConnected) {
			cmd = new CmdStruct();
			cmd.command = "$shutdown";
			connectionBlock.connection.executeCommand(cmd);
			if (!cmd.response.isEmpty()) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	public void connectREST() {
		
	}
	/**
	 * TCPConnectionNIO reads qisioServer.connectionBlock, not this argument, so the block must
	 * already be stored in connectionBlock, as the wrappers below do first. Invalid or already
	 * connected blocks are left as they are.
	 */
	public void connect(QISServerConnectionBlock connectionBlock) {
		if ((connectionBlock.isValid) && (!connectionBlock.isConnected)) {
			if (connectionBlock.protocolStr.equals("tcp")) {
				connectionBlock.connection = new TCPConnectionNIO (this);
				connectionBlock.connection.connect();
				refreshDeviceList();
			} else if (connectionBlock.protocolStr.equals("rest")) {
				connectREST();
			}
		}
	}

	public boolean isConnected() {
		boolean retVal = false;

		if ((connectionBlock != null) && (connectionBlock.isValid) && (connectionBlock.isConnected)) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * For example localhost, 9722 and 5000 give "tcp::localhost:9722%5000".
	 */
	public QISServerConnectionBlock connectTCP(String address, String port, String timeout) {
		connectionBlock = new QISServerConnectionBlock("tcp::" + address + ":" + port + "%" + timeout);
		connect (connectionBlock);
		return connectionBlock;
	}

	public QISServerConnectionBlock connectREST(String address, String port, String timeout) {
		connectionBlock = new QISServerConnectionBlock("rest::" + address + ":" + port + "%" + timeout);
		connect (connectionBlock);
		return connectionBlock;
	}

	public QISServerConnectionBlock connectTCP(String connectionSpecifier) {
		connectionBlock = new QISServerConnectionBlock("tcp::" + connectionSpecifier);
		connect (connectionBlock);
		return connectionBlock;
	}

	public QISServerConnectionBlock connectREST(String connectionSpecifier) {
		connectionBlock = new QISServerConnectionBlock("rest::" + connectionSpecifier);
		connect (connectionBlock);
		return connectionBlock;
	}

	public QISServerConnectionBlock connect(String fullConnectionSpecifier) {
		connectionBlock = new QISServerConnectionBlock(fullConnectionSpecifier);
		connect (connectionBlock);
		return connectionBlock;
	}

	/**
	 * With receivedListUpdate false the connection keeps no previous reply, so every refresh
	 * reports a change until it is set again.
	 */
	public void restartDeviceMonitor() {
		connectionBlock.connection.receivedListUpdate = false;
		invalidateDeviceList();
		refreshDeviceList();
		
	}

	
	/**
	 * EXECUTED means the command reached the connection, not that the server replied; a failure
	 * before sending adds one line to cmd.response.
	 */
	public void executeCommand(CmdStruct cmd) {
		
		if (!connectionBlock.isValid) {
			cmd.response.add("Fail: No Valid QIS Connection Found");
			cmd.internalResponseCode = CmdStructResponseCodes.FAIL;
		} else if (!connectionBlock.isConnected) {
			cmd.response.add("Fail: No QIS Connection Found");
			cmd.internalResponseCode = CmdStructResponseCodes.FAIL;
		} else {
			connectionBlock.connection.executeCommand(cmd);
			cmd.internalResponseCode = CmdStructResponseCodes.EXECUTED;
		}
	}
}
