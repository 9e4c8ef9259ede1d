/*
 * Parses text commands from an external interface and dispatches them to handlers that drive the
 * chart GUI, the data stream, channels, annotations and a QIS server connection. The constructor
 * registers one lambda per command string in a map. execute(String) splits a "$" command into
 * words, tries ever-longer word prefixes against that map and passes the rest of the original text
 * as parameters. Text without "$" goes straight to the QIS server. Handlers share a data view:
 * cmdRead creates it lazily and cmdStartStream replaces it; decodeTimeString needs it set before
 * it can decode UNIX times.
 */
package externalInterface;

import Channels.ChannelInfoRecord;

import IO.QISIOServer;

import RenlaTra.CmdStruct;
import RenlaTra.CmdStructResponseCodes;

import annotations.AnnotationTypes;

import application.Globals;

import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.StreamSourceView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;

public class EICommandHandler {

	private static final String cmdSuccessText = "OK";

	// General commands
	private static final String cmd$SHUTDOWN = "$shutdown";
	private static final String cmd$SCAN = "$scan";

	// QIS commands
	private static final String cmd$QIS_STATUS = "$qis status";
	private static final String cmd$QIS_OPEN = "$qis open";
	private static final String cmd$QIS_CLOSE = "$qis close";
	private static final String cmd$LIST_DETAILS = "$list -details";
	private static final String cmd$LIST = "$list";

	private static final String cmd$GUI_HIDE = "$gui hide";
	private static final String cmd$GUI_SHOW = "$gui show";
	private static final String cmd$DISCONNECT = "$disconnect";
	private static final String cmd$CONNECT = "$connect";
	private static final String cmd$CONNECTED = "$connected";
	private static final String cmd$START_STREAM = "$start stream";
	private static final String cmd$STOP_STREAM = "$stop stream";
	private static final String cmd$STREAM_STATE = "$stream state";

	private static final String cmd$CHANNELS = "$channels";
	private static final String cmd$CREATE_CHANNEL = "$create channel";
	private static final String cmd$LOG = "$log";
	private static final String cmd$READ = "$read";

	private static final String cmd$ANNOTATE = "$annotate";
	private static final String cmd$COMMENT = "$comment";

	private static final String cmd$SHOW_CHANNEL = "$show channel";
	private static final String cmd$HIDE_CHANNEL = "$hide channel";

	private static final String cmd$ECHO = "$echo";

	/**
	 * Shared view onto the stream's records, used by reads, annotations and time decoding;
	 * cmdStartStream shuts it down and rebuilds it, and it stays null if the stream fails to
	 * start.
	 */
	private StreamSourceView dataView = null;

	/**
	 * Fills the given struct in place and returns that same object. Without a server it adds
	 * exactly one "Fail:" line, which cmdConnect counts on to report a missing device.
	 */
	private CmdStruct ecxcuteQISCommand(CmdStruct cmd) {

		if (qisServer == null) {
			cmd.response.add("Fail: No QIS Connection Found");
			cmd.internalResponseCode = CmdStructResponseCodes.FAIL;
		}
		else {
			qisServer.executeCommand(cmd);
		}

		return cmd;
	}

	private CmdStruct createCmdResponseString(String cmdStr, String response) {
		CmdStruct retVal = new CmdStruct(cmdStr);
		return appendCmdResponseString(retVal, response);
	}

	/**
	 * Every finished response ends with a ">" line after the status text, so the reply carries its
	 * own terminating prompt.
	 */
	private CmdStruct appendCmdResponseString(CmdStruct cmd, String response) {
		cmd.response.add(response);
		cmd.response.add(">");
		return cmd;
	}

	private CmdStruct notImplimented(String command) {
		return new CmdStruct(command,"Fail: Command not implimented");

	}

	/**
	 * Receives everything after the matched command words, leading whitespace included, so each
	 * handler trims or strips it itself.
	 */
	@FunctionalInterface
	public interface IFQPSCommand {
		CmdStruct execute(String parameters);
	}

	/**
	 * Keys must be lowercase, because execute(String) lowercases the input before building the
	 * lookup key.
	 */
	private final Map<String, IFQPSCommand> commands = new HashMap<>();

	private QISIOServer qisServer = null;

	public EICommandHandler() {
		// General commands
		addCommand(cmd$CONNECT, cmdConnect());
		addCommand(cmd$CONNECTED, (params) -> createCmdResponseString(cmd$CONNECTED, Globals.chartWindowCmdGUI.getConnectedDevice()) );
		addCommand(cmd$DISCONNECT, (params) -> notImplimented(cmd$DISCONNECT));
		addCommand(cmd$GUI_SHOW, (params) -> notImplimented(cmd$GUI_SHOW));
		addCommand(cmd$GUI_HIDE, (params) -> notImplimented(cmd$GUI_HIDE));
		addCommand(cmd$LIST, (params) -> ecxcuteQISCommand(new CmdStruct(cmd$LIST)));
		addCommand(cmd$LIST_DETAILS, (params) -> ecxcuteQISCommand(new CmdStruct(cmd$LIST_DETAILS)));
		addCommand(cmd$QIS_CLOSE, (params) -> notImplimented(cmd$QIS_CLOSE));
		addCommand(cmd$QIS_OPEN, (params) -> notImplimented(cmd$QIS_OPEN));
		// Reports "Connected" only when a server is set and it says it is connected; a null server
		// and a disconnected server both yield "Not Connected".
		addCommand(cmd$QIS_STATUS, (params) -> {
			if (qisServer != null) {
				if (qisServer.isConnected()) {
					return createCmdResponseString(cmd$QIS_STATUS, "Connected");
				}
			}
			return createCmdResponseString(cmd$QIS_STATUS, "Not Connected");
			});
		addCommand(cmd$SCAN, (params) -> ecxcuteQISCommand(new CmdStruct(cmd$SCAN)));
		addCommand(cmd$SHUTDOWN, cmdShutdown());
		addCommand(cmd$START_STREAM, cmdStartStream());
		addCommand(cmd$STOP_STREAM, cmdStopStream());
		addCommand(cmd$STREAM_STATE, (params) ->
				{
					String state = "Stopped";
					// Any failure reading the status field leaves the default "Stopped" as the
					// answer instead of an error.
					try {
						state = Globals.chartWindowCmdGUI.getTfStreamingStatus().getTextField().getText();
					}catch (Exception e) {
					}

					return createCmdResponseString(cmd$STREAM_STATE, state);
				});

		addCommand(cmd$CHANNELS, cmdChannels());
		addCommand(cmd$CREATE_CHANNEL, cmdCreateChannel());
		addCommand(cmd$LOG, cmdLogChannelData());
		addCommand(cmd$READ, cmdRead());

		addCommand(cmd$ANNOTATE, cmdAnnotateAndComment(cmd$ANNOTATE, AnnotationTypes.ANNOTATION));
		addCommand(cmd$COMMENT, cmdAnnotateAndComment(cmd$COMMENT, AnnotationTypes.COMMENT));

		addCommand(cmd$SHOW_CHANNEL, cmdShowChannel());
		addCommand(cmd$HIDE_CHANNEL, cmdHideChannel());

		addCommand(cmd$ECHO, cmdEcho());

	}

	private IFQPSCommand cmdEcho() {
		return (params) -> {
			// Parameters arrive with their separating space, so only the first space is removed:
			// "$echo  a  b" gives params "  a  b" and the reply "[ a  b]".
			String returnString = "[" + params.replaceFirst(" ", "") + "]";
			return createCmdResponseString(cmd$ECHO, returnString);
		};

	}

	private IFQPSCommand cmdShutdown() {
		return (params) -> {
			// The close runs later on the JavaFX thread, so the "OK" below is returned before any
			// stage closes; exitRequested is set first so whatever reacts to the close can see it
			// is a full exit.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Globals.exitRequested = true;
					if (Globals.ccsStage.isShowing()) {
						Globals.ccsStage.close();
					}
					else {
						Globals.primaryStage.close();
					}
				}
			});

			return createCmdResponseString(cmd$SHUTDOWN, cmdSuccessText);
		};
	}

	private IFQPSCommand cmdConnect() {
		return (params) -> {
			// validate the parameters
			String deviceStr = params.trim();
			if (Globals.chartWindowCmdGUI.isValidDeviceString(deviceStr)) {
				// Probes the device through QIS with a "hello?" request; the device is attached
				// only if the reply has more than one line and its first line does not start with
				// "fail:".
				CmdStruct cmd = new CmdStruct(deviceStr + " hello?");
				ecxcuteQISCommand(cmd);

				if (cmd.response.size() > 1) {
					if (!cmd.response.get(0).toLowerCase().startsWith("fail:")) {
						// we are good, attach
						Globals.chartWindowCmdGUI.setConnectedDevice(deviceStr);
						return createCmdResponseString(cmd$CONNECT,"OK");
					}
				}
				else {
					// A single-line reply, such as the one added when no QIS server is set, means
					// the device is absent. A multi-line reply that starts with "fail:" drops
					// through to the invalid-id answer below.
					return createCmdResponseString(cmd$CONNECT, "Fail: Device not found");
				}
			}
			return createCmdResponseString(cmd$CONNECT,"Fail: Invalid device Id");
		};
	}

	private IFQPSCommand cmdAnnotateAndComment(String cmdString, AnnotationTypes annotationType) {
		return (params) -> {
			// The data source, the annotation store and the data view must all exist. An empty
			// parameter string throws, and execute(name, params) turns that into its generic error
			// reply.
			CmdStruct errorRet = validateDataSource(cmdString);
			if (errorRet != null) return errorRet;

			if (Globals.annotations == null) {
				return createCmdResponseString(cmdString,"Fail: No data available for item");
			}

			if (dataView == null) {
				return createCmdResponseString(cmdString,"Fail: No data available for item");
			}

			long timeUS = Long.MIN_VALUE;
			String str = params.trim();

			if (str.isEmpty()) {
				throw new NumberFormatException();
			}else {
				try{
					// The time is the text before the first space; see decodeTimeString for the
					// accepted forms.
					timeUS = decodeTimeString(str);
				}catch (NumberFormatException e){
					return createCmdResponseString(cmdString,"Fail: Bad time format, UNIX time or xxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
				}
			}

			//Search for a space and get annotation text
			int spacePos = str.indexOf(" ");
			String newstr = "";

			if(str.length() > (spacePos + 1)) {
				newstr = str.substring(spacePos + 1,str.length());
			}

			// Text starting with "<" goes whole to the XML path; a non-null result from addAtXml
			// is sent back as the reply text in place of "OK".
			if(newstr.startsWith("<")) {
				// process XML
				List<String> passList = new ArrayList<>();
				passList.add(newstr);
				try {

					String xmlReturn = Globals.annotations.addAtXml(annotationType, timeUS, passList);
					if (xmlReturn != null) {
						return createCmdResponseString(cmdString,xmlReturn);
					}
					return createCmdResponseString(cmdString,"OK");

				} catch (Exception ex) {
					ex.printStackTrace();
					return createCmdResponseString(cmdString,"Fail: Internal error setting item");
				}

			}else{
				String[] lines = null;
				// text lines are separated by a literal \n, e.g. thisIsText1\nthisIsText2
				if(str.length() > spacePos + 1) {
					str = str.substring(spacePos + 1,str.length());
					// The regex matches a literal backslash followed by "n", so "a\nb" typed as
					// five characters becomes the two lines "a" and "b".
					lines = str.split("\\\\n");
				}

				// need to convert to a List<String>
				List<String> anoText = new ArrayList<>();
				if(lines != null) {
					for (String s : lines) {
						anoText.add(s);
					}
				}

				try{
					Globals.annotations.addAtTimeUS(annotationType, timeUS,anoText);
				}
				catch(Exception ex){
					return createCmdResponseString(cmdString,"Fail: Internal error setting item");
				}

			}

			return createCmdResponseString(cmdString,"OK");
		};
	}

	/**
	 * Decodes the leading token of str into microseconds, clamped to a minimum of zero. A leading
	 * "e" marks elapsed time; otherwise the token is UNIX milliseconds, mapped onto the stream's
	 * sample grid using the last record's number and local time. That path reads dataView, so it
	 * fails when no view exists.
	 */
	private long decodeTimeString(String str) throws NumberFormatException {
		long timeUS = Long.MIN_VALUE;

		int spacePos = str.indexOf(" ");
		// accepted forms, e.g.:
		//1503359065279
		//e1d02:03:04.567
		//e02:03:04.567

		int skipElapsed = isElapsedTime(str);
		if (skipElapsed == 0) {
			// we have decimal UNIX time, convert to microseconds
			long lastRecordStamp[] = dataView.getLastRecNoStamp();
			long lastRecord = lastRecordStamp[1];
			long localDateTimeMs = lastRecordStamp[0];
			int sampleTime = dataView.getSamplePeriodUS();

			String sa;
			if (spacePos >= 0) {
				sa = str.substring(0, spacePos);
			} else {
				sa = str;
			}

			long requestedDateTimeMs = Long.parseLong(sa);

			long timeDifference = localDateTimeMs - requestedDateTimeMs;

			// Converts the millisecond gap to whole samples. Example: local 10000 ms, requested
			// 9000 ms and a 1000 µs period give 1000*1000/1000 = 1000 samples back; with last
			// record 5000 the result is (5000-1000)*1000 = 4,000,000 µs.
			long lastRecordAdjust = (timeDifference * 1000) / sampleTime;
			timeUS = (lastRecord - lastRecordAdjust) * sampleTime;

		} else {

			if (spacePos <= 0) {
				spacePos = str.length();
			}

			// Skips the "e" and stops at the first space (or at the end), so "e1d02:03:04.567
			// text" decodes just "1d02:03:04.567".
			timeUS = timePeriodStringToLong(str.substring(skipElapsed, spacePos).trim());
		}

		if (timeUS < 0)
			timeUS = 0;

		return timeUS;
	}

	/**
	 * Returns a ready failure reply, or null when the check passes, so callers can return it
	 * directly.
	 */
	public CmdStruct validateDataSource(String cmd$) {
		if (Globals.chartWindowCmdGUI.getStreamSource() == null) {
			return createCmdResponseString(cmd$,"Fail: No attached data source");
		}
		return null;
	}

	/**
	 * Reads the stream source without a null check, so every shown caller runs validateDataSource
	 * first.
	 */
	public CmdStruct validateChannels(String cmd$) {
		if (Globals.chartWindowCmdGUI.getStreamSource().deviceChannels.size() == 0) {
			return createCmdResponseString(cmd$,"Fail: No channel information available");
		}
		return null;
	}

	private IFQPSCommand cmdChannels() {
		return (params) -> {
			CmdStruct errorRet = validateDataSource(cmd$CHANNELS);
			if (errorRet != null) return errorRet;

			errorRet = validateChannels(cmd$CHANNELS);
			if (errorRet != null) return errorRet;

			CmdStruct retVal = new CmdStruct(cmd$CHANNELS);
			for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(
					Globals.chartWindowCmdGUI.getStreamSource().deviceChannels)) {
				String line = "";
				line = cir.name + ":" + cir.group + ":" + cir.getUnits();
				retVal.response.add(line);
			}
			return appendCmdResponseString(retVal, "OK");
		};
	}



	private IFQPSCommand cmdHideChannel() {
		return (params) -> {
			CmdStruct errorRet = validateDataSource(cmd$HIDE_CHANNEL);
			if (errorRet != null) return errorRet;

			errorRet = validateChannels(cmd$HIDE_CHANNEL);
			if (errorRet != null) return errorRet;
			String channelString = params.trim();
			// Expects "name:group". Without a colon, channelInfo[1] throws and execute(name,
			// params) reports a generic error.
			String channelInfo [] = channelString.split(":");


			boolean hideChannel = false;
			for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(
					Globals.chartWindowCmdGUI.getStreamSource().deviceChannels)) {


				// Unlike show, hide matches by case-insensitive substring on both name and group,
				// and acts on the first matching channel in list order.
				if (cir.name.toLowerCase().contains(channelInfo[0].toLowerCase()) &&
						cir.group.toLowerCase().contains(channelInfo[1].toLowerCase())) {

					if (!cir.isEnabled()) {
						return createCmdResponseString(cmd$HIDE_CHANNEL, "Fail: Channel already hidden");
					}
					cir.setEnabled(false);
					hideChannel = true;
					break;
				}
			}
			if (!hideChannel) {
				return createCmdResponseString(cmd$HIDE_CHANNEL,"Fail: Invalid Channel name / group");
			}

			return createCmdResponseString(cmd$HIDE_CHANNEL,"OK");
		};
	}

	private IFQPSCommand cmdShowChannel() {
		return (params) -> {
			CmdStruct errorRet = validateDataSource(cmd$SHOW_CHANNEL);
			if (errorRet != null) return errorRet;

			errorRet = validateChannels(cmd$SHOW_CHANNEL);
			if (errorRet != null) return errorRet;
			String paramStrings = params.trim();
			String channelInfo [] = paramStrings.split(":");

			boolean openChannel = false;
			for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(
					Globals.chartWindowCmdGUI.getStreamSource().deviceChannels)) {

				// Matching here needs the full name and group, ignoring case; the first match
				// wins.
				if (cir.name.equalsIgnoreCase(channelInfo[0]) && cir.group.equalsIgnoreCase(channelInfo[1])) {
					if (cir.isEnabled()) {
						return createCmdResponseString(cmd$SHOW_CHANNEL, "Fail: Channel already showing");
					}
					cir.setEnabled(true);
					openChannel = true;
					break;
				}
			}
			if (!openChannel) {
				return createCmdResponseString(cmd$SHOW_CHANNEL,"Fail: Invalid Channel name / group");
			}

			return createCmdResponseString(cmd$SHOW_CHANNEL,"OK");
		};
	}



	private IFQPSCommand cmdCreateChannel() {
		return (params) -> {
			CmdStruct errorRet = validateDataSource(cmd$CREATE_CHANNEL);
			if (errorRet != null) return errorRet;

			errorRet = validateChannels(cmd$CREATE_CHANNEL);
			if (errorRet != null) return errorRet;

			// Splitting on single spaces means doubled spaces create empty tokens, so "a  b c d"
			// gives five parts and is rejected.
			String[] paramArray = params.trim().split(" ");
			if (paramArray.length != 4) {
				return createCmdResponseString(cmd$CREATE_CHANNEL,
						"Fail: Bad channel format (channelName channelGroup baseUnits yes/no(usePrefix))");
			}

			// createSparseChannel
			if (Globals.chartWindowCmdGUI.getStreamSource().createSparseChannel(paramArray[0], paramArray[1],
					paramArray[2], paramArray[3])) {
				return createCmdResponseString(cmd$CREATE_CHANNEL,"OK");
			}

			return createCmdResponseString(cmd$CREATE_CHANNEL,"Fail: Error creating channel");
		};
	}

	private IFQPSCommand cmdLogChannelData() {
		return (params) -> {
			CmdStruct errorRet = validateDataSource(cmd$CHANNELS);
			if (errorRet != null) return errorRet;

			errorRet = validateChannels(cmd$CHANNELS);
			if (errorRet != null) return errorRet;
			String channel;
			String group;
			String timeStr;
			String valueStr;

			// Needs exactly four single-space-separated tokens: name, group, time and value.
			String[] paramArray = params.trim().split(" ");
			if (paramArray.length != 4) {
				return createCmdResponseString(cmd$LOG, "Fail: Bad command format (channelName channelGroup time value)");
			}

			channel = paramArray[0];
			group = paramArray[1];
			timeStr = paramArray[2];
			valueStr = paramArray[3];

			long timeUS=Long.MIN_VALUE;
			try{
				timeUS = decodeTimeString(timeStr);
			}catch (NumberFormatException e){
				return createCmdResponseString(cmd$ANNOTATE,
						"Fail: Bad time format, UNIX time or exxxDxx:xx:xx.xxxx for daysDhours:minutes:seconds.xxx");
			}

			double value;
			try {
				if (valueStr.equalsIgnoreCase("endSeq")) {
					// The word "endSeq" is logged as negative infinity instead of a number.
					value = Double.NEGATIVE_INFINITY;
				} else {
					value = Double.parseDouble(valueStr);
				}
			} catch (NumberFormatException e) {
				return createCmdResponseString(cmd$LOG, "Fail: Bad numeric value");
			}

			ChannelInfoRecord found = null;
			for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(
					Globals.chartWindowCmdGUI.getStreamSource().deviceChannels)) {

				if (cir.name.equalsIgnoreCase(channel) && cir.group.equalsIgnoreCase(group)) {
					found = cir;
					break;
				}
			}

			if (found == null) {
				return createCmdResponseString(cmd$LOG, "Fail: Channel [" + channel + "," + group + "] not found");
			}

			if (Globals.chartWindowCmdGUI.getStreamSource().logValue(found, timeUS, value)) {
				return createCmdResponseString(cmd$LOG, "OK");
			}

			return createCmdResponseString(cmd$LOG, "Fail: Error logging value");
		};
	}

	/**
	 * Reply queue passed to every read request; take() below blocks until the view puts a result
	 * on it.
	 */
	private LinkedBlockingQueue<SourceDataBufferList> readReplyQ = new LinkedBlockingQueue<>();
	private IFQPSCommand cmdRead() {
		return (params) -> {
			if (dataView == null) {
				// Created on first use and then reused, so later reads and UNIX-time decoding use
				// this view until a stream start replaces it.
				dataView = Globals.chartWindowCmdGUI.createDataView();
			}

			dataView.requestData(readReplyQ, 10, 1.0, Globals.chartWindowCmdGUI.getStreamSource().deviceChannels, 100L, -1L, null);
			try {
				SourceDataBufferList dataBufferList = readReplyQ.take();

				// An empty buffer list is a failure, and its error code picks which message is
				// sent back.
				if (dataBufferList.bufferList.size() == 0) {
					if (dataBufferList.errorCode == SourceDataBufferListErrorCode.NoDataForRange) {
						return createCmdResponseString(cmd$READ, "Fail: Zero data recieved");
					}
					else if (dataBufferList.errorCode == SourceDataBufferListErrorCode.DummyData) {
						return createCmdResponseString(cmd$READ,"Fail: Bad read");
					}
					else {
						return createCmdResponseString(cmd$READ,"Fail: Termination code received");
					}
				}
				CmdStruct retVal = new CmdStruct(cmd$READ);
				if (dataBufferList.bufferList.size() > 0) {

					retVal.response.add("Dataset Start:"+dataBufferList.datasetStartRecNo);
					retVal.response.add("Dataset Final:"+dataBufferList.datasetFinalRecNo);

					// Row count comes from the first buffer's valid length. Each row line holds
					// the value from the first buffer, then the same row from every other buffer,
					// separated by spaces.
					long nRecords = dataBufferList.bufferList.get(0).validDataLen;

					retVal.response.add("Buffer Start:"+dataBufferList.get(0).startRecNumber);
					retVal.response.add("Length:"+ nRecords );

					for(int row = 0;row < nRecords;row++) {
						String line = Double.toString(dataBufferList.bufferList.get(0).data[row]);

						for(int col=1;col < dataBufferList.bufferList.size();col++) {
							line = line + " " +  dataBufferList.bufferList.get(col).data[row];
						}

						retVal.response.add(line);
					}
				}

				return appendCmdResponseString(retVal, "OK");

			} catch (InterruptedException e) {
				return createCmdResponseString(cmd$READ, "Fail: Error reading data");
			}
		};
	}

	/**
	 * Returns how many leading characters to skip: 1 for an "e" or "E" prefix, else 0.
	 */
	private int isElapsedTime(String str) {
		if (str.toLowerCase().startsWith("e")) {
			return 1;
		}
		return 0;
	}

	/**
	 * Converts "[days d] [hh:] [mm:] ss[.fraction]" to microseconds. Example: "1d02:03:04.567"
	 * splits into days 1 and "02:03:04.567", giving 4.567 + 3*60 + 2*3600 + 86400 = 93784.567 s,
	 * or 93784567000 µs.
	 */
	private long timePeriodStringToLong(String params) throws NumberFormatException {
		// 1d02:03:04.567
		// 02:03:04.567

		params = params.trim().toLowerCase();

		String [] strDays = params.split("d");

		int days = 0;
		double retVal = 0;

		// A string of only "d" characters splits to an empty array and is rejected here.
		if (strDays.length == 0) {
			throw new NumberFormatException();
		}

		String [] strTime;
		if (strDays.length > 1) {
			days = Integer.parseInt(strDays[0]);
			strTime = strDays[1].split(":");
		}
		else {
			strTime = strDays[0].split(":");
		}

		int idx = strTime.length;

		// Fields are read from the right: the last is seconds (fraction allowed), then minutes,
		// then hours; a fourth colon field is rejected below.
		if (--idx >= 0) {
			retVal = Double.parseDouble(strTime[idx]);
		}
		if (--idx >= 0) {
			retVal += (double) (Integer.parseInt(strTime[idx]) * 60);
		}
		if (--idx >= 0) {
			retVal += (double) (Integer.parseInt(strTime[idx]) * 60 * 60);
		}

		if (--idx >= 0) {
			throw new NumberFormatException();
		}

		retVal += (double) (days * 24 * 60 * 60);

		return (long)(retVal * 1000000);
	}

	private IFQPSCommand cmdStartStream() {
		return (params) -> {
			// Starts only with a connected device and streaming state 0 (ready); any old data view
			// is shut down first, since it belongs to the previous stream.
			if (!Globals.chartWindowCmdGUI.getConnectedDevice().isEmpty()) {

				if (Globals.chartWindowCmdGUI.getTfStreamingStatus().getState() == 0) {

					String error = "";
					//validate destination path

					if (dataView != null) {
						dataView.shutdown();
						dataView = null;
					}

					String dest = params.trim().replace("\\", "/");
					if (dest.length() == 0) {
						return createCmdResponseString(cmd$START_STREAM, "Fail: Destination file must be specified");
					}

					// Example: "/user/data/rec001" has its last "/" at 10, so the recording name
					// is "rec001" and the path is "/user/data/". A path without "/" (-1), or with
					// its only "/" first (0), is rejected.
					int pos = dest.lastIndexOf("/");
					if (pos <= 0) {
						error = "Fail: Invalid file path (eg /user/data/recording001)";
					}
					else {
						pos++;
						try {
							// The target must not exist yet; it is created and then deleted, so
							// both create and delete rights are proven before recording starts.
							File f = new File(dest);
							if (f.exists()) {
								error = "Fail: Recording directory already exists";
							}
							else {
								if (!f.mkdirs()) {
									error = "Fail: Could not create file path";
								}
								else {
									//Check that we have delete access
									if (f.delete()) {

										Globals.chartWindowCmdGUI.setRecordingName(dest.substring(pos));
										Globals.chartWindowCmdGUI.setRecordingPath(dest.substring(0,pos));
									}
									else {
										error = "Fail: Insufficient access rights (delete)";
									}
								}
							}
						} catch (Exception e) {
							error = "Fail: Invalid file path";
						}
					}

					if (!error.isEmpty()) {
						return createCmdResponseString(cmd$START_STREAM, error);
					}

					// 0 == ready
					// 1 == waiting
					// 2 == streaming

					Globals.chartWindowCmdGUI.setExternalStreamStart(true);
					// Presses the start/stop button as if clicked, then spins until the state
					// leaves 0 (ready). It spins again until the state is 2 (streaming) or back at
					// 0, which means the start failed.
					Globals.chartWindowCmdGUI.getBtnStartStop().fireCmdAction();
					int streamState = 0;
					do {
						streamState  = Globals.chartWindowCmdGUI.getTfStreamingStatus().getState();
					} while(streamState == 0);

					do {
						streamState  = Globals.chartWindowCmdGUI.getTfStreamingStatus().getState();
					} while((streamState != 0) && (streamState != 2));

					if (streamState == 2) {
						dataView = Globals.chartWindowCmdGUI.createDataView();
					}
					else {
						dataView = null;
					}

					if (dataView == null) {
						return createCmdResponseString(cmd$START_STREAM, "Fail: Stream did not start");
					}
					return createCmdResponseString(cmd$START_STREAM, "OK. Streaming to ["+dest+"]");
				}
				return createCmdResponseString(cmd$START_STREAM, "Fail: Stream already running");
			}
			return createCmdResponseString(cmd$START_STREAM, "Fail: No connected device");
		};
	}

	private IFQPSCommand cmdStopStream() {
		return (params) -> {
			// Stops only from state 2, using the same button toggle as start; the reply does not
			// wait for the stream to reach the stopped state.
			if (Globals.chartWindowCmdGUI.getTfStreamingStatus().getState() == 2) {
				Globals.chartWindowCmdGUI.getBtnStartStop().fireCmdAction();
				return createCmdResponseString(cmd$STOP_STREAM,"OK");
			}

			return createCmdResponseString(cmd$STOP_STREAM, "Fail: Stream not running");
		};
	}

	private void addCommand(String name, IFQPSCommand command) {
		commands.put(name, command);
	}

	/**
	 * This executes a command pair and returns a new object containing the
	 * response.
	 *
	 * @param name   the command string
	 * @param params the parameters to be passed to the command (everything after
	 *               the command string)
	 * @return the generated command object, or null if the command is not
	 *         recognised
	 */
	public CmdStruct execute(String name, String params) {

		// Any exception from a handler, such as a bad array index or a NumberFormatException,
		// becomes a failure reply with an empty command string. An unknown name returns null,
		// which execute(String) reads as "try a longer prefix".
		if (commands.containsKey(name)) {
			try {
				return commands.get(name).execute(params);
			} catch (Exception e) {
				return createCmdResponseString("","Fail: Error executing command ["+name+" "+params+"]");
			}

		}
		return null;
	}

	/**
	 * Input beginning with "$" is matched word by word; other non-empty text goes to the QIS
	 * server unchanged, and an empty string is "not recognised".
	 */
	public CmdStruct execute(String str) {
		CmdStruct cmdStruct = null;

		String origStr = str;

		if (str.startsWith("$")) {
			str = str.toLowerCase();
			// origStr lowercased once; str itself is cut down part by part below
			String lowerStr = str;
			// this is a $, so split it into its space separated parts
			String strings[] = str.split("\\s+");

			String cmdStr = "";
			// where the parts used so far end in origStr, however many spaces lie between them
			int cmdEnd = 0;

			// build up the command from the parts
			for (int i = 0; i < strings.length; i++) {
				cmdStr += strings[i];
				// Example: for "$start stream  /Data/Rec1", "$start" ends at 6; "stream" is found
				// from there at 7 and ends at 13. The parameters "  /Data/Rec1" are then cut from
				// origStr, so the path keeps its case.
				cmdEnd = lowerStr.indexOf(strings[i], cmdEnd) + strings[i].length();

				// remove the part we just added from str
				// the argument will contain whatever is left
				str = str.replace(strings[i], "").trim();

				// try the command built so far
				cmdStruct = execute(cmdStr, origStr.substring(cmdEnd));
				// The first prefix that matches a registered command is used; longer word
				// sequences are not tried after that.
				if (cmdStruct != null) {
					return cmdStruct;
				}

				// ensure there is a space between parts
				cmdStr += " ";
			}

		} else if (!str.equals("")) {
			// this should be a command for the base.
			cmdStruct = new CmdStruct(str);
			ecxcuteQISCommand(cmdStruct);
		}

		if (cmdStruct == null) {
			// got to the end, no recognised command
			cmdStruct = createCmdResponseString("","Fail: Command not recognised");
		}

		return cmdStruct;
	}

	/**
	 * Always returns false, whatever the state.
	 */
	public boolean attachDevice() {
		return false;
	}


	public QISIOServer getQisServer() {
		return qisServer;
	}


	public void setQisServer(QISIOServer qisServer) {
		this.qisServer = qisServer;
	}

	/**
	 * Dropping the server makes QIS-bound commands reply "Fail: No QIS Connection Found" and the
	 * status command reply "Not Connected".
	 */
	public void invalidateQisServer() {
		setQisServer(null);
	}

}
