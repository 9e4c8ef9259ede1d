/*
 * Serializable legacy stream header that derives a sample period from the averaging exponent and a
 * channel list from a bit mask, then wraps both in one StreamDataGroup.
 */
package dataSource;

import Channels.ChanelDetails;

import java.io.Serializable;
import java.util.ArrayList;

public class StreamHeader implements Serializable
{
	private static final long serialVersionUID = 4522297137109896871L;
	/**
	 * Static, so indices keep rising across every StreamHeader built in the process.
	 */
	private static int uniqueIdx = 0;
	public ArrayList<StreamDataGroup> dataGroups = new ArrayList<StreamDataGroup>();
	public int version;	
	public int average;	
	public int channels;	
	public ArrayList<ChanelDetails> detailsList = new ArrayList<ChanelDetails>();
	private int samplePeriod;

	public StreamHeader(int version, int average, int channels)
	{
		this.version = version;
		this.average = average;
		this.channels = channels;
		
		// The sample period is 4 times 2 to the power average: an average of 3 gives 8, then 32.
		samplePeriod = (int)Math.pow(2.0, (double)this.average);
		samplePeriod *= 4;
		
		// Status is always the first channel. Bits 8, 4, 2 and 1 then add 5V mV, 5V mA, 12V mV and
		// 12V mA in that order, so channels = 15 gives five records and 0 gives one.
		detailsList.add(new ChanelDetails("Status", "N.A.", getUniqueIdx()));
		if((channels&8) != 0)	// 5V mV
			detailsList.add(new ChanelDetails("5V", "mV", getUniqueIdx()));
		if((channels&4) != 0)	// 5V mA
			detailsList.add(new ChanelDetails("5V", "mA", getUniqueIdx()));
		if((channels&2) != 0)	// 12V mV
			detailsList.add(new ChanelDetails("12V", "mV", getUniqueIdx()));
		if((channels&1) != 0)	// 12V mA
			detailsList.add(new ChanelDetails("12V", "mA", getUniqueIdx()));
		
		StreamDataGroup dataGroup = new StreamDataGroup(samplePeriod, detailsList);
		addDataGroup(dataGroup);
	}

	private int getUniqueIdx()
	{
		return uniqueIdx++;
	}
	
	public void addDataGroup(StreamDataGroup dataGroup)
	{
		dataGroups.add(dataGroup);
	}
	
	public int getSamplePeriod()
	{
		return samplePeriod;
	}

	public int getSamplePeriod_ms()
	{
		return samplePeriod/1000;
	}
	
}
