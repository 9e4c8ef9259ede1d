package FileIndex;

import FileIO.IndexListRangeRecord;

import dataSource.SaveDataStruct;
import dataSource.StreamDataGroup_V2;
import dataSource.StreamHeader;
import dataSource.StreamHeader_V2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import properties.AppProperties;

import sparseData.SparseDataInFile;

public class StreamFileIndex {
	static final int thisVersion = 2;
	private boolean isValid = false;
	AtomicBoolean isOpen = new AtomicBoolean(false);
	
	private ReentrantLock accessSemaphore = new ReentrantLock(true);					// one access at a time for file operations
	private long positionAfterLastWrite = -1;	// so we don't need to access semaphore, etc. to get the position
	private long positionAfterHeader = -1;

	String fileSeparator = AppProperties.fileSeparator;
	int fileVersion;
	int useHeaderEntry;
	int sizeofStreamHeader;
	public StreamHeader_V2 header;
	public String directoryPath;
	String indexFileName;
	String fullName;

	IndexFileRecord_V1 prevNewestIndexRecord = null;
	IndexFileRecord_V1 newestIndexRecord = null;
	public InternalIndexRecord firstIndexRecord = null;
	InternalIndexRecord lastIndexRecord = null;
	StreamFileIndexType currentIndexType;
	long oldestBufferPos ;
	long currentBufferPos ;
	int currentIndexNumber = 0;
	private int maxNonPauseBuffers = 2;	// or whatever is necessary. ### COULD BE A PREFERENCE SETTING. //## once this is exceeded, need to move the oldest to disk
	private List<IndexFileRecord_V1> nonPauseBuffers = new ArrayList<IndexFileRecord_V1>();  // buffers not written yet to disk. //## oldest to newest

	FileChannel fcHeader;           // the channel should always be opened 
	RandomAccessFile raFile;

	private List<SparseDataInFile> sparseDataList = new ArrayList<>();

	/**
	 * new version; once this is created, we are writing the .idx file as data comes in.
	 * @param dirPath				the directory; a trailing separator is added if missing, and a subdirectory is created.
	 * @param idxFileName			the name of the index file--can be dataXXX or something set by the user
	 * @param header				the header from the stream
	 * @param headerEntry			the header entry from the stream that we're looking at
	 * @param startingIndexType		the type of the index
	 * @throws IOException
	 */
	public StreamFileIndex(String dirPath, String idxFileName, StreamHeader_V2 header, int headerEntry, StreamFileIndexType startingIndexType ) throws IOException {
		directoryPath = dirPath;
		indexFileName = idxFileName;
		this.useHeaderEntry = headerEntry;
		this.header = header;
		
		if ( startingIndexType == StreamFileIndexType.BUFFER)
			oldestBufferPos = 0;
		else
			oldestBufferPos = Long.MIN_VALUE;
		
		// make sure directoryPath ends with fileSeparator.
		if ( directoryPath.endsWith(fileSeparator) == false)
			directoryPath += fileSeparator;
		currentIndexType = startingIndexType;
		fullName = directoryPath + indexFileName;
		File dir = new File( directoryPath + indexFileName);
		dir.mkdirs();
		openCHeader();
		
		isOpen.set(true);
		currentBufferPos = 0;
		writeHeader(fcHeader, true);	// leave it open
		this.setValid(true);
	}

	private void openCHeader() {
		fullName = directoryPath + indexFileName + ".idx";
		try {
			raFile = new RandomAccessFile(fullName, "rw");  // if it doesn't exist, it will be created.
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		fcHeader = raFile.getChannel();
}

	private void closeFCHeader() {
		try {
			fcHeader.close();
			fcHeader = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * restore  use case -- read a file index from disk
	 * @param idxFileName	the name of the index file
	 * @param fullArchivePath	the directory where the index file is located
	 * @throws IOException 
	 */
	public StreamFileIndex(String idxFileName,String fullArchivePath) throws IOException {
		if ( fullArchivePath.endsWith(fileSeparator) )
			directoryPath = fullArchivePath;			// already ends with the separator
		else
			directoryPath = fullArchivePath + fileSeparator;
		indexFileName = idxFileName;
		fullName = directoryPath + indexFileName + ".idx";
		raFile = new RandomAccessFile(fullName,"r");
		fcHeader = raFile.getChannel();
		isOpen.set(true);
		currentBufferPos = 0;

		long fileSize = fcHeader.size();	// this is the size of the existing file, not the one we are writing

		readHeader();
		File[] headers = SparseDataInFile.scanHeaderFiles(new File(this.directoryPath + "data001"));
		for(File f: headers)
		{
			this.getSparseDataList().add(new SparseDataInFile(f));
		}

		long pos = fcHeader.position();
		this.firstIndexRecord = readIndexRecordAtCurrentFilePos();
		long indexRecordDataSize = fileSize - pos;
		long numIndexRecords = indexRecordDataSize/this.firstIndexRecord.fileIndexRecord.fullRecordSize;
		
		// let's start with the last index record
		pos = fileSize - this.firstIndexRecord.fileIndexRecord.fullRecordSize; // go to the last index file record position
		if ( pos < 0)
			pos = 0;
		fcHeader.position(pos);
		lastIndexRecord = readIndexRecordAtCurrentFilePos();
		this.setValid(validate());
	}

	public boolean validate() {
		boolean retVal = false;
		if ( firstIndexRecord.getFileNameStrs().length > 0 ) {
			boolean ok = true;
			for ( String s: firstIndexRecord.getFileNameStrs()) {
				if ( s.equals(""))
					ok = false;
			}
			retVal = ok;
		}
		return retVal;
	}

	public int getChannelCount() {
		return header.getDetailsList().size();
	}

	public long getFirstRecordNumber() {
		return _getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
	}

	public long getLastRecordNumber() {
		return _getLastIndexRecord().fileIndexRecord.getLastRecNo();
	}

	public long[] getLastRecNoStamp() {
		return _getLastIndexRecord().fileIndexRecord.getLastRecNoStamp();
	}

	public void closeIndexRecord(InternalIndexRecord iir) {
		if (iir.fileIndexRecord.complete)
			return;
		iir.fileIndexRecord.complete = true;
		writeIndexRecord(iir);
	}
	
	/**
	 * write one index record to the channel at its current position.
	 * @param iir	the record to write
	 * @param fc	the channel
	 */
	public void _writeIndexRecord(InternalIndexRecord iir, FileChannel fc) throws IOException {
		ByteBuffer outBuffer = iir.fileIndexRecord.toByteBuffer();
		fc.write(outBuffer);  // should write at the last position
		fc.force(false);		// make sure it's written (not the metadata, though)
	}


	public void _writeIndexRecord(InternalIndexRecord iir) {
		try {
			if ( fcHeader != null) {
				fcHeader.position(positionAfterLastWrite);
				_writeIndexRecord(iir, fcHeader);
				positionAfterLastWrite = fcHeader.position();		// save the last position
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * writes the record to the index file.
	 * @param iir
	 */
	public void writeIndexRecord(InternalIndexRecord iir) {
		accessSemaphore.lock();
		try {
			if ( iir.fileIndexRecord.type == StreamFileIndexType.BUFFER) {
				_writeIndexRecord(iir);
			} else if (iir.fileIndexRecord.type == StreamFileIndexType.ERROR) {
				// here we probably want to deal with error processing that we can't handle in the buffer.
				_writeIndexRecord(iir);
			} else 
				_writeIndexRecord(iir);
		} finally {
			accessSemaphore.unlock();
		}
	}
	/**
	 *  create a new internal index record
	 * @param fileNames		the file name for each channel
	 * @param firstRecNo	the first record number in this buffer
	 * @return				a new InternalIndexRecord
	 */
	public InternalIndexRecord getNewIndexRecord(	String[] fileNames, long firstRecNo) {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		InternalIndexRecord iir = new InternalIndexRecord( new IndexFileRecord_V1(fileNames, timestamp.getTime(),currentIndexType, firstRecNo), this.getSparseDataList()); // will write data block later in write
		iir.filePosition = positionAfterLastWrite;	// the position at the beginning of this buffer
		
		// do the fileIndexRecord position handling at this point.
		if (firstIndexRecord == null) {
			firstIndexRecord = iir;
			lastIndexRecord = null;
		} else {
			lastIndexRecord = iir;
		}
		return iir;
	}

	/**
	 * write the header to the channel.
	 * @param fc							the channel
	 * @param updatePositionInfo			if true, the positions after the header and after the last write are set to the end of the written information.
	 */
	private void writeHeader( FileChannel fc, boolean updatePositionInfo) {
		accessSemaphore.lock();
		try {
			fc.position(0);				// write the header at a known location
			
			LinkedList<ByteBuffer> bufferList = new LinkedList<ByteBuffer>();
			 sizeofStreamHeader = header.toByteBufferList(bufferList);

			 ByteBuffer outBuffer = ByteBuffer.allocate(4+4+4);	// version + header entry + header size
			 outBuffer.putInt( thisVersion);
			 outBuffer.putInt(this.useHeaderEntry);	
			 outBuffer.putInt( sizeofStreamHeader);
			 outBuffer.flip();
			 fc.write(outBuffer);
			 for (Iterator<ByteBuffer> iterator = bufferList.iterator(); iterator.hasNext();) {
					ByteBuffer bb = iterator.next();
					fc.write(bb);
				}
			
			if ( updatePositionInfo == true) {
				positionAfterLastWrite = fc.position();
				positionAfterHeader = fc.position();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			accessSemaphore.unlock();
		}
	}

	private void readHeader() {
		accessSemaphore.lock();
		try {
			fcHeader.position(0);
			ByteBuffer inBuffer = ByteBuffer.allocate(4+4+4);  // version, header entry, header size
			fcHeader.read(inBuffer);

			inBuffer.flip();
			fileVersion = inBuffer.getInt();
			useHeaderEntry = inBuffer.getInt();
			sizeofStreamHeader = inBuffer.getInt();
			ByteBuffer tstBB = ByteBuffer.allocate(sizeofStreamHeader);
			
			fcHeader.read(tstBB);

			tstBB.flip();
			
			positionAfterHeader = fcHeader.position();
			
			if (fileVersion == 1) {
				StreamHeader sh = (StreamHeader) convertFromBytes( tstBB.array() );
				header = new StreamHeader_V2(sh);
			}
			
		    if ( fileVersion == thisVersion) {
		    	header = new StreamHeader_V2(tstBB);
		    }
		    
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			accessSemaphore.unlock();
		}
			
	}

	private ByteBuffer strToBB(String s) {
		 byte len = (byte) s.length();
		 ByteBuffer retVal = ByteBuffer.allocate(len+1);  // add one for length of string
		 retVal.put(len);
		 for ( int i = 0 ; i < len ; i++ ) {
			 retVal.put((byte)s.charAt(i));
		 }
		 retVal.rewind();
		 return retVal;
	}
	/*
	 * write object to array
	 */
	private byte[] convertToBytes(Object object) throws IOException {
	    try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
	         ObjectOutput out = new ObjectOutputStream(bos)) {
	        out.writeObject(object);
	        return bos.toByteArray();
	    }
	}

	/*
	 * read object from array
	 */	
	private Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
	    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	         ObjectInput in = new ObjectInputStream(bis)) {
	        return in.readObject(); 
	    } 
	}


	public void close() throws IOException {
		accessSemaphore.lock();
		try {
			closeFCHeader();
			raFile.close();
			raFile = null;
			isOpen.set(false);
		} finally {
			accessSemaphore.unlock();
		}
	}

	private InternalIndexRecord readIndexRecordAtCurrentFilePos() {
		long startPos = -1;
		IndexFileRecord_V1 ir = null;  
		ByteBuffer inBuffer = ByteBuffer.allocate(IndexFileRecord_V1.recordSize(header.getDetailsList().size())); // get enough for one record. this is fixed, so when reading, we know how much to read.
		try {
			startPos = fcHeader.position();
            fcHeader.read(inBuffer);
			inBuffer.rewind();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ir = new IndexFileRecord_V1( inBuffer, header.getDetailsList().size() );
		InternalIndexRecord iir = new InternalIndexRecord(ir, this.getSparseDataList());
		iir.filePosition = startPos;
		return iir;
	}

	/**
	 * get the earliest index record from the index file.  the receiver of the record can manipulate it, but since the assignment of prev/next is very integral to the data storage (which is a linked list)
	 * we clone the object so that a method of moving around in the list doesn't get lost.
	 * @return the first index record.
	 */

	private InternalIndexRecord _getFirstIndexRecord() {
		InternalIndexRecord retVal=null;
		accessSemaphore.lock();
		try {
			retVal = firstIndexRecord.clone();
			
			// have firstIndexRecord, but it may not be valid depending on the condition of the file
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}
	/**
	 * like getFirstIndexRecord -- returns a clone
	 * @return
	 */
	private InternalIndexRecord _getLastIndexRecord() {
		InternalIndexRecord retVal=null;
		if ( lastIndexRecord == null)
			retVal = _getFirstIndexRecord();
		else {
			accessSemaphore.lock();
			try {
				retVal = lastIndexRecord.clone();
			} finally {
				accessSemaphore.unlock();
			}
		}
		return retVal;
	}

	public InternalIndexRecord getFirstIndexRecord() {
		return _getFirstIndexRecord();
	}
	public InternalIndexRecord getLastIndexRecord() {
		return _getLastIndexRecord();
	}

	public Long getNoRecords() {  // number of records in the index right now
		return _getLastIndexRecord().fileIndexRecord.getLastRecNo() - _getFirstIndexRecord().fileIndexRecord.getFirstRecNo();
	}

	public void addSparseDataFile(SparseDataInFile sdif) {
		this.getSparseDataList().add(sdif);
	}
	
	private InternalIndexRecord getNextIndexRecord(InternalIndexRecord indexRecord) {	// read from disk
		InternalIndexRecord retVal = null;
		long newPosition = -1;
		accessSemaphore.lock();
		try {
			try {
				newPosition = indexRecord.nextFilePosition();
				if (  newPosition < _getLastIndexRecord().filePosition ) {
					fcHeader.position(newPosition);
					retVal = readIndexRecordAtCurrentFilePos();
				}
				if ( newPosition == _getLastIndexRecord().filePosition) {   // compare positions, rather than the time. The wrong record can have the same time
					retVal = _getLastIndexRecord();
				}
			}catch (IOException e) {
				e.printStackTrace();
				retVal = null;
			} 
		} catch (NullPointerException e) {
			retVal = null;
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}
	private InternalIndexRecord getPrevIndexRecord(InternalIndexRecord indexRecord) {	// read from disk
		InternalIndexRecord retVal = null;
		accessSemaphore.lock();
		try {
			try {
				long newPosition = indexRecord.prevFilePosition();
				if ( newPosition >= positionAfterHeader) {  // records start after the header
					fcHeader.position(newPosition);
					retVal = readIndexRecordAtCurrentFilePos();
				}
			}catch (IOException e) {
				e.printStackTrace();
				retVal = null;
			} 
		} catch (NullPointerException e) {
			retVal = null;
		} finally {
			accessSemaphore.unlock();
		}
		return retVal;
	}
	/*
	 * collect the index records that overlap the requested range.
	 */
	public IndexListRangeRecord getIndexListForRange(int pixelStripLength, long startRec, long endRec, long len) {
		IndexListRangeRecord retVal = new IndexListRangeRecord();
		InternalIndexRecord getIndexFirst_IIR = _getFirstIndexRecord();
		InternalIndexRecord getIndexLast_IIR = _getLastIndexRecord() ;
		InternalIndexRecord getIndexList_IIR = null;
		
		retVal.len = len;

		if ( startRec != -1  ) {		// we need to set the first record of interest
			if ( startRec < getIndexFirst_IIR.fileIndexRecord.getFirstRecNo() ) {
				retVal.findEarliest = getIndexFirst_IIR.fileIndexRecord.getFirstRecNo();
			} else
				retVal.findEarliest = startRec;
			retVal.findLatest = retVal.findEarliest + len - 1;
			if ( retVal.findLatest < 0 ) {   // can happen with a length of Long.MAX at the default plotting (overflow).
				retVal.findLatest = Long.MAX_VALUE;
				retVal.findEarliest = retVal.findLatest - len;  // should leave it with len fairly positive
			}
			retVal.findEarliest = retVal.findEarliest/pixelStripLength * pixelStripLength;  // sets the position to a pixel boundary.
			
			InternalIndexRecord lastIndex = _getLastIndexRecord();
			if ( lastIndex.fileIndexRecord.getLastRecNo() < retVal.findLatest) {  // typically we are viewing the very end, unless there is an error. In that case, put the file results at the end.
				long diff = retVal.findLatest - lastIndex.fileIndexRecord.getLastRecNo();
				retVal.findLatest = retVal.findLatest - diff;
			}
			getIndexList_IIR = getIndexFirst_IIR;
			while ( getIndexList_IIR != null) {
				if ( getIndexList_IIR.fileIndexRecord.getLastRecNo() < retVal.findEarliest )   // if this is the case, we have not found the start.
					getIndexList_IIR = getNextIndexRecord(getIndexList_IIR);
				else
					break;
			}
			while ( getIndexList_IIR != null ) {   // once found, keep on going until the end is beyond the end of the list. 
				if ( getIndexList_IIR.fileIndexRecord.getFirstRecNo() > retVal.findLatest || getIndexList_IIR.fileIndexRecord.getNRecords() <= 0)
					break;
				retVal.rangeList.add(getIndexList_IIR);
				if ( getIndexList_IIR.fileIndexRecord.getFirstRecNo() == lastIndex.fileIndexRecord.getFirstRecNo() )  // get the last record
					break;
				else
					getIndexList_IIR = getNextIndexRecord(getIndexList_IIR);
			}
		} else {
			if ( endRec == -1  ) {										// if startRec and endRec are -1, show the most recent.
				retVal.findLatest = getIndexLast_IIR.fileIndexRecord.getLastRecNo();
				getIndexList_IIR = getIndexLast_IIR;
			} else {												// show the data from the end to a known record (need to go back through the list)
				retVal.findLatest = endRec;
				getIndexList_IIR = getIndexLast_IIR;
				while ( getIndexList_IIR != null ) {
					if ( getIndexList_IIR.fileIndexRecord.getFirstRecNo() < retVal.findLatest || getIndexList_IIR.fileIndexRecord.getNRecords() <= 0)  // stop at an empty record.
						break;
					else 
						getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);
				}
			}
			retVal.findEarliest = retVal.findLatest - len + 1;  // will roughly find the earliest.
			// we want to start at a known pixel position so that the overlap will be the same from one chart to the next.
			retVal.findEarliest = retVal.findEarliest/pixelStripLength * pixelStripLength;  // sets the position to a pixel boundary.
			if ( retVal.findEarliest < 0)  // if there isn't enough data, just report on what is available
				retVal.findEarliest = 0;
			while ( getIndexList_IIR != null ) {   // once found, keep on going until the end is beyond the end of the list
				if ( getIndexList_IIR.fileIndexRecord.getLastRecNo() < retVal.findEarliest || getIndexList_IIR.fileIndexRecord.getNRecords() <= 0)
					break;
				retVal.rangeList.add(0, getIndexList_IIR);  // we are adding to the beginning of the list.  and only valid data sets. 
				getIndexList_IIR = getPrevIndexRecord(getIndexList_IIR);
			}
		}
		retVal.len = len;
		retVal.datasetStartRecNo = getIndexFirst_IIR.fileIndexRecord.getFirstRecNo();
		retVal.datasetFinalRecNo = getIndexLast_IIR.fileIndexRecord.getLastRecNo();
		return retVal;
	}

	public void promoteBuffers() {				// after we pause Acquisition, we should promote the buffers so they aren't buffer buffers anymore.
		oldestBufferPos = Long.MIN_VALUE;
	}
	
	public void disposeOfBuffers() {			// doesn't really dispose of anything, just that the stuff has been written and they should now be regarded as disk files.
		oldestBufferPos = Long.MIN_VALUE;
	}
	
	private long locateOldestBuffer() {			
		return Long.MIN_VALUE;
	}

	public boolean constrainedCopy(SaveDataStruct saveDataStruct) {
		boolean retVal = false;
		
		String path = saveDataStruct.selectedDirectory.getPath();
		if ( path.endsWith(fileSeparator) == false)
			path += fileSeparator;
		String destIdxFillName = path + indexFileName + ".idx" ;
		saveDataStruct.currentDestFileName.set( destIdxFillName );
		try {
			RandomAccessFile raFile = new RandomAccessFile(destIdxFillName, "rw");
			FileChannel fc = raFile.getChannel();
			writeHeader(fc, false);  //## possibly a problem; we might be writing to this index and msg is close to IO  ; don't update the positions, though.
			InternalIndexRecord newFirstiir = saveDataStruct.rangeList.get(0).clone();		// ## this is first regardless of channel
			newFirstiir.fileIndexRecord.setFirstRecNo(saveDataStruct.rangeList.findEarliest);
			
			if ( saveDataStruct.rangeList.size() == 1) {
				newFirstiir.fileIndexRecord.setLastRecNo(saveDataStruct.rangeList.findLatest);
				newFirstiir.fileIndexRecord.setNRecords((int) (saveDataStruct.rangeList.findLatest - saveDataStruct.rangeList.findEarliest + 1));
				_writeIndexRecord(newFirstiir, fc );  // only one
			} else {
				InternalIndexRecord newLastiir = saveDataStruct.rangeList.get(saveDataStruct.rangeList.size()-1).clone();  // ## this is final regardless of channel
				newLastiir.fileIndexRecord.setLastRecNo(saveDataStruct.rangeList.findLatest);
				long tmp = saveDataStruct.rangeList.get(0).fileIndexRecord.getNRecords()  - ( saveDataStruct.rangeList.findEarliest- saveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo()  );
				newFirstiir.fileIndexRecord.setNRecords((int) tmp);
				tmp = saveDataStruct.rangeList.get(saveDataStruct.rangeList.size()-1).fileIndexRecord.getNRecords() - ( saveDataStruct.rangeList.get(saveDataStruct.rangeList.size()-1).fileIndexRecord.getLastRecNo()  - saveDataStruct.rangeList.findLatest  );
				newLastiir.fileIndexRecord.setNRecords((int) tmp);
				
				_writeIndexRecord( newFirstiir, fc );  //## note that the firstRecNo of iir may not be the same as the first if restricted by rangeList(0).
				for ( int i = 1 ; i < saveDataStruct.rangeList.size()-1 ; i++) {
					_writeIndexRecord(saveDataStruct.rangeList.get(i), fc);
				}
				_writeIndexRecord( newLastiir, fc );			// similar might apply for the end position, so we have to replace the in--only at the end.
			}
			fc.close();
			raFile.close();
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * return the validity.
	 * @return
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * set the validity
	 * @param isValid
	 */
	void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	private boolean weOpenedFCHeader = false;
	
	public void initForCopy() {
		if ( fcHeader == null) {
			openCHeader();
			weOpenedFCHeader = true;
		}
	}
	
	public void closeForCopy() {
		if ( weOpenedFCHeader)
			closeFCHeader();
		weOpenedFCHeader = false;
	}

	public boolean isOpen() {
		return isOpen.get();
	}

	public ArrayList<StreamDataGroup_V2> getDataGroups() {
		return header.getDataGroups();  // for this version of the file, we need to know how all of these are related
	}
	
	/**
	 * so we know how many values to read
	 * @return
	 */
	public int getNumDataElements() {  // not number of data Record/Frames; the detail count of the first data group plus the sparse data files.
		return header.getDataGroups().get(0).detailsList.size() +  this.getSparseDataList().size();
	}

	public List<SparseDataInFile> getSparseDataList() {
		return sparseDataList;
	}

	public void setSparseDataList(List<SparseDataInFile> sparseDataList) {
		this.sparseDataList = sparseDataList;
	}
	

}
