/*
 * Holds a channel's name, units and numeric identifier as a serializable value;
 * ChannelInfoRecord.asChanelDetails builds one.
 */
package Channels;

import java.io.Serializable;

public class ChanelDetails implements Serializable {

	public ChanelDetails(String name, String units, int idIdx) {
		channelName = name;
		channelUnits = units;
		channelIdentifier=idIdx;
	}

	public String channelName;	
	public String channelUnits;	
	public int  channelIdentifier;
}
