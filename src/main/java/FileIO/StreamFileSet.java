/*
 * Stores multichannel sample streams as raw 8-byte doubles, one file per data element, for
 * recording, playback and copying a selected range elsewhere. Constructors given a stream header
 * create the recording's directories and marker files, build a StreamFileIndex, open one writable
 * file per element and register an index record. Constructors given an existing index open the
 * listed files for reading instead. writeDataList appends one buffer per element and rolls every
 * file over together when the first element's file reaches maxDataRecordsPerFile. Each element has
 * its own fair single-permit semaphore, taken around each write, read and close. constrainedCopy
 * copies the chosen file sets and side files, reporting progress through counters in
 * SaveDataStruct.
 */
package FileIO;

import Channels.ChannelInfoRecord;

import FileIndex.InternalIndexRecord;
import FileIndex.InternalIndexRecordList;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import annotations.Annotations;

import dataSource.SaveDataStruct;
import dataSource.SourceDataBuffer;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamHeader_V2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import properties.AppProperties;

import sparseData.SparseDataInFile;

public class StreamFileSet {
	public StreamFileIndex streamFileIndex;

	private String deviceName = null;
	private InternalIndexRecord currentIndexRecord;
	public InternalIndexRecord fileSetIndexRecord = null;

	/**
	 * One directory per data element, each ending with a separator; position i matches file i in
	 * outFiles or inFiles.
	 */
	private final List<String> fileBaseDir = new ArrayList<String>();
	/**
	 * Position i guards file i; writeToFile, readFromFile and closeOutFile each hold that one
	 * permit while touching the file.
	 */
	private final List<Semaphore> fileLocks = new ArrayList<Semaphore>();

	private final List<StreamOutFile> outFiles = new ArrayList<StreamOutFile>();
	public final List<DataInFileBase> inFiles = new ArrayList<DataInFileBase>();
	// maxDataRecordsPerFile = (16*8 * 1024 * 1024) = 2^(4 + 3 + 10 + 10) = 0x08000000 = 2^27
	public static final int maxDataRecordsPerFile = (16*8* (1<< 20));

	/**
	 * Doubles written to each element's current file; writeDataList checks only element 0 when
	 * deciding to roll over.
	 */
	private int[] currentFileDataCount;
	String fileSeparator = AppProperties.fileSeparator;
	
	static final String defaultIndexName = "data000";
	static final String defaultDataDirName = "data000";
	static final String notesText = "notes.txt";
	static final String triggersText = "triggers.txt";
	static final String annotationsXML = "annotations.xml";	
	static final String filesSetIDExtension = AppProperties.filesSetIDExtension;
	
	public int dataByteLength = Double.SIZE / Byte.SIZE;  // length of a double number in bytes
	
	/**
	 * Set by initialise and by the directory-path constructor; always ends with a separator.
	 */
	public String fullBaseDir = null;
	
	/*
	 * We create a new StreamFileSet when either 
	 * 		- a new recording (acquisition) begins
	 *      - a datafile is opened for playback
	 */
	public StreamFileSet(String directoryPath, String deviceName, StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType){
		createDebugBreak();
		
		// Hyphen-separated so the timestamp can be a directory name; the empty recording name
		// passed below makes initialise use it as the recording name.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String dateTime = df.format(new Date(System.currentTimeMillis()));
		
		try {
			initialise(directoryPath, "", dateTime, deviceName, streamHeader, useHeaderEntry, startingIndexType);
		} catch (IOException e) {
			// no ops
		}
		
	}
	
	public StreamFileSet(String directoryPath, String recordingName, String deviceName, StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType){
		createDebugBreak();
		
		String dateTime = "";
		try {
			initialise(directoryPath, recordingName, dateTime, deviceName, streamHeader, useHeaderEntry, startingIndexType);
		} catch (IOException e) {
			// no ops
		}
	}


	/**
	 * Builds the base path, then the directories, then the index, then per-element state, then the
	 * files. With separator "/", directoryPath "/rec", device "devA" and an empty recordingName,
	 * fullBaseDir becomes "/rec/devA/<dateTime>/" and the file set ID file is named after the
	 * timestamp. With a recordingName, the device directory is left out.
	 */
	public void initialise(String directoryPath, String recordingName, String dateTime, String deviceName, StreamHeader_V2 streamHeader, int useHeaderEntry, StreamFileIndexType startingIndexType) throws IOException{
		createDebugBreak();
		
		if(recordingName.isEmpty()){
			fullBaseDir = directoryPath+fileSeparator+deviceName+fileSeparator+dateTime+fileSeparator;
			recordingName = dateTime;
		}
		else {
			fullBaseDir = directoryPath+fileSeparator+recordingName+fileSeparator;
		}
		
		// Must be set before createFileStructure, because writeFileSetIdInfo writes deviceName
		// into the ID file.
		this.deviceName = deviceName;
		
		createFileStructure(fullBaseDir, recordingName);

		// The directory must exist before this, since the index is created inside fullBaseDir.
		streamFileIndex = new StreamFileIndex(fullBaseDir, defaultIndexName, streamHeader, useHeaderEntry, startingIndexType);

		// The index's element count sets how many files, locks and directories are created; every
		// writable file goes in the data000 subdirectory.
		int numElements = streamFileIndex.getNumDataElements();
		currentFileDataCount = new int[numElements];
		currentIndexRecord = null;

		for(int i=0;i<numElements;i++){
			currentFileDataCount[i] = 0;
			fileLocks.add(new Semaphore(1, true));
			fileBaseDir.add(fullBaseDir+defaultDataDirName+fileSeparator);
		}
		
		// Must follow the loop, because createDataFilesRW creates one file for each fileBaseDir
		// entry.
		createDataFilesRW();
	}

	/**
	 * Opens an existing recording for playback; throws IOException when the index in directoryPath
	 * is not valid.
	 */
	public StreamFileSet(String directoryPath) throws IOException{
		createDebugBreak();
	
		streamFileIndex = new StreamFileIndex(defaultIndexName, directoryPath);
		if(!streamFileIndex.isValid()) {
			throw (new IOException());
		}
		int numElements = streamFileIndex.getNumDataElements();
		currentFileDataCount = new int[numElements];
		currentIndexRecord = null;

		fullBaseDir = streamFileIndex.directoryPath;

		for(int i=0;i<numElements;i++){
			currentFileDataCount[i] = 0;
			fileLocks.add(new Semaphore(1, true));
			// The subdirectory comes from element i's file name in the index's first record, so
			// elements may live in different subdirectories.
			String xfileBaseDir=DataInFileFactory.inferBaseDir(streamFileIndex.firstIndexRecord.getFileNameStrs()[i]);
			fileBaseDir.add(fullBaseDir+xfileBaseDir+fileSeparator);
		}
		
		openDataFilesRO(streamFileIndex.firstIndexRecord.getFileNameStrs());
	}

	public StreamFileSet(StreamFileIndex baseFileIndex){
		createDebugBreak();
	
		streamFileIndex = baseFileIndex;
		
		int numElements = streamFileIndex.getNumDataElements();
		currentFileDataCount = new int[numElements];
		currentIndexRecord = null;

		String fullBaseDir = streamFileIndex.directoryPath;

		for(int i=0;i<numElements;i++){
			currentFileDataCount[i] = 0;
			fileLocks.add(new Semaphore(1, true));
			String xfileBaseDir=DataInFileFactory.inferBaseDir(streamFileIndex.firstIndexRecord.getFileNameStrs()[i]);
			fileBaseDir.add(fullBaseDir+xfileBaseDir+fileSeparator);
		}
		
		openDataFilesRO(streamFileIndex.firstIndexRecord.getFileNameStrs());
	}

	/**
	 * Here the element count comes from fileNames, not from the index, and exactly those files are
	 * opened.
	 */
	public StreamFileSet(StreamFileIndex baseFileIndex, String[] fileNames){
		createDebugBreak();
	
		streamFileIndex = baseFileIndex;
		
		int numElements = fileNames.length;
		currentFileDataCount = new int[numElements];
		currentIndexRecord = null;

		String fullBaseDir = streamFileIndex.directoryPath;

		for(int i=0;i<numElements;i++){
			currentFileDataCount[i] = 0;
			fileLocks.add(new Semaphore(1, true));
			String xfileBaseDir=DataInFileFactory.inferBaseDir(fileNames[i]);
			fileBaseDir.add(fullBaseDir+xfileBaseDir+fileSeparator);
		}
		
		openDataFilesRO(fileNames);
	}
	
	private int debugBreakCount = 0;
	/**
	 * Only counts constructor and initialise calls; it has no other effect.
	 */
	private void createDebugBreak() {
		debugBreakCount++;
	}

	/**
	 * Returns the name of the first entry ending in ".qps" (any case) in listFiles order, or null
	 * when none match.
	 */
	private String getArchiveName(String path) {
		String retVal = null;
		// find the first *.qps archive in the directory
		File dir = new File(path);
		File[] files = dir.listFiles(new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
		        return name.toLowerCase().endsWith(".qps");
		    }
		});		
		if (files.length > 0) {
			retVal = files[0].getName();
		}
		return retVal;
	}
	
	/**
	 * mkdirs returns false when the directory already exists, so the result can be false even
	 * though the files were made; initialise ignores it.
	 */
	private boolean createFileStructure(String fullBaseDir, String recordingName) {
		File dir = new File(fullBaseDir);
		boolean fileIOSuccess = dir.mkdirs();
		
		File notes = new File(fullBaseDir+notesText);
		File triggers = new File(fullBaseDir+triggersText);

		File fileSetId = new File(fullBaseDir+recordingName+"."+filesSetIDExtension);
		
		try{
			// the file set id file is named after the recording
			fileSetId.createNewFile();
			
			// createNewFile leaves existing notes and triggers files untouched.
			notes.createNewFile();
			triggers.createNewFile();
			
			// FileWriter without append truncates, so the ID file is rewritten with the start time
			// and device each time.
			writeFileSetIdInfo(fileSetId);

		}
		catch(IOException e){
			fileIOSuccess = false;
		}
		
		return fileIOSuccess;
	}
	
	private void writeFileSetIdInfo(File fileSetId) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileSetId));
		
		String timeLog = new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(Calendar.getInstance().getTime());

		writer.write("Started: "+timeLog);
		writer.newLine();
		writer.write("Device: "+deviceName);
		writer.newLine();
		writer.close();
	}
	
	/**
	 * Opens file number 0 for every element and starts an index record at record 0 with their
	 * names. A failed open leaves that name null in the record.
	 */
	private void createDataFilesRW(){
		String[] fileNames = new String[fileBaseDir.size()];

		for(int i=0;i<fileBaseDir.size();i++){
			try {
				outFiles.add(new StreamOutFile(fileBaseDir.get(i), defaultIndexName, i, 0));
				outFiles.get(i).open();
				fileNames[i] = outFiles.get(i).fileName();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}    		    		    		
		}

		currentIndexRecord = streamFileIndex.getNewIndexRecord(fileNames, 0L);
	}

	/**
	 * Opens a StreamInFile with file number 0 in each element directory.
	 */
	private void openDataFilesRO(){
		String[] fileNames = new String[fileBaseDir.size()];

		for(int i=0;i<fileBaseDir.size();i++){
			try {
				inFiles.add(new StreamInFile(fileBaseDir.get(i), defaultIndexName, i, 0));
				inFiles.get(i).open();
				fileNames[i] = inFiles.get(i).fileName();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}    		    		    		
		}
	}

	/**
	 * inFiles is cleared first, and the factory picks the reader type from each name. The caller's
	 * array is overwritten in place with each opened file's fileName().
	 */
	public void openDataFilesRO(String[] fileNames){
		inFiles.clear();
		int i=0;
		
		for(String fileName : fileNames){
			try {
				inFiles.add(DataInFileFactory.newDataInFile(fileBaseDir.get(i),fileName));
				inFiles.get(i).open();
				fileNames[i] = inFiles.get(i).fileName();
				i++;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}    		    		    		
		}
	}

	/**
	 * Only files still open are closed, so calling this twice is harmless for already closed
	 * inputs.
	 */
	public void closeDataFilesRO(){
		for (DataInFileBase inFile : inFiles) {
			if(inFile.isOpen){			
				inFile.close();
			}
		}
	}
	
	private void newFile(){
	}
	
	/**
	 * Copies len doubles from dataBuffer.data starting at startIdx into a big-endian byte buffer
	 * and writes it to file fileIdx. The flip acts only on the double view; bBuffer's position
	 * stays 0, so all len*8 bytes are written. The return is computed from len, e.g. len 1000
	 * gives 8000, not from what the write reports.
	 */
	private long writeToFile(int fileIdx, int startIdx, int len, SourceDataBuffer_double dataBuffer){
		try {
			fileLocks.get(fileIdx).acquire(); // get a lock
			try {
				ByteBuffer bBuffer = ByteBuffer.allocate(len*dataByteLength);
				DoubleBuffer dBuffer = bBuffer.asDoubleBuffer();
				dBuffer.put(dataBuffer.data,startIdx,len);
				dBuffer.flip();
				outFiles.get(fileIdx).write(bBuffer);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} finally {
				fileLocks.get(fileIdx).release();	
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    		
		return (len * dataByteLength);
	}

	/**
	 * Expects buffer i for file i, with all buffers as long as the first. Example: count 134217000
	 * and 1000 new samples reach the 134217728 limit, so 728 go to the current files and 272 to
	 * the next ones. Because the test is >=, exactly filling a file also rolls over, with a second
	 * part of 0.
	 */
	public long writeDataList(SourceDataBufferList dataList) {
		long retVal = 0;
		SourceDataBuffer_double firstSDB = (SourceDataBuffer_double) dataList.get(0);
		if ((currentFileDataCount[0]+firstSDB.data.length) >= maxDataRecordsPerFile) {
			//steps:
			// 1) determined the number of entries of the first data set to write to fill up the file
			int splitFirst = 0;
			int secondLen = 0;
			// Room left in element 0's file; the same split is applied to every element.
			splitFirst = maxDataRecordsPerFile - currentFileDataCount[0];
			
			secondLen = firstSDB.data.length - splitFirst;
			
			for (int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.get(i);
				retVal += writeToFile(i,  0,  splitFirst, sdb);
			}
			// The index record counts samples once per time step, not once per element, so it
			// advances once by splitFirst.
			currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo()+splitFirst);
			currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords()+splitFirst);
		
			// Kept so the next index record starts at the record right after this one.
			long endingRecordNo = currentIndexRecord.fileIndexRecord.getLastRecNo();
			
			// 2) close the current set of files
			streamFileIndex.closeIndexRecord(currentIndexRecord);
			currentIndexRecord = null;
			
			// 3) open a new set of files
			String[] fileNames = new String[dataList.size()];
			for (int i = 0; i < dataList.size(); i++) {
				// Closes the file, increments its file number and opens the new one, under the
				// element's lock for the close.
				openNextOutFile(i);
				fileNames[i] = outFiles.get(i).fileName();
				currentFileDataCount[i] = 0;
			}
			// The new record gets the new file names and starts at endingRecordNo + 1.
			currentIndexRecord = streamFileIndex.getNewIndexRecord(fileNames, (endingRecordNo + 1));

			// 4) write the remaining data
			for (int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.get(i);
				// Writes from offset splitFirst, the part of each buffer not written above.
				retVal += writeToFile(i, splitFirst, secondLen, sdb);
				currentFileDataCount[i] += secondLen;
			}
			currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo()+secondLen);
			currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords()+secondLen);
		} else {
			//write all data
			for (int i = 0; i < dataList.size(); i++) {
				SourceDataBuffer_double sdb = (SourceDataBuffer_double) dataList.get(i);
				retVal += writeToFile(i, 0, sdb.data.length, sdb);
				currentFileDataCount[i] += sdb.data.length;
			}
			currentIndexRecord.fileIndexRecord.setLastRecNo(currentIndexRecord.fileIndexRecord.getLastRecNo()+firstSDB.data.length);
			currentIndexRecord.fileIndexRecord.setNRecords(currentIndexRecord.fileIndexRecord.getNRecords()+firstSDB.data.length);
		}
		return retVal;
	}

	/**
	 * Waiting for the lock means a write or read in progress on this element finishes before the
	 * file closes.
	 */
	private void closeOutFile(int fileIdx){
		try {
			fileLocks.get(fileIdx).acquire(); // get a lock
			try {
				outFiles.get(fileIdx).close();
			} finally {
				fileLocks.get(fileIdx).release();	
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    		
	}

	private void openNextOutFile(int fileIdx) {
		try {
			closeOutFile(fileIdx);
			outFiles.get(fileIdx).incFileNumber();
			outFiles.get(fileIdx).open();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void _closeOutFile(int fileIdx) {
		closeOutFile(fileIdx);
	}

	/**
	 * Closes outputs, then inputs, then finishes the open index record, then closes the index.
	 * streamFileIndex is set to null, so a second call skips the index steps.
	 */
	public void shutdown() {
		
		for(int i=0;i<outFiles.size();i++){
			_closeOutFile(i);
		}

		closeDataFilesRO();
		
		if (currentIndexRecord != null) {
			streamFileIndex.closeIndexRecord(currentIndexRecord);
		}
		currentIndexRecord = null;

		if(streamFileIndex != null){
			try {
				if(streamFileIndex.isOpen())
					streamFileIndex.close();
				streamFileIndex = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	ArrayList<InternalIndexRecordList> channelIndexes = new ArrayList<InternalIndexRecordList>(); 

	/**
	 * Seeks to startRecNo*8 bytes and reads up to len*8 bytes. Example: startRecNo 100, len 512
	 * gives position 800 and a 4096-byte buffer. validDataLen is whole doubles read; a read of
	 * 1000 bytes gives 125, and a return of -1 gives -1/8 = 0.
	 */
	private void readFromFile(int fileIdx, long startRecNo, int len, SourceDataBuffer_double dataBuffer){
		try {
			fileLocks.get(fileIdx).acquire(); // get a lock
			try {
				int capacity = len*dataByteLength;
				ByteBuffer bBuffer = ByteBuffer.allocate(capacity);
				// a negative start record number is clamped to zero
				if (startRecNo < 0) {
					startRecNo = 0;
				}
				inFiles.get(fileIdx).position(startRecNo*dataByteLength);
				int bytesRead =  inFiles.get(fileIdx).read(bBuffer);
				dataBuffer.validDataLen = bytesRead/dataByteLength;
				DoubleBuffer dBuffer = bBuffer.asDoubleBuffer();
				dBuffer.get(dataBuffer.data, 0, dataBuffer.validDataLen);
				bBuffer = null;
				dBuffer = null;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				fileLocks.get(fileIdx).release();	
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}    			
	}

	/**
	 * Reads into the whole buffer, from the record number stored in the buffer itself.
	 */
	public void readData(int fileIdx, SourceDataBuffer_double dataBuffer) {
		readFromFile(fileIdx, dataBuffer.startRecNumber, dataBuffer.data.length, dataBuffer);
	}
	
	/**
	 * Buffer i is read from file i; null entries are skipped, so positions stay matched.
	 */
	public void readDataList_double(SourceDataBufferList dataList){
		for(int i=0;i<dataList.size();i++){
			SourceDataBuffer_double sdb = (SourceDataBuffer_double)dataList.get(i);
			if(sdb!=null){
				readData(i, sdb);
			}
		}
	}

	/**
	 * Makes one buffer per requested channel starting at start with len samples, each with a copy
	 * of its channel record. Buffer i is then filled from file i, so the order of
	 * requestedChannels must match the file order.
	 */
	public SourceDataBufferList readData(ArrayList<ChannelInfoRecord> requestedChannels, long start, long end, int len) {
		SourceDataBufferList dataList = new SourceDataBufferList(requestedChannels.size(), start, len, null);
		int idx = 0;
		for(SourceDataBuffer sdb : dataList.bufferList){
			ChannelInfoRecord cir = requestedChannels.get(idx);
			sdb.setChanelDefinition(new ChannelInfoRecord(cir));
			idx++;
		}
		
		readDataList_double(dataList);

		return dataList;
	}
	
	/**
	 * Copies the selected range to selectedDirectory. mkdir returns false when data000 already
	 * exists, and since each later step is joined with &&, nothing is then copied and false is
	 * returned.
	 */
	public boolean constrainedCopy(SaveDataStruct saveDataStruct) {
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		boolean retVal = true;
		String path=localSaveDataStruct.selectedDirectory.getPath();
		if(!path.endsWith(fileSeparator)){
			path = path + fileSeparator;
		}
		localSaveDataStruct.dstBaseDir = path;
		localSaveDataStruct.dstDataPath = path+defaultDataDirName;
		
		File dest = new File(localSaveDataStruct.dstDataPath);
		retVal = dest.mkdir();

		localSaveDataStruct.dstDataPath=localSaveDataStruct.dstDataPath+fileSeparator;
		
		localSaveDataStruct.srcBaseDir=streamFileIndex.directoryPath;
		localSaveDataStruct.srcDataPath=streamFileIndex.directoryPath+defaultDataDirName+fileSeparator;
		
		// Both are record offsets within the first and last file sets. Example: one set starting
		// at record 1000, earliest 1500, latest 1900 gives skip 500 and lastWriteLen 900, so 400
		// records (1500 to 1899) are copied.
		long firstSkip = (localSaveDataStruct.rangeList.findEarliest - localSaveDataStruct.rangeList.get(0).fileIndexRecord.getFirstRecNo());
		long lastWriteLen = (localSaveDataStruct.rangeList.findLatest - localSaveDataStruct.rangeList.get(localSaveDataStruct.rangeList.size()-1).fileIndexRecord.getFirstRecNo());
		int filesPerSet = localSaveDataStruct.rangeList.get(0).getFileNameStrs().length;
		int fileSets = localSaveDataStruct.rangeList.size(); 
		int extraFiles = 4;
		
		// Progress total: one per data file across all sets plus a fixed allowance of four;
		// fileCount is raised as each file starts.
		saveDataStruct.numberOfFiles.set((fileSets * filesPerSet) + extraFiles);
		saveDataStruct.fileCount.set(0);
		
		if (localSaveDataStruct.rangeList.size() == 1) {
			localSaveDataStruct.fileSetIndex	= 0;
			retVal = retVal && copyDataFileSet(firstSkip, (lastWriteLen - firstSkip), dataByteLength, localSaveDataStruct);
		} else {
			localSaveDataStruct.fileSetIndex	= 0;
			// The first set is copied from firstSkip to the end of each file (-1), middle sets
			// whole, and the last set from record 0 for lastWriteLen records.
			retVal = retVal && copyDataFileSet(firstSkip, -1, dataByteLength, localSaveDataStruct);
			for (int i = 1; i < (localSaveDataStruct.rangeList.size()-1) && retVal; i++){
				localSaveDataStruct.fileSetIndex = i;
				// This overload copies between srcDataPath and dstDataPath, both under data000;
				// the other overload takes each file's subdirectory from its name.
				retVal = retVal && copyDataFileSet(localSaveDataStruct,dataByteLength);
			}
			localSaveDataStruct.fileSetIndex = (localSaveDataStruct.rangeList.size()-1);
			retVal = retVal && copyDataFileSet(0, lastWriteLen, dataByteLength, localSaveDataStruct);
		}
		if (retVal) {
			// Sparse data, annotations and side files are saved only after every data file copied.
			retVal = retVal && saveSparseData(saveDataStruct);
			
			if(saveDataStruct.annotations != null) {
				// The annotations are built with the range start and end, then written as
				// annotations.xml in the destination base directory.
				Annotations annoSave = new Annotations(saveDataStruct.annotations, saveDataStruct.rangeStart, saveDataStruct.rangeEnd);
				annoSave.saveToFile(path+annotationsXML);
			}
			
			retVal = retVal && saveAncilFiles(saveDataStruct,path);
		}
		return retVal;
	}

	/**
	 * Acts only when the first file set has sparse data. Every ".hdr" file in data001 is copied,
	 * then each sparse file from the index saves itself using saveDataStruct.
	 */
	private boolean saveSparseData(SaveDataStruct saveDataStruct) {
		boolean retVal = true;
		InternalIndexRecord iir = saveDataStruct.rangeList.get(0);
		if (iir.sparseDataList.size() > 0) {
			String srcBaseDir = saveDataStruct.srcBaseDir;
			String dstBaseDir = saveDataStruct.dstBaseDir;
			
			String subDir = "data001";
			String srcPath=srcBaseDir+subDir+"/";
			String dstPath=dstBaseDir+subDir+"/";
			
			File srcDir = new File(srcPath);
			String[] files = srcDir.list();
			File src;
			File dst;
			
			File destDir = new File(dstPath);
			if (!destDir.exists()){
				destDir.mkdirs();
			}
			
			for(String s : files) {
				src = new File(srcPath+s);
				dst = new File(dstPath+s);
				if(src.getName().toLowerCase().endsWith(".hdr")){
					saveDataStruct.currentDestFileName.set("data001/"+s);
					saveDataStruct.fileCount.incrementAndGet();
					retVal = retVal && copyFile(src,dst);
				}
			}
			
			for (SparseDataInFile sdif : streamFileIndex.getSparseDataList()) {
				sdif.saveTo(saveDataStruct);
			}
			
		}
		return retVal;
	}
	
	/**
	 * Copies notes and triggers when present. The first ".qps" archive is copied under
	 * recordingName; with none, an empty file of that name is created instead, so the destination
	 * always has one.
	 */
	private boolean saveAncilFiles(SaveDataStruct saveDataStruct, String path) {
		SaveDataStruct localSaveDataStruct = saveDataStruct;
		boolean retVal = true;
		File notes = new File(localSaveDataStruct.srcBaseDir+notesText);		
		File triggers = new File(localSaveDataStruct.srcBaseDir+triggersText);		
		File annotations = new File(localSaveDataStruct.srcBaseDir+annotationsXML);
		if(notes.exists()) {
			saveDataStruct.currentDestFileName.set(notesText);
			saveDataStruct.fileCount.incrementAndGet();
			File dest = new File(path+notesText);
			retVal = retVal && copyFile(notes, dest);
		}
		if(triggers.exists()) {
			saveDataStruct.currentDestFileName.set(triggersText);
			saveDataStruct.fileCount.incrementAndGet();
			File dest = new File(path+triggersText);
			retVal = retVal && copyFile(triggers, dest);
		}
		//extract archive name and save alongside directory
		String archiveName = getArchiveName(localSaveDataStruct.srcBaseDir);
		
		if (archiveName != null) {
			File recording = new File(localSaveDataStruct.srcBaseDir+archiveName);
			saveDataStruct.currentDestFileName.set(localSaveDataStruct.recordingName);
			saveDataStruct.fileCount.incrementAndGet();
			File dest = new File(path+localSaveDataStruct.recordingName);
			retVal = retVal && copyFile(recording, dest);
		}
		else{
			saveDataStruct.currentDestFileName.set(localSaveDataStruct.recordingName);
			saveDataStruct.fileCount.incrementAndGet();
			File dest = new File(path+localSaveDataStruct.recordingName);
			try {
				dest.createNewFile();
			} catch (IOException e) {
				retVal= false;
			}
		}
		return retVal;
	}

	/**
	 * skip and writeLen are in records and scaled by dataSize; writeLen -1 means copy to the end.
	 * Example: skip 500 with dataSize 8 starts at byte 4000. The loop stops when writeLen bytes
	 * are copied or transferTo returns 0 at end of file.
	 */
	private boolean copyDataFile(long skip, long writeLen, int dataSize, String srcFullPath, String dstFullPath, AtomicInteger percentage) {
		boolean retVal = false;
		try {
			percentage.set(0);
			
			RandomAccessFile raSrc = new RandomAccessFile(srcFullPath, "r");
			FileChannel fcSrc = raSrc.getChannel();
			long fileSize = raSrc.length();

			RandomAccessFile raDst = new RandomAccessFile(dstFullPath, "rw");
			FileChannel fcDst = raDst.getChannel();
			
			if (writeLen == -1){
				writeLen = Long.MAX_VALUE;
			} else {
				writeLen *= dataSize;
			}
			// One percent of the file per step, at least 4096 bytes; a 200000-byte file gives
			// 2000, raised to 4096.
			long segment = (fileSize/100); 
			if (segment < (4*1024)) {
				segment = 4*1024;
			}
			long count = 0;
			long n;
			long start = skip*dataSize;
			// copy in segments, at most writeLen bytes
			long remaining = writeLen;
			while (remaining > 0 && (n = fcSrc.transferTo(start, Math.min(segment, remaining), fcDst)) > 0) {
				start += n;
				remaining -= n;
				// Measured from the start of the file, so skipped bytes count toward the
				// percentage.
				percentage.set((int) (start*100/fileSize));
			}

			fcSrc.close();
			raSrc.close();

			fcDst.close();
			raDst.close();
			
			retVal = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}	
	
	/**
	 * Returns the text before the first underscore, e.g. "abc_1" gives "abc". A name without an
	 * underscore makes indexOf return -1 and substring throw.
	 */
	private String getDefaultSubDir(String s) {
		String retVal = "";
		
		int pos = s.indexOf("_");
		retVal = s.substring(0, pos);
		
		return retVal;
	}

	/**
	 * Copies one window of every file in the set at fileSetIndex, skipping null names, each into
	 * its own subdirectory.
	 */
	private boolean copyDataFileSet(long skip, long writeLen, int dataSize, SaveDataStruct saveDataStruct) {
		boolean retVal = true;
		
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcBaseDir = saveDataStruct.srcBaseDir;
		String dstBaseDir = saveDataStruct.dstBaseDir;
		
		
		for(String s : iir.getStreamDataFileNameStrs()) {
			if(s!=null){
				String subDir = getDefaultSubDir(s);
				
				saveDataStruct.currentDestFileName.set(subDir+"/"+s);
				saveDataStruct.fileCount.incrementAndGet();
				
				String srcPath=srcBaseDir+subDir+"/";
				String dstPath=dstBaseDir+subDir+"/";
				retVal = retVal && copyDataFile(skip, writeLen, dataSize, srcPath+s,dstPath+s, saveDataStruct.fileCopyPercent);
			}
		}
		
		return retVal;
	}

	/**
	 * Copies every file of the set at fileSetIndex in full, from data000 to data000.
	 */
	private boolean copyDataFileSet(SaveDataStruct saveDataStruct, int dataSize) {
		boolean retVal = true;
		
		InternalIndexRecord iir = saveDataStruct.rangeList.get(saveDataStruct.fileSetIndex);
		String srcPath = saveDataStruct.srcDataPath;
		String dstPath = saveDataStruct.dstDataPath;
		
		for(String s : iir.getStreamDataFileNameStrs()) {
			saveDataStruct.currentDestFileName.set(s);
			saveDataStruct.fileCount.incrementAndGet();
			retVal = retVal && copyDataFile(0,-1,dataSize, srcPath+s,dstPath+s, saveDataStruct.fileCopyPercent);
		}
		
		return retVal;
	}

	/**
	 * REPLACE_EXISTING overwrites any file already at dst; failure is reported as false.
	 */
	private boolean copyFile(File src, File dst) {
		boolean retVal = false;

		try {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return retVal;
	}

	/**
	 * Appended without taking any lock; the new file's position in the list is its element index.
	 */
	public void addToInfiles(DataInFileBase difb) {
		inFiles.add(difb);
	}
	
	/**
	 * Counts input files, so it is 0 for a set opened only for writing.
	 */
	public int getChannelCount(){
		return inFiles.size();
	}

	/**
	 * The current record is kept, so later writes still update it, and shutdown passes it to
	 * closeIndexRecord again.
	 */
	public void flush() {
		streamFileIndex.closeIndexRecord(currentIndexRecord);
	}
	
}
