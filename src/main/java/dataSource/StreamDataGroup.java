package dataSource;

import Channels.ChanelDetails;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A sample period and its channels, as held by the legacy serialised StreamHeader.
 */
public class StreamDataGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public int samplePeriod;
	public ArrayList<ChanelDetails> detailsList;

	public StreamDataGroup(int samplePeriod, ArrayList<ChanelDetails> detailsList) {
		this.samplePeriod = samplePeriod;
		this.detailsList = detailsList;
	}
}
