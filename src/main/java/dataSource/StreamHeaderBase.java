/*
 * Keeps a header's values in a StreamHeaderBaseData object and exposes them through getters and
 * setters, alongside the data groups, the raw header lines and a validity flag. Every value getter
 * reads through data, so replacing data replaces all of those values at once.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;
import java.util.List;

public class StreamHeaderBase  
{
	public StreamHeaderBaseData data = new StreamHeaderBaseData();
	public ArrayList<StreamDataGroup_V2> dataGroups = new ArrayList<StreamDataGroup_V2>();
	public List<String> origHeader = new ArrayList<String>();
	public boolean isValid = false;
	

	public void addDataGroup(StreamDataGroup_V2 dataGroup)
	{
		getDataGroups().add(dataGroup);
	}
	
	public int getSamplePeriod()
	{
		return data.samplePeriodInt;
	}

	public int getSamplePeriod_ms()
	{
		// Uses integer division: a sample period of 1500 gives 1.
		return getSamplePeriod()/1000;
	}
	
	public int getVersion()
	{
		return data.version;
	}
	
	public void setVersion(int version)
	{
		data.version = version;
	}
	
	public int getAverage()
	{
		return data.average;
	}

	public void setAverage(int average)
	{
		data.average = average;
	}
	
	public int getChannels()
	{
		return data.channels;
	}

	public void setChannels(int channels)
	{
		data.channels = channels;
	}

	protected void setSamplePeriod(int samplePeriod)
	{
		data.samplePeriodInt = samplePeriod;
	}

	public ArrayList<StreamDataGroup_V2> getDataGroups()
	{
		return dataGroups;
	}
	
	public void setDataGroups(ArrayList<StreamDataGroup_V2> dataGroups)
	{
		this.dataGroups = dataGroups;
	}
	
	/**
	 * Returns the list held in data itself, so adding to it changes this header.
	 */
	public ArrayList<ChannelInfoRecord> getDetailsList()
	{
		return data.detailsList;
	}

}
