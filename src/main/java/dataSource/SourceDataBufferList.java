/*
 * Groups several double buffers that are requested together, with a shared error code, dataset
 * bounds and an optional queue on which the list can be returned. Each constructor starts the
 * error code at Ok and fills bufferList; get and size read straight through to that list.
 */
package dataSource;

import pelnoVo.NavigationCommandsList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class SourceDataBufferList 
{
	public SourceDataBufferListErrorCode errorCode;
	public long datasetStartRecNo = -1;
	public long datasetFinalRecNo = -1;
	public NavigationCommandsList dataCommandsList = null;
	public List<SourceDataBuffer_double> bufferList = null;			
	
	LinkedBlockingQueue<SourceDataBufferList> returnQ;
	
	/**
	 * Makes one buffer per entry of recStart, each starting at its own record number; an empty
	 * array gives an empty list.
	 */
	public SourceDataBufferList(long recStart[], int bufferLen, LinkedBlockingQueue<SourceDataBufferList> returnQ)
	{
		this.returnQ = returnQ;
		errorCode = SourceDataBufferListErrorCode.Ok;
		bufferList = makeBuffer();
		
		for(int i = 0; i < recStart.length; i++)		
			bufferList.add(new SourceDataBuffer_double(recStart[i], bufferLen));
	}

	/**
	 * Makes elementsPerStripe buffers that all start at the same record; returnQ is left null,
	 * unlike in the other two constructors.
	 */
	public SourceDataBufferList(int elementsPerStripe, long startRecordNum, int bufferLen)
	{
		returnQ = null;
		errorCode = SourceDataBufferListErrorCode.Ok;
		bufferList = makeBuffer();
		
		for(int i = 0; i < elementsPerStripe; i++)		
			bufferList.add(new SourceDataBuffer_double(startRecordNum, bufferLen));
	}

	public SourceDataBufferList(int elementsPerStripe, long startRecordNum, int bufferLen, LinkedBlockingQueue<SourceDataBufferList> returnQ)
	{
		this.returnQ = returnQ;
		errorCode = SourceDataBufferListErrorCode.Ok;
		bufferList = makeBuffer();
		
		for(int i = 0; i < elementsPerStripe; i++)		
			bufferList.add(new SourceDataBuffer_double(startRecordNum, bufferLen));
	}

	private ArrayList<SourceDataBuffer_double> makeBuffer()
	{
		return new ArrayList<SourceDataBuffer_double>();
	}

	public SourceDataBuffer get(int i)
	{
		return bufferList.get(i);
	}
	
	public int size()
	{
		return bufferList.size();
	}
}
