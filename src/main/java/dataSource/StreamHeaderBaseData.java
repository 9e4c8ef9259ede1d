/*
 * JAXB-mapped root header that carries the legacy version, averaging and format values, two period
 * strings, and the channel records wrapped in a channels element. The period setters parse a
 * number into the transient int fields. postXMLInit must run after unmarshalling so that each
 * channel receives the version.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "header")
public class StreamHeaderBaseData
{
	@XmlElement(name = "legacyVersion")
	public int version;	
	@XmlElement(name = "legacyAverage")
	public int average;	
	@XmlElement(name = "legacyFormat")
	public int channels;
	
	private String devicePeriod = "";
	private String mainPeriod = "";
	@XmlTransient
	public int devicePeriodInt;
	@XmlTransient
	public int samplePeriodInt;
	
	@XmlElementWrapper(name="channels")
	@XmlElement(name="channel")
	public ArrayList<ChannelInfoRecord> detailsList = new ArrayList<ChannelInfoRecord>();


	public String getDevicePeriod()
	{
		return devicePeriod;
	}

	// the last two characters are the unit suffix
	public void setDevicePeriod(String devicePeriod)
	{
		this.devicePeriod = devicePeriod;
		// For example, "500us" keeps "500" and stores 500. A value shorter than two characters
		// throws StringIndexOutOfBoundsException, and a non-numeric remainder throws
		// NumberFormatException.
		String s = devicePeriod.substring(0, devicePeriod.length()-2);
		devicePeriodInt = Integer.valueOf(s);
	}

	public String getMainPeriod()
	{
		return mainPeriod;
	}

	public void setMainPeriod(String mainPeriod)
	{
		this.mainPeriod = mainPeriod;
		String s = mainPeriod.substring(0, mainPeriod.length()-2);
		// This is the value that StreamHeaderBase.getSamplePeriod returns.
		samplePeriodInt = Integer.valueOf(s);
	}
	
    public void postXMLInit()
    {
		for(ChannelInfoRecord cir : detailsList)
			cir.postXMLInit(version);
    }

	
}
