/*
 * Holds an ordered list of index records with search bounds, a length and dataset record numbers;
 * get and size read the list directly.
 */
package FileIO;

import FileIndex.InternalIndexRecord;

import java.util.LinkedList;

public class IndexListRangeRecord
{
	public LinkedList<InternalIndexRecord> rangeList = new LinkedList<InternalIndexRecord>();
	
	public long findEarliest;
	public long findLatest;
	public long len;
	/**
	 * Both dataset record numbers stay at -1 until assigned.
	 */
	public long datasetStartRecNo = -1;
	public long datasetFinalRecNo = -1;
	
	public InternalIndexRecord get(int idx) {
		return rangeList.get(idx);
	}
	
	public int size() {
		return rangeList.size();
	}
}
