/*
 * Describes one requested span of records for charting: where it starts, how many values were
 * asked for and how many are valid, plus zoom and pixel-stripe settings and the channel the span
 * belongs to.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import chartSeries.DataToChart;

public class SourceDataBuffer
{
	/**
	 * Minus one marks a value as unset; the constructor fills only startRecNumber and
	 * requestedLen.
	 */
	public long startRecNumber = -1;	// request start
	public long endRecNumber = -1;
	public long timePerCountuS = 1;
	public double zoomLevel;
	public double dataPerPixelStripe = 1;
	public int pixelStripeLength = 1;
	public BufferDataStats bufferDataStats = null;
	
	public int requestedLen = -1;
	public int validDataLen = -1;

	private ChannelInfoRecord chanelDefinition = null;
	public DataToChart dataToChart = null;
	
	public SourceDataBuffer(long recNo, int bufferLen)
	{
		startRecNumber = recNo;
		requestedLen = bufferLen;
	}

	public ChannelInfoRecord getChanelDefinition()
	{
		return chanelDefinition;
	}

	public void setChanelDefinition(ChannelInfoRecord chanelDefinition)
	{
		this.chanelDefinition = chanelDefinition;
	}
}
