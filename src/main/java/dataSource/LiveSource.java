/*
 * Drives one device through a server connection by building text commands, each starting with the
 * device identifier and a space, and sending them over its own TCP connection. Most getters and
 * setters go through do2LineResponseCommand, which returns the first line of a two-line reply or
 * null, so callers treat null as no usable answer. Starting a stream checks both server and device
 * state, picks a header version, then starts recording. saveHeaderFromCmd later reads the version
 * chosen there, so it must follow cmdStartStream. Errors found while starting are shown in an
 * alert on the JavaFX thread.
 */
package dataSource;

import IO.QISServerConnectionBlock;
import IO.TCPConnectionNIO;

import RenlaTra.CmdStruct;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class LiveSource extends Source {
	private String deviceUser;			//device name+label as seen by user
	private String deviceRaw;			//device name+label (x replaced by ?) for commands to device
	private String recordingPath;
	private String recordingName;
	private TCPConnectionNIO tcpConnection;
	public ArrayList<String> lastResponse = new ArrayList<String>();		
	
	public LiveSource(QISServerConnectionBlock serverConnection, String device)
	{					
		// Each LiveSource builds its own connection object to the same server as the given block.
		// The cast throws ClassCastException if that block's connection is not a TCPConnectionNIO.
		tcpConnection = new TCPConnectionNIO(((TCPConnectionNIO)serverConnection.connection).qisioServer);
		// Every lowercase x becomes ?, so "A::12x" gives "A::12?". Every command below starts with
		// this value.
		deviceRaw = device.replace("x", "?");

		// Without QTL, QTL is inserted after every "::", so "A::12x" is shown as "A::QTL12x". The
		// user label keeps the original x.
		if(device.contains("QTL"))
		{
			setDeviceUser(device);
		}
		else
		{
			setDeviceUser(device.replace("::", "::QTL"));	//add QTL Label							
		}
		
	}

	/**
	 * Sends cmd and returns the first response line when exactly two lines come back. Otherwise it
	 * returns null. A reply starting with "fail:" (any case) is sent once more. lastCmd is left
	 * pointing at cmd.
	 */
	private String do2LineResponseCommand(CmdStruct cmd)
	{		
		String retVal = null;
		
		tcpConnection.executeCommand(cmd);		
		if(cmd.response.size() == 2)
		{
			retVal = cmd.response.get(0);			
		}		
		
		if((retVal != null) && retVal.toLowerCase().startsWith("fail:"))
		{
			//on a failure response, resend the command once
			cmd.response.clear();
			tcpConnection.executeCommand(cmd);
			
			// If the retry does not return exactly two lines, retVal keeps the earlier fail line.
			if(cmd.response.size() == 2)
			{
				retVal = cmd.response.get(0);			
			}					
		}
		
		this.lastCmd = cmd;
		
		return retVal;
	}
	
	/**
	 * True when the reply has at least two lines and the first does not start with "fail:" in any
	 * case. Unlike do2LineResponseCommand, it accepts more than two lines and sends nothing
	 * itself.
	 */
	private boolean cmdOk(CmdStruct cmd)
	{
		boolean retVal = false;
		if(cmd.response.size() >= 2)
		{		
			if(!cmd.response.get(0).toLowerCase().startsWith("fail:"))
			{
				retVal = true;
			}
		}		
		return retVal;
	}
	
	public void shutdown()
	{
		tcpConnection.forceClose();
	}
	
	/**
	 * Returns the raw reply list only when the server answers with exactly three lines, else null.
	 * Its first line is what cmdStartStream tests for "stopped". It sends directly, so there is no
	 * retry and lastCmd is unchanged.
	 */
	public List<String> queryQisStream()
	{
		List<String> retVal = null;
		
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "stream?";
		tcpConnection.executeCommand(cmd);

		if(cmd.response.size() == 3)
		{
			retVal = cmd.response;
		}

		return retVal;
	}	
	
	/**
	 * Returns the full reply, which then has exactly two lines, or null. The retry and the lastCmd
	 * update come from do2LineResponseCommand.
	 */
	public List<String> getRecStream()
	{
		List<String> retVal = null;
		
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "rec stream?";
		if(do2LineResponseCommand(cmd)!= null)
		{
			retVal = cmd.response;
		}
		return retVal;
	}	
	
	/**
	 * Header format last set by cmdStartStream, starting as V2. saveHeaderFromCmd picks its parser
	 * from it.
	 */
	private String expectedHeaderVersion = "V2";
	
	public boolean cmdStartStream()
	{
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct();
		// Final so the alert Runnable below can read it. Any entry skips the start sequence and
		// triggers the alert.
		final List<String> errors = new ArrayList<>();
		
		//check stream states
		List<String> sl = queryQisStream();							
		if(sl == null)
		{
			errors.add("QIS Failed to Respond");
		}
		else
		{
			// Any first line not starting with "stopped" counts as already streaming.
			if(!(sl.get(0).toLowerCase().startsWith("stopped")))
			{
				errors.add("QIS Reports Device Already Streaming");
			}
		
			// The device is queried even after the server's state check added an error, so both
			// messages can appear together.
			sl = getRecStream();

			if(sl == null)
			{
				errors.add("Error Communicating With Device");
			}
			else
			{
				if(sl.get(0).toLowerCase().startsWith("running"))
				{
					errors.add("Device Reports it is Already Streaming");
				}			
			}
		}

		if(errors.size() == 0)
		{
			//stream header
			//turn on v3 header, if it fails, turn on v2 header
			cmd.response.clear();			
			cmd.command = deviceRaw + " " + "stream mode header v3";
			
			// V3 counts as accepted only with a two-line reply whose first line is not a fail.
			// Otherwise V2 is requested and assumed, whatever its reply.
			if((do2LineResponseCommand(cmd)!=null) && cmdOk(cmd))
			{
				expectedHeaderVersion = "V3";
			}
			else
			{
				//does not support v3 so use v2
				cmd.response.clear();			
				cmd.command = deviceRaw + " " + "stream mode header v2";
				do2LineResponseCommand(cmd);	
				expectedHeaderVersion = "V2";
			}

			{
				//start streaming
				cmd.response.clear();
				cmd.command = deviceRaw + " " + "stream mode power total";
				// Recording starts only after the power mode command gets a two-line reply. If it
				// does not, no error is added and the method returns false with no alert.
				if(do2LineResponseCommand(cmd)!= null)
				{
					cmd.response.clear();
					cmd.command = deviceRaw + " " + "rec stream";
					if(do2LineResponseCommand(cmd) != null)
					{
						// Success needs the first reply line to start with "ok" in any case. Any
						// other reply is reported with its text.
						if((cmd.response.get(0).toLowerCase().startsWith("ok")))
						{
							retVal = true;
						}
						else
						{
							errors.add("Unable to Start Stream, Device Response " + cmd.response.get(0));									
						}
					}
					else
					{
						errors.add("Unable to Start Stream, Device Failed to Respond");
					}				
				}
			}
		}		
		if(errors.size() != 0)
		{
			//show errors on the FX application thread
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
		        Alert alert = new Alert(Alert.AlertType.ERROR);
		        alert.setTitle("Stream Error");
		        alert.setHeaderText("");	       	        		        
		        
		        String strOut = "";
		        for(String s: errors)
		        {
		        	// Each message is followed by a carriage return, the last one included.
		        	strOut += s + "\r";
		        }
		        alert.setContentText(strOut);	        
		        alert.showAndWait();		        
				}
				});
		}
		return retVal;		
	}
	
	/**
	 * True only for a two-line reply whose first line is not a fail, after the single retry inside
	 * do2LineResponseCommand. A fail reply on both tries, or any other line count, gives false.
	 */
	public boolean cmdStopStream()
	{
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct();
						
		cmd.command = deviceRaw + " " + "rec stop";
		String response = do2LineResponseCommand(cmd);
		
		if((response != null))
		{
			if(!response.toLowerCase().startsWith("fail:"))
			{
				retVal = true;
			}
		}
		return retVal;		
	}

	/**
	 * Uses the same success rule as cmdStopStream, with the terminate command.
	 */
	public boolean cmdTerminateStream()
	{
		boolean retVal = false;
		CmdStruct cmd = new CmdStruct();


		cmd.command = deviceRaw + " " + "rec terminate";
		String response = do2LineResponseCommand(cmd);

		if((response != null))
		{
			if(!response.toLowerCase().startsWith("fail:"))
			{
				retVal = true;
			}
		}
		return retVal; 
	}
	
	/**
	 * Unlike queryQisStream, this returns the whole command with its reply unchecked, so the
	 * caller must inspect response itself. There is no retry and lastCmd is not updated.
	 */
	public CmdStruct cmdQueryStream()
	{
		CmdStruct cmd = new CmdStruct();
		
		cmd.command = deviceRaw + " " + "stream?";							
		tcpConnection.executeCommand(cmd);

		return cmd;
	}			
	
	/**
	 * Returns the command with its unchecked reply. There is no retry on a fail reply.
	 */
	public CmdStruct cmdReadStreamHeader()
	{
		CmdStruct cmd = new CmdStruct();
		
		cmd.command = deviceRaw + " " + "stream text header";							
		tcpConnection.executeCommand(cmd);

		return cmd;
	}

	public CmdStruct cmdReadStreamData()
	{
		CmdStruct cmd = new CmdStruct();
		
		cmd.command = deviceRaw + " " + "stream bin all";

		// Bulk data goes through executeBulkDataCommand rather than executeCommand. The returned
		// CmdStruct carries whatever that call filled in.
		tcpConnection.executeBulkDataCommand(cmd);

		return cmd;
	}			

	/**
	 * Each getter and setter from here on returns the first line of a two-line reply, or null, via
	 * do2LineResponseCommand. Arguments are appended as given, with no checking.
	 */
	public String cmdGetAveraging()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "rec:ave?";		
		return do2LineResponseCommand(cmd);
	}
	public String cmdSetAveraging(String avg)
	{			
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "rec:ave " + avg;			
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetRecTriggerMode()
	{
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "rec:trig:mode?";			
		return do2LineResponseCommand(cmd);
	}
	public String cmdSetRecTriggerMode(String mode)
	{
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "rec:trig:mode " + mode;			
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetPatTriggerExt()
	{
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "pat:trig:ext?";			
		return do2LineResponseCommand(cmd);
	}
	public String cmdSetPatTriggerExt(boolean On)
	{
		// true sends ON and false sends OFF.
		String mode = "OFF";
		if(On)
			mode = "ON";
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "pat:trig:ext " + mode;			
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetPatTriggerExtType()
	{
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "pat:trig:ext:type?";			
		return do2LineResponseCommand(cmd);
	}
	public String cmdSetPatTriggerExtType(boolean edge)
	{
		// true sends EDGE and false sends LEVEL.
		String mode = "LEVEL";
		
		if(edge)
			mode ="EDGE";
		
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "pat:trig:ext:type " + mode;			
		return do2LineResponseCommand(cmd);
	}
	
	public String cmdGetPatRepeatCount()
	{
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "pat:rep?";			
		return do2LineResponseCommand(cmd);
	}

	public String cmdSetPatRepeatCount(int count)
	{
		// A count of 5 gives "pat:rep 5" after the device prefix. Negative values are sent as they
		// are.
		String strCount = Integer.toString(count);
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "pat:rep " + strCount;			
		return do2LineResponseCommand(cmd);
	}
	

	public String cmdGetChannelRecordEnable(String channel)
	{
		CmdStruct cmd = new CmdStruct();
		// The channel sits between the two parts, so channel "A" gives "RECord:A:ENAble?".
		cmd.command = deviceRaw + " " + "RECord:";
		cmd.command += channel;
		cmd.command += ":ENAble?";			
		return do2LineResponseCommand(cmd);
	}

	public String cmdSetChannelRecordEnable(String channel, String option)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "RECord:";
		cmd.command += channel;
		cmd.command += ":ENAble ";
		cmd.command += option;			
		return do2LineResponseCommand(cmd);
	}
	
	public String cmdPatternAdd(String name, String pattern)
	{
		CmdStruct cmd = new CmdStruct();
		// Name "S1" with pattern "p" gives "SIGnal:S1:PATtern:ADD p".
		cmd.command = deviceRaw + " " + "SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:ADD ";
		cmd.command += pattern;			
		return do2LineResponseCommand(cmd);		
	}

	public String cmdPatternDelete(String name, String index)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:DELete ";
		cmd.command += index;			
		return do2LineResponseCommand(cmd);		
	}
	public String cmdPatternClear(String name)
	{
		CmdStruct cmd = new CmdStruct(); 
		cmd.command = deviceRaw + " " + "SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:CLEAR";			
		return do2LineResponseCommand(cmd);
	}
	
	/**
	 * Returns every reply line as an array, in order, with no line-count check, so an empty reply
	 * gives an empty array. It sends directly, so there is no retry and lastCmd is unchanged.
	 */
	public String[] cmdPatternDump(String name)
	{
		CmdStruct cmd = new CmdStruct(); 
		cmd.command = deviceRaw + " " + "SIGnal:";
		cmd.command += name;
		cmd.command += ":PATtern:DUMP";
		
		tcpConnection.executeCommand(cmd);
		
		String retVal[] = new String [cmd.response.size()];
		int idx=0;
		for(String s:cmd.response)
		{
			retVal[idx++] = s;
		}
										
		return retVal;		
	}		
	public String cmdRunPattern(String option)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "RUN:PATtern ";
		cmd.command += option;
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetRunPattern()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "RUN:PATtern?";		
		return do2LineResponseCommand(cmd);
	}
	public String cmdStopPattern()
	{
		CmdStruct cmd = new CmdStruct();
		// Sends the same command as cmdRunPattern("end").
		cmd.command = deviceRaw + " " + "RUN:PATtern end";		
		return do2LineResponseCommand(cmd);
	}


	public String cmdSetConfRunTrigMode(String mode)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "conf:run:trig:mode ";
		cmd.command += mode;
		return do2LineResponseCommand(cmd);		
	}
	public String cmdGetConfRunTrigMode()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "conf:run:trig:mode?";		
		return do2LineResponseCommand(cmd);
	}
	public String cmdSetConfOutMode(String mode)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "conf:out:mode ";
		cmd.command += mode;
		return do2LineResponseCommand(cmd);		
	}
	public String cmdGetConfOutMode()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "conf:out:mode?";		
		return do2LineResponseCommand(cmd);
	}
	public String cmdSetRunPower(String state)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "run:power ";
		cmd.command += state;
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetRunPower()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "run:power?";		
		return do2LineResponseCommand(cmd);
	}	
	public String cmdSetConfOutLimit(String channel, String limit)
	{
		CmdStruct cmd = new CmdStruct();
		// Channel "A" with limit "3" gives "conf:out:limit A voltage 3".
		cmd.command = deviceRaw + " " + "conf:out:limit ";		
		cmd.command += channel;
		cmd.command += " voltage ";
		cmd.command += limit;
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetConfOutLimit(String channel)
	{
		CmdStruct cmd = new CmdStruct();		
		cmd.command = deviceRaw + " " + "conf:out:limit ";
		cmd.command += channel;
		cmd.command += " voltage?";		
		return do2LineResponseCommand(cmd);
	}
	public String cmdSetSignalVoltage(String channel, String voltage)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "sig:";
		cmd.command += channel;
		cmd.command += ":voltage ";
		cmd.command += voltage;
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetSignalVoltage(String channel)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "sig:";
		cmd.command += channel;
		cmd.command += ":voltage?";		
		return do2LineResponseCommand(cmd);
	}
	
	/**
	 * Builds the header parser for the version chosen in cmdStartStream, where V3 uses the same
	 * class with a true second argument. initFromHeader runs only for a valid header, and that
	 * validity flag is returned.
	 */
	public boolean saveHeaderFromCmd(List<String> header)
	{
		boolean retVal = false;
		if(expectedHeaderVersion.equals("V2"))
		{
			streamHeader = new StreamHeader_V2(header);
		}
		else if(expectedHeaderVersion.equals("V3"))
		{
			streamHeader = new StreamHeader_V2(header,true);			
		}
						
		retVal = streamHeader.isValid;		
		if(retVal)
		{
			initFromHeader();
		}
		return retVal;
	}		
	
	public String cmdSetStreamResample(String resample)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "stream mode resample ";		
		cmd.command += resample;
		return do2LineResponseCommand(cmd);
	}
	public String cmdGetStreamResample()
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = deviceRaw + " " + "stream mode resample?";		
		return do2LineResponseCommand(cmd);
	}
	
	/**
	 * Returns the label with QTL, as set in the constructor.
	 */
	public String getDeviceUser() {
		return deviceUser;
	}

	public void setDeviceUser(String deviceUser) {
		this.deviceUser = deviceUser;
	}
	
	public String getRecordingPath() {
		return recordingPath;
	}
	public void setRecordingPath(String recordingPath) {
		this.recordingPath = recordingPath;
	}
	public String getRecordingName() {
		return recordingName;
	}
	public void setRecordingName(String recordingName) {
		this.recordingName = recordingName;
	}
	
}
