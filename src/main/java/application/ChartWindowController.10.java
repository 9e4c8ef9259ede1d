package application;
import ElraVio.FXChart2d;
import ElraVio.FXChart2dOptions;

import quataLio.QuataLio;

import dataSource.DeviceChannels;
import dataSource.SourceDataBufferList;
import dataSource.StreamSource;
import belbeVel.Quadrents;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;

public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;
	private BooleanProperty isLiveConnection = new SimpleBooleanProperty(false);
	private ArrayList<String> averagings = new ArrayList<String>();
	@FXML private ToolBar toolBarBottomControls;
	@FXML private Button btnSaveAs;
	@FXML private Button btnOutputOnOff;
	@FXML private ChoiceBox<String> cbTriggerSelector;
	@FXML private Label lab5V;
	@FXML private Spinner<Integer> spOC5VVoltage;
	private DeviceChannels deviceChannelsRef = new DeviceChannels(); 
	private FXChart2dOptions mainfxChart2dOptions = new FXChart2dOptions();

	ChartWindowCmdGUI chartWindowCmdGUI;
	Stage statsWindow;
	private volatile QuataLio statsGridWindow;

	private LinkedBlockingQueue<SourceDataBufferList> mainChartDataQ = new LinkedBlockingQueue<SourceDataBufferList>();
	private LinkedBlockingQueue<SourceDataBufferList> timelineDataQ = new LinkedBlockingQueue<SourceDataBufferList>();
	private Thread mainChartDataReadTask = null;
	private Thread timelineDataReadTask = null;
	private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);

	// The data variable getters' objects
	private InitialDataValues initialDataValues = new InitialDataValues();
	private int nominal5VVoltage = 0;
	private IntegerProperty ip5VVoltage;
	private String averagingDeviceValue = null;
	private String recTrigModeDeviceValue = null;

	// device polling machanism variables
	private int pollDeviceErrorDelay = 0;

	// Ask the user for the output voltage mode when the device cannot report it
	private void userSetOuputMode() {
		// Choosing 5V or 3V3 sets the mode and turns the output off. Cancel sets nothing, but the
		// limit and voltage are still read back.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Output Mode Select");
		alert.setHeaderText("Warning: Unable to identify voltage mode");
		alert.setContentText("No output device connected, or the attached device does not support intelligent features. \r\rPlease select desired output mode...\r\rand press the ON button again to power up the device\r");
		ButtonType buttonTypeOne = new ButtonType("5V");
		ButtonType buttonTypeTwo = new ButtonType("3V3");
		ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeCancel);
		Optional<ButtonType> result = alert.showAndWait();
		String opVoltage = null;
		if (result.get() == buttonTypeOne) {
			opVoltage = "5V";
			// Nominal values are in millivolts: 5000 for 5V, 3300 for 3V3.
			nominal5VVoltage = 5000;
			outputStateChanged(OutputState.outputOff);
		} else if (result.get() == buttonTypeTwo) {
			opVoltage = "3V3";
			nominal5VVoltage = 3300;
			outputStateChanged(OutputState.outputOff);
		}
		if (opVoltage!=null) {
			getStreamSource().cmdSetConfOutMode(opVoltage);
			lab5V.setText(opVoltage);
		}
		// read back the voltage limit, reply format is "<number>mV"
		String response = getStreamSource().cmdGetConfOutLimit("5v").trim();
		if (response.toLowerCase().endsWith("mv")) {
			// Drops the two-letter unit, so "4800mV" becomes 4800; a reply that does not parse
			// leaves the stored value unchanged.
			String strVoltage = response.substring(0, response.length()-2);
			try {
				int mv = Integer.parseInt(strVoltage);
				initialDataValues.v5VoltageLimit.setValue(mv);
			} catch (NumberFormatException e) {}
		}
		// isValid is never reset, so a limit read on an earlier call still applies here.
		if (initialDataValues.v5VoltageLimit.isValid)
			((SpinnerValueFactory.IntegerSpinnerValueFactory) spOC5VVoltage.getValueFactory()).maxProperty().set(initialDataValues.v5VoltageLimit.value.intValue());
		// read back the actual voltage
		response = getStreamSource().cmdGetSignalVoltage("5v").trim();
		if ((response!=null)&&(response.toLowerCase().endsWith("mv"))) {
			String strVoltage = response.substring(0, response.length()-2);
			try {
				int mv = Integer.parseInt(strVoltage);
				initialDataValues.v5Voltage.setValue(mv);
			} catch (NumberFormatException e) {}
		}
		if (initialDataValues.v5Voltage.isValid) ip5VVoltage.set(initialDataValues.v5Voltage.value.intValue());
	}

	// Hide a toolbar control together with one adjacent separator
	private void disableControl(Node node) {
		// Only one separator is hidden: the left one if present, otherwise the right.
		// setManaged(false) makes the toolbar reclaim the space instead of leaving a gap.
		int index = toolBarBottomControls.getItems().indexOf(node);
		Node left = null;
		Node right = null;
		if (index>0) left = toolBarBottomControls.getItems().get(index-1);
		if (index<toolBarBottomControls.getItems().size()-1) right = toolBarBottomControls.getItems().get(index+1);
		if ((left!=null)&&(left instanceof Separator)) {
			left.setVisible(false);
			left.setManaged(false);
		} else if ((right!=null)&&(right instanceof Separator)) {
			right.setVisible(false);
			right.setManaged(false);
		}
		node.setVisible(false);
		node.setManaged(false);
		node.setDisable(true);
	}

	// Show a toolbar control together with one adjacent separator
	private void enableControl(Node node) {
		// Shows the same separator disableControl would have hidden, checking left first.
		int index = toolBarBottomControls.getItems().indexOf(node);
		Node left = null;
		Node right = null;
		if (index>0) left = toolBarBottomControls.getItems().get(index-1);
		if ((index>-1)&&(index<toolBarBottomControls.getItems().size()-1)) right = toolBarBottomControls.getItems().get(index+1);
		if ((left!=null)&&(left instanceof Separator)) {
			left.setVisible(true);
			left.setManaged(true);
		} else if ((right!=null)&&(right instanceof Separator)) {
			right.setVisible(true);
			right.setManaged(true);
		}
		node.setVisible(true);
		node.setManaged(true);
		node.setDisable(false);
	}
	
	// *********************************************
	// State Machines
	// *********************************************
	private void pollDeviceStateMachine() {
		// if there are errors, give the device some quiet time...
		if (pollDeviceErrorList.size() > 0) {
			// Any error from the previous call clears the list and arms a pause of 10 calls before
			// polling resumes.
			pollDeviceErrorList.clear();
			pollDeviceErrorDelay = 10;
		} 
		// ...10 periods will constitute a short pause...
		if (pollDeviceErrorDelay > 0) {
			--pollDeviceErrorDelay;
			return;
		}
		// ...after which normal polling will resume
		switch (pollDeviceState) {
			// States run 0, 1, 2, 3, and 3 falls to default and resets, so a full cycle takes four
			// calls. Both poll methods return true even after an error, so the state always
			// advances and the recorded error triggers the pause instead.
			case 0:
				if (pollAverageSelectorIdx()) { ++pollDeviceState; }
				break;
			case 1:
				if (pollRecTrigModeSelectorIdx()) { ++pollDeviceState; }
				break;
			case 2:
				++pollDeviceState;
				break;
			default:
				pollDeviceState = 0;
				break;
		}
	}
	
	private int pollDeviceState = 0;						// The device poll next wave state machine
	private List<String> pollDeviceErrorList = new LinkedList<String>();												

	private boolean pollAverageSelectorIdx() {
		String str = getStreamSource().cmdGetAveraging();
		if (str!=null) {
			int pos = str.indexOf(" ");
			// The first space must be at index 0 to 3, so the token is at most three characters; a
			// space at index 2 gives the first two characters. The lower-cased token must match an
			// entry of averagings exactly, so while that list is empty every reply counts as an
			// error.
			if ((pos>-1)&&(pos<4)) {
				String average = str.substring(0, pos).toLowerCase();
				int idx = averagings.indexOf(average);
				if (idx>-1) {
					averagingDeviceValue = average;
					return true;
				} else pollDeviceErrorList.add("Error: Reply Format");			// reply is out off range or invalid
			} else pollDeviceErrorList.add("Error: Reply Format");				// reply not in expected format
		} else pollDeviceErrorList.add("Error: Null Response");					// reply was not valid
		return true;	// because there was an error
	}

	private boolean pollRecTrigModeSelectorIdx() {
		String str = getStreamSource().cmdGetRecTriggerMode();
		if (str!=null) {
			// The reply must equal a choice box item exactly, including case and whitespace.
			int idx = cbTriggerSelector.getItems().indexOf(str);
			if (idx>-1) {
				recTrigModeDeviceValue = cbTriggerSelector.getItems().get(idx);
				return true;
			} else pollDeviceErrorList.add("Error: Reply Format");				// reply is out off range or invalid
		} else pollDeviceErrorList.add("Error: Null Response");					// reply was not valid
		return true;	// because there was an error
	}
	
	/**
	 * One fair permit, guarding only the write and read of channelEnableListResponseCopy.
	 */
	private Semaphore channelEnableListSemaphore = new Semaphore(1, true);
	private List<String> channelEnableList = new LinkedList<String>();
	private List<String> channelEnableListResponse = new LinkedList<String>();
	private LinkedList<String> channelEnableListResponseCopy = null;
	private int pollChannelEnableState = 0;	
	
	private boolean pollChannelEnableStatus() {
		boolean retVal = false;
		// The name:group commands are built once, only when the device has exactly four channels,
		// and the response list gets four placeholders that are replaced in place. With any other
		// count both lists stay empty and the remove below throws.
		if (channelEnableList.isEmpty() && (deviceChannelsRef.size()==4)) {
			channelEnableList.add(deviceChannelsRef.get(0).name+":"+ deviceChannelsRef.get(0).group);		
			channelEnableList.add(deviceChannelsRef.get(1).name+":"+ deviceChannelsRef.get(1).group);		
			channelEnableList.add(deviceChannelsRef.get(2).name+":"+ deviceChannelsRef.get(2).group);		
			channelEnableList.add(deviceChannelsRef.get(3).name+":"+ deviceChannelsRef.get(3).group);		
			channelEnableListResponse.add("");
			channelEnableListResponse.add("");
			channelEnableListResponse.add("");
			channelEnableListResponse.add("");		
		}
		// One channel is queried per call; replacing the slot at the current index keeps replies
		// aligned with channelEnableList.
		channelEnableListResponse.remove(pollChannelEnableState);
		channelEnableListResponse.add(pollChannelEnableState, getStreamSource().cmdGetChannelRecordEnable(channelEnableList.get(pollChannelEnableState)));
		++pollChannelEnableState;
		// After the fourth call the index wraps to 0 and a snapshot of all four replies is
		// published under the semaphore, so readers never see a half-updated round.
		if (pollChannelEnableState>=channelEnableList.size()) { 
			pollChannelEnableState=0; 
			retVal = true; 
			try {
				channelEnableListSemaphore.acquire();
				try {
					channelEnableListResponseCopy = new LinkedList<String>(channelEnableListResponse);
				} finally { channelEnableListSemaphore.release(); }
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		return retVal;
	}

	/**
	 * Returns the last full snapshot, or null before the first round completes or after an
	 * interrupt, and applies it to the first four device channels.
	 */
	private LinkedList<String> getchannelEnableListResponse() {
		LinkedList<String> retVal = null;
		try {
			channelEnableListSemaphore.acquire();
			try {
				retVal = channelEnableListResponseCopy;
			} finally { channelEnableListSemaphore.release(); }
		} catch (InterruptedException e) {}
		if ((retVal!=null) && (retVal.size()>=4)) {
			strToEnabled(retVal, 0);
			strToEnabled(retVal, 1);
			strToEnabled(retVal, 2);
			strToEnabled(retVal, 3);
		}
		return retVal;
	}

	private void strToEnabled(LinkedList<String> srcList, int idx) {
		// A reply starting with "on" or "off", in any case, sets the channel; null or any other
		// reply leaves it unchanged.
		if (srcList.get(idx)==null) return;
		if (srcList.get(idx).toLowerCase().startsWith("on")) deviceChannelsRef.get(idx).setEnabled(true);
		if (srcList.get(idx).toLowerCase().startsWith("off")) deviceChannelsRef.get(idx).setEnabled(false);
	}

	// *********************************************
	// Close this down
	// *********************************************
	public void shutdown() {
		closeThreads();
		saveAnnotations();  // save the annotations
		Globals.annotations = null;
		if (getStreamSource()!=null) getStreamSource().shutdown();
		if (statsWindow!=null) {				
			mainfxChart2dOptions.statsController.close();
			shutdownStatisticsWindowView();
			statsWindow = null; 
		}
		shutdownStatsGridWindow();
		if (mainChartDataReadTask!=null) {
			try {
			     // The empty buffer list is queued so a reader blocked on this queue wakes up;
			     // join then blocks until that reader thread has ended. The timeline queue below
			     // works the same way.
			     mainChartDataQ.put(new SourceDataBufferList(0,0,0,null));
			     mainChartDataReadTask.join();
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		if (timelineDataReadTask!=null) {
			try {
			     timelineDataQ.put(new SourceDataBufferList(0,0,0,null));
			     timelineDataReadTask.join();
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
		clearAnnotations();
		timeline2dCanvas.shutdown();
		mainChart2dCanvas.shutdown();
	}

	volatile boolean clearStatsGridWindowDone = true;
	private void clearStatsGridWindow() {
		if (getStatsGridWindow()!=null) {
			clearStatsGridWindowDone = false;
			Platform.runLater(new Runnable() {
				@Override public void run() {
					getStatsGridWindow().clear();
					clearStatsGridWindowDone = true;
				}
			});
			// Waits at most 20 polls of 10 ms, about 200 ms, then returns whether or not the clear
			// has run. Called on the FX application thread it always waits the full time, because
			// the queued task cannot run until this method returns.
			int timeout = 20;
			while (!clearStatsGridWindowDone) {
				if (--timeout <=0) break;
				try { Thread.sleep(10); } 
				catch (InterruptedException e) { e.printStackTrace(); }
			}		
		}
	}

	private void shutdownStatsGridWindow() {
		if (getStatsGridWindow()!=null) {
			Platform.runLater(new Runnable() {
				@Override public void run() {
					getStatsGridWindow().shutDown();
					setStatsGridWindow(null);
				}
			});
			// Same bounded wait. It ends when the FX task has set the window to null, and the
			// field is volatile so this thread sees that write.
			int timeout = 20;
			while (getStatsGridWindow()!=null) {
				if (--timeout <=0) break;
				try { Thread.sleep(10); } 
				catch (InterruptedException e) { e.printStackTrace(); }
			}		
		}
	}

	// *********************************************
	// Streaming Control Interface methods
	// *********************************************

	@Override
	public ReadOnlyBooleanProperty canSave() {
		// The disabled state is returned, so true means saving is not available.
		return btnSaveAs.disabledProperty();
	}

	@Override
	public ReadOnlyBooleanProperty isLiveConnection() {
		return isLiveConnection;
	}

	@Override
	public ReadOnlyBooleanProperty isStreamRunning() {
		return isStreamRunning;
	}

	@Override
	public void iStartStream() {
		startStream();
	}

	@Override
	public void iStopStream(boolean saveData) {
		stopStream();
	}

	private boolean statsNeedInit = true;
	private boolean isStatsNeedInit() {
		return statsNeedInit;
	}
	private void setStatsNeedInit(boolean statsNeedInit) {
		this.statsNeedInit = statsNeedInit;
	}
	
	StreamSource getStreamSource() { return chartWindowCmdGUI.getStreamSource(); }
	void setStreamSource(StreamSource streamSource) { chartWindowCmdGUI.setStreamSource(streamSource); }

	QuataLio getStatsGridWindow() { return statsGridWindow; }
	void setStatsGridWindow(QuataLio sgw) { this.statsGridWindow = sgw; }

	private void handleOutputOnOff(ActionEvent event) {
		String response;
		// The command sent depends on the tooltip text, so while the output is off the tooltip
		// must start with one of these phrases.
		if (btnOutputOnOff.getTooltip().getText().startsWith("Enable Outputs")||btnOutputOnOff.getTooltip().getText().startsWith("Set Outputs On")) {
			response = getStreamSource().cmdSetRunPower("UP").trim();
			// This reply means no output mode is set, so the user picks one and must press the
			// button again to power up.
			if ((response!=null)&&(response.startsWith("FAIL: 0x60 -Outputs Disabled"))) userSetOuputMode();
			else if (response.equals("OK"))
				outputStateChanged(OutputState.outputOn);
		} else {
			response = getStreamSource().cmdSetRunPower("DOWN");
			outputStateChanged(OutputState.outputOff);
		}
	}

	/**
	 * Only the new spinner value is sent, as a decimal string.
	 */
	private void on5VVoltageChanged(ObservableValue ov, Integer t, Integer t1) { getStreamSource().cmdSetSignalVoltage("5v", Integer.toString(t1)); }
	private void on12VVoltageChanged(ObservableValue ov, Integer t, Integer t1) { getStreamSource().cmdSetSignalVoltage("12v", Integer.toString(t1)); }
	
	/**
	 * Holds one value read from the device. isError starts true and isValid false; setValue flips
	 * both, and nothing resets them.
	 */
	class DeviceValue<T> {
		public T value;
		public boolean isError = true;
		public boolean isValid = false;
		private String[] validValues = null;

		public DeviceValue(String validValues[]) { this.validValues = validValues; }
		public DeviceValue() {}
		
		public void setValue(T value) {
			this.value = value;
			isError = false;
			isValid = true;
		}
		public boolean isStringValid(String s) { 
			// Trimmed, case-insensitive match against the allowed list; with no list every string
			// is accepted.
			boolean retVal = false;
			if (validValues!=null) {
				s = s.trim().toLowerCase();
				for (String strValid : validValues) {
					if (strValid.toLowerCase().equals(s)) {
						retVal = true;
						break;
					}
				}
			} else retVal = true;
			return retVal;
		}
	}

	class HighlightControl {
		public Point2D point;
		public Quadrents quadrent;
		public HighlightControl(Point2D point, Quadrents quadrent) { this.point = point; this.quadrent = quadrent; }
	}

	class InitialDataValues {
		DeviceValue<String> enableTriggerMode;
		DeviceValue<String> outputMode;
		DeviceValue<String> runPowerState;

		DeviceValue<Integer> v12Voltage;
		DeviceValue<Integer> v5Voltage;
		DeviceValue<Integer> v12VoltageLimit;
		DeviceValue<Integer> v5VoltageLimit;

		InitialDataValues() {
			// String values carry allowed replies for isStringValid; the integer ones accept any
			// value.
			enableTriggerMode = new DeviceValue<>(new String[]{"MANUAL", "EXTERNAL"});
			outputMode = new DeviceValue<>(new String[]{"DISABLED", "5V", "3V3"});
			runPowerState = new DeviceValue<>(new String[]{"ON", "OFF"});
			v12Voltage = new DeviceValue<>();
			v5Voltage = new DeviceValue<>();
			v12VoltageLimit = new DeviceValue<>();
			v5VoltageLimit = new DeviceValue<>();
		}
	}

    // This enum contains values used to test the state of an output, i.e. is it on / off.
    enum OutputState {
    	outputOff, outputOn, outputDisabled;
    }
    class chartUpdateHelper {
    	boolean isFree = false;
    	boolean isArchiveReady = false;
    }
}
