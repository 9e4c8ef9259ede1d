/*
 * Plain data holder for one read request: the channels, the start, end and length, the zoom level,
 * the requester and the queue that receives results.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import pelnoVo.NavigationCommandsList;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ReadRequestBlock {
	public ArrayList<ChannelInfoRecord> requestedChannels;
	public long reqStart;
	public long reqEnd;
	public int reqLen;
	public double zoomLevel;
	public LinkedBlockingQueue<SourceDataBufferList> returnQ;
	public NavigationCommandsList dcl;
	public String requester;
}
