/*
 * Builds a stream header in one of four ways: from text lines with an @channels section, from an
 * XML block read by JAXB, by converting a legacy StreamHeader, or by reading the binary layout
 * that toByteBufferList writes. On success each constructor fills the channel list, then adds one
 * StreamDataGroup_V2 over that list with the sample period. The text and XML constructors also set
 * isValid from whether any channel was found. Channel indices come from a static counter shared by
 * all instances.
 */
package dataSource;

import Channels.ChanelDetails;
import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import java.io.StringReader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import src.com.quarch.utils.DebugUtil;

public class StreamHeader_V2 extends StreamHeaderBase 
{
	private static int uniqueIdx = 0;

	public StreamHeader_V2(List<String> header)
	{
		origHeader = header;
		DebugUtil.debugMsgln("");
		DebugUtil.debugMsgln("Source Header:");
		for(String s : header)
			DebugUtil.debugMsgln(s);

		try
		{
			// Reads the first three lines by skipping a fixed prefix of 9, 8 and 9 characters and
			// parsing the rest as an int; a bad number lands in the catch and marks the header
			// invalid.
			setVersion(Integer.valueOf(header.get(0).substring(9)));
			setChannels(Integer.valueOf(header.get(1).substring(8)));
			setAverage(Integer.valueOf(header.get(2).substring(9)));
	
			setSamplePeriod((int)Math.pow(2.0, (double)getAverage()));
			setSamplePeriod(getSamplePeriod()*4);
			
			// Advances to the first line that starts with @channels, ignoring case. Because
			// @channels_end also matches, the section is empty if that line comes first.
			int idx = 0;
			while(idx < header.size() && !header.get(idx).toLowerCase().startsWith("@channels"))
				++idx;  
			while(idx < header.size() && !header.get(idx).toLowerCase().startsWith("@channels_end"))
			{
				String [] pp = header.get(idx).split(" ");
				// Only lines with exactly three tokens separated by single spaces are considered,
				// read as name, group and units. Of those, only the names status, 5v or 12v in any
				// case are kept, with their original spelling.
				if(pp.length == 3)
				{
					String name = pp[0];
					String group = pp[1];
					String units = pp[2];
					
					if((name.toLowerCase().equals("status")) ||
						(name.toLowerCase().equals("5v")) ||
						(name.toLowerCase().equals("12v")))
					{
						getDetailsList().add(new ChannelInfoRecord(name, units, group, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true));
					}
				}
				++idx;
			}
			isValid = getDetailsList().size() > 0;
			
			StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod(), getDetailsList());
			addDataGroup(dataGroup);
		}		
		catch(NumberFormatException e)
		{
			isValid = false;
		}
	}


	public StreamHeader_V2(List<String> headerVal, boolean dummyIsXML)
	{
		origHeader = headerVal;
		DebugUtil.debugMsgln("");
		DebugUtil.debugMsgln("Source Header:");
		for(String s : headerVal)
			DebugUtil.debugMsgln(s);

		StringBuffer xmlStr = new StringBuffer();  
		boolean haveXMLStart = false;
		// Keeps the lines from the first one that starts with the XML declaration up to, but not
		// including, the first line that starts with '>', joined with no separator. A '>' line
		// before the declaration ends the scan with nothing kept.
		for(String line: headerVal)
		{
			haveXMLStart |= line.startsWith("<?xml version");
			if(line.startsWith(">")) 
				break;
			if(haveXMLStart)
				xmlStr.append(line);
		}
		
		try
		{
			JAXBContext jaxbContext = JAXBContext.newInstance(StreamHeaderBaseData.class);   
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			StringReader sr = new StringReader(xmlStr.toString());
			// DTDs and external entities are not allowed in the header
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(sr);

			// The unmarshalled object replaces data wholesale, so version, averaging and sample
			// period come from the XML; the period arrives through setMainPeriod, not through the
			// average formula.
			data = (StreamHeaderBaseData) jaxbUnmarshaller.unmarshal(xsr);

			data.postXMLInit();  
			
			isValid = getDetailsList().size() > 0;
			
			StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod(), getDetailsList());
			addDataGroup(dataGroup);
		}
		catch (JAXBException | XMLStreamException e)
		{
			isValid = false;
		}
	}

	public StreamHeader_V2(StreamHeader sh)
	{
		setVersion(sh.version);
		setAverage(sh.average);
		setChannels(sh.channels);
		
		setSamplePeriod((int)Math.pow(2.0, (double)getAverage()));
		setSamplePeriod(getSamplePeriod()*4);
		
		for(ChanelDetails cd: sh.detailsList)
		{
			String group;
			// The group comes from the units prefix: mV gives Voltage, mA gives Current, and
			// anything else, such as N.A., gives Status.
			if(cd.channelUnits.toLowerCase().startsWith("mv"))
				group = "Voltage";
			else if(cd.channelUnits.toLowerCase().startsWith("ma"))
				group = "Current";
			else
				group = "Status";
			getDetailsList().add(new ChannelInfoRecord(cd.channelName, cd.channelUnits, group, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true));
		}
		
		StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod(), getDetailsList());
	  	addDataGroup(dataGroup);
	}


	public StreamHeader_V2(ByteBuffer bb)
	{
		// Reads from position 0 whatever the buffer's current position is: five ints, then, for
		// each entry, a field count and that many length-prefixed strings.
		bb.rewind();
		setVersion(bb.getInt());
		setAverage(bb.getInt());
		setChannels(bb.getInt());
		setSamplePeriod(bb.getInt());

		int nEntries = bb.getInt();
		// Each entry needs at least its 4-byte count, so a count above remaining/4 cannot fit and
		// is rejected before the loop; a negative count skips the loop. Likewise, each field needs
		// at least its length byte, which bounds nFields by the bytes left.
		if(nEntries > bb.remaining() / 4)
			throw new BufferUnderflowException();
		for(int i = 0; i < nEntries; i++)
		{
			int nFields = bb.getInt();
			if(nFields < 0 || nFields > bb.remaining())
				throw new BufferUnderflowException();
			String fields[] = new String[nFields];
			for(int j = 0; j < nFields; j++)
				fields[j] = bbToString(bb); 
			
			getDetailsList().add(new ChannelInfoRecord(fields, nFields, getUniqueIdx(), ChannelSourceType.MAINSTREAM, true));
		}

		StreamDataGroup_V2 dataGroup = new StreamDataGroup_V2(getSamplePeriod(), getDetailsList());
		addDataGroup(dataGroup);
	}

	private String bbToString(ByteBuffer bb)
	{
		String retVal;
	
		// The length byte is read unsigned, giving 0 to 255, and the bytes are decoded as UTF-8.
		int len = bb.get() & 0xFF;
		if(len > bb.remaining())
			throw new BufferUnderflowException();
		byte [] byteArray = new byte[len];
		bb.get(byteArray);
		retVal = new String(byteArray, StandardCharsets.UTF_8);
		
		return retVal;
	}


	private int getUniqueIdx()
	{
		return uniqueIdx++;
	}
	
	/**
	 * Clears bbList and fills it with rewound buffers: a 20-byte block of five ints, then for each
	 * channel the int 5 and five strings (group, name, units, prefix flag, maxTValue). Returns the
	 * total byte count; for example, one channel Voltage/5V/mV/true/0 gives 20+4+8+3+3+5+2 = 45.
	 */
	public int toByteBufferList(List<ByteBuffer> bbList)
	{
		ByteBuffer bb; 
		int retVal = -1;

		bbList.clear();

		bb = ByteBuffer.allocate(20);
		bb.putInt(getVersion());
		bb.putInt(getAverage());
		bb.putInt(getChannels());
		bb.putInt(getSamplePeriod());
		bb.putInt(getDetailsList().size());
		bb.rewind();
		bbList.add(bb);
		retVal = bb.capacity();
		
		for(ChannelInfoRecord cdr : getDetailsList())
		{
			bb = ByteBuffer.allocate(4);
			bb.putInt(5);
			bb.rewind();
			bbList.add(bb);
			retVal += bb.capacity();
			bb = strToBB(cdr.group);
			bbList.add(bb);
			retVal += bb.capacity();
			bb = strToBB(cdr.name);
			bbList.add(bb);
			retVal += bb.capacity();
			bb = strToBB(cdr.getUnits());
			bbList.add(bb);
			retVal += bb.capacity();
			bb = strToBB(Boolean.toString(cdr.isUsePrefixStr()));
			bbList.add(bb);
			retVal += bb.capacity();
			bb = strToBB(Long.toString(cdr.maxTValue));
			bbList.add(bb);
			retVal += bb.capacity();
		
		}
		
		return retVal;
	}
	
	// length-prefixed single byte per character
	private ByteBuffer strToBB(String s)
	{
		// A string longer than 127 characters wraps the byte length to a negative value, and
		// allocate then throws IllegalArgumentException.
		byte len = (byte)s.length();
		ByteBuffer retVal = ByteBuffer.allocate(len+1);
		retVal.put(len);
		for(int i = 0; i < len; i++)
			retVal.put((byte)s.charAt(i));
		retVal.rewind();
		
		return retVal;
	}
	
}
