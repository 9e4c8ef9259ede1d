/*
 * Couples an index file record with its sparse data files, an access lock, read-write and
 * read-only owner handle lists, and a file position. Neighbouring record positions are found by
 * adding or subtracting the record's full size. Name lists put the stream file names first, then
 * the sparse files' names.
 */
package FileIndex;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import sparseData.SparseDataInFile;

public class InternalIndexRecord 
{
	public final IndexFileRecord_V1 fileIndexRecord;					
	/**
	 * One permit with fairness makes this a mutual-exclusion lock granted in arrival order.
	 */
	public final Semaphore indexRecordAccessLock = new Semaphore(1, true); 	// Use as a general access lock.
	public final List<Integer> readwriteOwners = new LinkedList<Integer>(); 	// List of owner file handle numbers for read-write
	public final List<Integer> readonlyOwners = new LinkedList<Integer>();		// List of owner file handle numbers for read only
	public long filePosition = -1;									// A general purpose position... used by programs
	public List<SparseDataInFile> sparseDataList;
	
	public InternalIndexRecord(IndexFileRecord_V1 fileIndexRecord, List<SparseDataInFile> sparseDataList)
	{
		this.fileIndexRecord = fileIndexRecord;
		this.sparseDataList = sparseDataList;
	}

	/**
	 * -1 marks an unknown position and is passed on unchanged; at 200 with full size 64 this gives
	 * 264.
	 */
	public long nextFilePosition() { 
		if(filePosition == -1) return -1;
		else return filePosition + fileIndexRecord.fullRecordSize;
	}
	
	/**
	 * At 200 with full size 64 this gives 136.
	 */
	public long prevFilePosition() {
		if(filePosition == -1) return -1;
		else return filePosition - fileIndexRecord.fullRecordSize;
	}
	
	/**
	 * Only the index record is cloned; the sparse list is shared, while the lock and owner lists
	 * are new.
	 */
	public InternalIndexRecord clone()
	{
		InternalIndexRecord retVal = new InternalIndexRecord(fileIndexRecord.clone(), sparseDataList);
		retVal.filePosition = filePosition;
		return retVal;
	}

	public String[] getFileNameStrs() {		
		// idx carries on from the first loop, so sparse names follow the stream names in list
		// order.
		String[] retVal = new String[fileIndexRecord.getFileNameStrs().length + sparseDataList.size()];
		
		int idx;
		for (idx  = 0; idx  < fileIndexRecord.getFileNameStrs().length; idx++) {
			retVal[idx] = fileIndexRecord.getFileNameStrs()[idx];
		}
		for (int i = 0; i < sparseDataList.size(); i++) {
			retVal[idx] = sparseDataList.get(i).fileName();
			idx++;
		}
		
		return retVal;
	}

	public String[] getStreamDataFileNameStrs() {
		String[] retVal = new String[fileIndexRecord.getFileNameStrs().length];
		int idx;
		for (idx  = 0; idx  < fileIndexRecord.getFileNameStrs().length; idx++) {
			retVal[idx] = fileIndexRecord.getFileNameStrs()[idx];
		}
		return retVal;
	}
}
