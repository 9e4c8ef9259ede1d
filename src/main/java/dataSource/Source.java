/*
 * Base data-source type that holds a stream header, the channel list built from it, and a set of
 * listeners that are told when a file-backed channel is added. Callers set streamHeader, then call
 * initFromHeader to rebuild deviceChannels from the header's details list, and register
 * IFChannelAddedEvent handlers that addFileInChannel then calls in turn. In this class the stream,
 * pattern and configuration command methods and the data-fetch methods return null or false, and
 * the mode and shutdown methods do nothing; the behaviour here is the channel list, the listener
 * dispatch and the record-mode accessors.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import RenlaTra.CmdStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sparseData.SparseDataInFile;

public class Source implements cmdPatternIf 
{
	protected boolean isLiveMode = false;
	protected boolean isLiveConnection = false;
	
	
	/**
	 * Must be set before initFromHeader runs, since that method reads it without a null check and
	 * would throw NullPointerException.
	 */
	public StreamHeader_V2 streamHeader = null; 
	public DeviceChannels deviceChannels = new DeviceChannels();
	
	private StreamRecordModes streamRecordMode;
	
	public CmdStruct lastCmd = null; 
	
	/**
	 * Public and unsynchronised; handlers are called in the order they were added to this list.
	 */
	public List<IFChannelAddedEvent> channelAddedEventHandlerList = new ArrayList<IFChannelAddedEvent>();   	

	/**
	 * Hands the same SparseDataInFile to each registered handler in list order; with no handlers
	 * it does nothing. A handler that adds to or removes from channelAddedEventHandlerList during
	 * the call makes the ArrayList iterator throw ConcurrentModificationException.
	 */
	public void  addFileInChannel(SparseDataInFile sdif) 	
	{
		for(IFChannelAddedEvent e : channelAddedEventHandlerList)
			e.execute(sdif);
	}
	
	/**
	 * Clearing first keeps a second call from appending the header's records again; records are
	 * added in the order getDetailsList returns them.
	 */
	public void initFromHeader() 
	{
		deviceChannels.clear();
		for(ChannelInfoRecord ci: streamHeader.getDetailsList())
			deviceChannels.add(ci);
	}
	
	public void setLiveMode() 
	{
	}

	public void setArchiveMode() 
	{
	}

	public void shutdown() 
	{
	}
	

	public List<String> queryQisStream() 
	{
		return null;
	}

	public List<String> getRecStream() 
	{
		return null;
	}

	public boolean cmdStartStream()
	{
		boolean retVal = false;

		return retVal;
	}

	public boolean cmdStopStream()
	{
		boolean retVal = false;

		return retVal;
	}

	public CmdStruct cmdQueryStream()
	{
		return null;
	}
	
	public CmdStruct cmdReadStreamHeader()
	{
		return null;
	}
	
	public CmdStruct cmdReadStreamData()
	{
		return null;
	}
	
	public String cmdGetAveraging() 
	{
		return null;
	}

	public String cmdSetAveraging(String avg) 
	{
		return null;
	}

	public String cmdGetRecTriggerMode() 
	{
		return null;
	}

	public String cmdSetRecTriggerMode(String mode) 
	{
		return null;
	}

	public String cmdGetChannelRecordEnable(String channel) 
	{
		return null;
	}

	public String cmdSetChannelRecordEnable(String channel, String option) 
	{
		return null;
	}

	public String cmdPatternAdd(String name, String pattern)  {return null;}
	public String cmdPatternDelete(String name, String index) {return null;}
	public String cmdPatternClear(String name) {return null;}
	public String[] cmdPatternDump(String name) {return null;}
	public String cmdRunPattern(String option) {return null;}
	public String cmdGetRunPattern() {return null;}

	
	public boolean saveHeaderFromCmd(List<String> header)
	{
		return false;
	}
	
	public boolean startDataSource( ArrayList<ChannelInfoRecord> deviceChannels) throws IOException 
	{
		return false;
	}
	
	public boolean startDataSource( String recordingPath, String recordingName, ArrayList<ChannelInfoRecord> deviceChannels) throws IOException 
	{
		return false;
	}

	public boolean stopDataSource() 
	{
		return false;
	}

	public SourceControlBlock getMostRecent(ArrayList<double[]> dataArrays) 
	{
		return null;
	}

	public SourceControlBlock getMostRecentSince(ArrayList<double[]> dataArrays, SourceControlBlock scb) 
	{
		return null;
	}

	public SourceControlBlock getLeastRecent(ArrayList<double[]> dataArrays) 
	{
		return null;
	}

	public SourceControlBlock getNext(ArrayList<double[]> dataArrays, SourceControlBlock scb, long step) 
	{
		return null;
	}

	public boolean cmdTerminateStream()
	{
		return false;
	}

	
	public String cmdStopPattern()
	{
		return null;
	}

	public String cmdGetPatTriggerExt()
	{
		return null;
	}

	public String cmdSetPatTriggerExt(boolean On)
	{
		return null;
	}

	public String cmdGetPatTriggerExtType()
	{
		return null;
	}

	public String cmdSetPatTriggerExtType( boolean edge)
	{
		return null;
	} 

	public String cmdGetPatRepeatCount()
	{
		return null;
	}


	public String cmdSetPatRepeatCount(int count)
	{
		return null;
	}

	public String cmdSetConfRunTrigMode(String mode)
	{
		return null;
	}

	public String cmdGetConfRunTrigMode()
	{
		return null;
	}

	public String cmdSetConfOutMode(String mode)
	{
		return null;
	}

	public String cmdGetConfOutMode()
	{
		return null;
	}

	public String cmdSetRunPower(String state)
	{
		return null;
	}

	public String cmdGetRunPower()
	{
		return null;
	}

	public String cmdSetConfOutLimit(String channel, String limit)
	{
		return null;
	}

	public String cmdGetConfOutLimit(String channel)
	{
		return null;
	}

	public String cmdSetSignalVoltage(String channel, String voltage)
	{
		return null;
	}

	public String cmdGetSignalVoltage(String channel)
	{
		return null;
	}

	
	/**
	 * Returns null until setStreamRecordMode has been called, because the field has no
	 * initialiser.
	 */
	public StreamRecordModes getStreamRecordMode()
	{
		return streamRecordMode;
	}
	
	public void setStreamRecordMode(StreamRecordModes streamRecordMode)
	{
		this.streamRecordMode = streamRecordMode;
	}

	public String cmdSetStreamResample(String resample)
	{
		return null;
	}

	public String cmdGetStreamResample()
	{
		return null;
	}
	
	/**
	 * Has a single abstract method, so handlers can be registered as lambdas or method references.
	 */
	@FunctionalInterface
	public interface IFChannelAddedEvent
	{
		public void execute(SparseDataInFile sdif);
	}
	
	
}
