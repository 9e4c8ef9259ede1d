package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

/**
 * A sample period and the channels streamed at it.
 */
public class StreamDataGroup_V2 {
	public int samplePeriodUs;
	public ArrayList<ChannelInfoRecord> detailsList;

	public StreamDataGroup_V2(int samplePeriodUs, ArrayList<ChannelInfoRecord> detailsList) {
		this.samplePeriodUs = samplePeriodUs;
		this.detailsList = detailsList;
	}
}
