/*
 * Backs a data source with files on disk: it writes record buffers into a StreamFileSet and
 * answers read requests for a record range by finding the index entries (files) that cover it and
 * reading them. Small zooms copy raw records file after file. Large zooms reduce each band of
 * records to a four-value pixel stripe (first, min, max, last) per channel. Three constructors
 * cover recording into a new file set, a live view that shares another source's index, and opening
 * an existing archive. Reads, range saves, sparse-channel creation and value logging are
 * serialised by one fair semaphore. Each readData call delivers exactly one SourceDataBufferList
 * to the request's queue, an error list when no data could be read, and parallel work runs on one
 * shared executor.
 */
package dataSource;

import Channels.ChannelInfoRecord;

import FileIO.IndexListRangeRecord;
import FileIO.StreamFileSet;

import FileIndex.InternalIndexRecord;
import FileIndex.StreamFileIndex;
import FileIndex.StreamFileIndexType;

import pelnoVo.NavigationCommandsList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import properties.AppProperties;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.DebugUtil;

public class FileSource extends Source{


	/**
	 * Device string as normalised by setDevice, for example "dev1::1" becomes "dev1_1".
	 */
	public String device;	
	/**
	 * Result of mkdirs in prepareFileSystem; it is false both when creation fails and when the
	 * directory already existed.
	 */
	boolean fileIOSuccess = false;

	String fileSeparator = AppProperties.fileSeparator;

	/**
	 * Set true by the archive constructor; isLive is set true only by the live-view constructor.
	 */
	boolean isArchive = false;	
	boolean isLive = false;		


	/**
	 * Base directory of the file set, used by deleteAll and createSparseDataFileSource; the
	 * recording constructor sets it only on its non-archive branch.
	 */
	public String fullArchivePath;

	public StreamFileSet fileSet;
	/**
	 * Set only by the live and archive constructors; after the recording constructor it stays
	 * null, so getFirstRecordNumber falls back to fileSet.streamFileIndex.
	 */
	private StreamFileIndex streamFileIndex = null;


	/**
	 * One fair permit, so lockFiles callers get the file set one at a time in arrival order; every
	 * acquire must be matched by releaseFiles or later callers block forever.
	 */
	private final Semaphore filesetAccessSemaphore = new Semaphore(1, true);			


	/*
	 * constuctor for recorded data stream, data streamed into a file & played back directly
	 * from the file
	 * 
	 * parameters are :-
	 *        isArchive set as a record device stream
	 *        streamHeader standard header information for the file type
	 *        pathName top level of the data set, listing of Devices comes out of this
	 *        device (dev1:1) in the list of devices - Specification of which file to read from.
	 */
	public FileSource (boolean isArchive, StreamHeader_V2 streamHeader, 
			String pathName, String recordingName, String device) throws IOException 
	{
		// Recording constructor: the device is normalised first because the non-archive branch
		// builds the file set from this.device, while the archive branch passes the raw string.
		setDevice(device); 
		this.isArchive = isArchive;
		if (this.isArchive) {
			fileSet = new StreamFileSet( device);
		} else {
			String topPath = pathName;
			// The trailing separator makes mkdirs create the top directory itself before the file
			// set opens files beneath it.
			prepareFileSystem(topPath + fileSeparator);
			// An empty recording name selects the StreamFileSet constructor without a recording
			// name.
			if (recordingName.isEmpty()) {
				fileSet = new StreamFileSet(topPath, this.device, streamHeader, 
						0, StreamFileIndexType.BUFFER);				
			}
			else {
				fileSet = new StreamFileSet(topPath, recordingName, this.device, streamHeader, 
						0, StreamFileIndexType.BUFFER);				
			}
			// Only this branch stores the header and calls initFromHeader; the archive branch
			// leaves the header unset.
			fullArchivePath = fileSet.fullBaseDir;
			this.streamHeader = streamHeader;
			initFromHeader();
		} 
	}


	/**
	 * Non-null only for a live view; createSparseDataFileSource then registers new sparse channels
	 * with this base source instead of this one.
	 */
	private  FileSource baseFileSource = null;
	/**
	 * Builds the handler that adds a newly created sparse channel file to this source's fileSet
	 * input files, so reads here also see that channel.
	 */
	private  IFChannelAddedEvent channelAddedEvent() { 
		return (SparseDataInFile sdif) -> { 
			fileSet.addToInfiles(sdif);
		}; 
	}
	/**
	 * Live view: subscribes to the base source's channel-added list and shares the base's
	 * StreamFileIndex object, so records the base writes become visible here. The base's fileSet
	 * must already be built.
	 */
	public FileSource(FileSource baseFileSource) {
		isArchive 	= false;
		isLive 		= true; 
		this.baseFileSource = baseFileSource;
		this.baseFileSource.channelAddedEventHandlerList.add(channelAddedEvent());
		setStreamFileIndex(baseFileSource.fileSet.streamFileIndex);
		fileSet 	= new StreamFileSet(getStreamFileIndex());
		fullArchivePath = fileSet.fullBaseDir;		
	}

	/**
	 * Archive constructor: opens an existing recording, registers its own channel-added handler,
	 * and takes the header from the file index.
	 */
	public FileSource(String fullArchivePath) throws IOException{
		isArchive 	= true;
		isLive 		= false; 
		this.channelAddedEventHandlerList.add(channelAddedEvent());
		fileSet = new StreamFileSet(fullArchivePath);
		this.fullArchivePath = fileSet.fullBaseDir;
		setStreamFileIndex(fileSet.streamFileIndex);
		this.streamHeader = getStreamFileIndex().header;
	}



	private void setDevice(String rawDevice){
		// Only the first "::" is replaced; any later occurrences are kept.
		device = rawDevice.replaceFirst("::", "_");
	}

	private void prepareFileSystem(String topDirPath){
		File dir = new File(topDirPath);
		fileIOSuccess = dir.mkdirs(); 
	}

	public void flush(){
		fileSet.flush();
	}

	@Override
	public void shutdown(){
		// shutdownNow interrupts running read and reduction tasks before the file set and sparse
		// files are closed under them.
		executor.shutdownNow();
		fileSet.shutdown();
		shutdownSparseData();
	}

	public List<ChannelInfoRecord> getChannelNames(){
		List<ChannelInfoRecord> retVal = null;
		return retVal;
	}





	/*
	 * ------------------------------------------------------------------------------------
	 * Statistics methods
	 * ------------------------------------------------------------------------------------
	 */
	public int getChannelCount(){
		int retVal = -1;
		retVal = fileSet.getChannelCount();
		return retVal;
	}

	public long getRecordCount() {
		long retVal = getStreamFileIndex().getNoRecords();

		return retVal;
	}

	public int getElementSize(){
		return fileSet.dataByteLength;
	}

	public long getSourceSize(){
		// getElementSize() times the long record count is computed in long, so the product does
		// not overflow int; for example 4 bytes × 1000 records × 3 channels = 12000.
		long retVal = getElementSize() * getRecordCount() * getChannelCount();		
		return retVal;
	}


	public long getFirstRecordNumber(){
		// The null check covers the recording constructor, which never calls setStreamFileIndex.
		if (getStreamFileIndex() != null)
			return getStreamFileIndex().getFirstRecordNumber();
		else
			return fileSet.streamFileIndex.getFirstRecordNumber();
	}

	public long getLastRecordNumber(){
		return getStreamFileIndex().getLastRecordNumber();
	}

	public long[] getLastRecNoStamp(){
		return getStreamFileIndex().getLastRecNoStamp();
	}


	/*
	 * writes a list of data buffers into the associated files
	 */
	   public long writeDataList(SourceDataBufferList dataList){
		  // Returns the StreamFileSet's result unchanged.
		  long retVal = fileSet.writeDataList(dataList);
		  return retVal;
	   }




	/**
	 * Converts an index range list into per-file read instructions: startArray[i] is the record
	 * offset inside file i, lenArray[i] the number of records to take from it. DataStreamView
	 * later advances startArray in place, so a solution is consumed by one read.
	 */
	class ReadSolution {
		IndexListRangeRecord rangeList;
		long[] startArray;
		long[] lenArray;
		public long totalToRead;
		/**
		 * Copy of the range's earliest record, written as startRecNumber on every returned buffer.
		 */
		public long startCorrected;

		public ReadSolution(IndexListRangeRecord rangeList){
			this.rangeList = rangeList;
			this.startArray = new long[this.rangeList.size()];
			this.lenArray = new long[this.rangeList.size()];
			// start, end and len are copied before solverNew runs, which reads these copies.
			this.start = rangeList.findEarliest;
			this.end = rangeList.findLatest;
			this.len = rangeList.len;
			solverNew();
		}

		private void solverNew(){
			InternalIndexRecord iir = rangeList.get(0);
			// Caps the range list's own len at the span between its earliest and latest records.
			if (rangeList.len > rangeList.findLatest - rangeList.findEarliest)
				rangeList.len = (int)(rangeList.findLatest - rangeList.findEarliest);

			startCorrected = start;
			// First file: offset from its first record, length to its last record inclusive,
			// capped at len. Example: file 1000..1999, start 1500, len 300 gives offset 500 and
			// length min(500, 300) = 300.
			startArray[0] = start - iir.fileIndexRecord.getFirstRecNo();
			lenArray[0] = (int) (iir.fileIndexRecord.getLastRecNo() - start) + 1;
			if (lenArray[0] > len) lenArray[0] = len;
			totalToRead = lenArray[0];
			// Later files start at offset 0: files ending before end are read whole, and the file
			// reaching end is read up to end inclusive. Example: file 2000..2999 with end 2400
			// gives 401.
			for (int i = 1; i < rangeList.size(); i ++){
				iir = rangeList.get(i);
				startArray[i] = 0;
				if (iir.fileIndexRecord.getLastRecNo() < end){
					lenArray[i] = iir.fileIndexRecord.getNRecords();
				}
				else {
					lenArray[i] = (int) (end - iir.fileIndexRecord.getFirstRecNo()) + 1;
				}
				totalToRead += lenArray[i];
				if (lenArray[i] <= 0) DebugUtil.debugMsg(""); 
			}

		}

		private long start;
		private long end;
		private long len;
		private long startRecNo;


	}

	/**
	 * Name of the current holder and the previous holder of the semaphore, kept as bookkeeping
	 * only.
	 */
	private String lockOwner = "";
	private String prevLockOwner = "";

	private void lockFiles(String requester) throws InterruptedException {
		// Blocks until the permit is free; an interrupt throws before the owner is recorded.
		filesetAccessSemaphore.acquire();
		lockOwner = requester;
	}


	private void releaseFiles(){
		prevLockOwner = lockOwner;
		lockOwner = "";
		filesetAccessSemaphore.release();
	}

	/**
	 * Number of values per pixel stripe (first, min, max, last), and also the zoom above which
	 * records are reduced rather than copied.
	 */
	private final int magicZoomLevel = 4;

	public void readData(ReadRequestBlock rrb) {
		String requester = rrb.requester;
		ArrayList<ChannelInfoRecord> requestedChannels = rrb.requestedChannels;
		int reqLen = rrb.reqLen;
		long reqStart = rrb.reqStart;
		long reqEnd = rrb.reqEnd;
		double zoomLevel = rrb.zoomLevel;
		LinkedBlockingQueue<SourceDataBufferList> returnQ = rrb.returnQ;
		NavigationCommandsList dcl = rrb.dcl;


		if (requestedChannels.size() > 7) DebugUtil.debugMsg("xxx");

		int len;
		int pixelStripLength;
		long start;
		reqLen = reqLen + 0;
		SourceDataBufferList retVal = null;
		long datasetStartRecNo;
		long datasetFinalRecNo;
		boolean expectLargeData = false;		
		try {
			lockFiles(requester);
			// Zoom -1 requests the whole dataset: zoom = records / reqLen over records 0..last.
			// For example 1,000,000 records over 1000 pixels gives zoom 1000. Only this branch
			// sets expectLargeData, so any explicit zoom uses the readDataFiles/stitchBuffers
			// path.
			if (zoomLevel == -1) {

				double nRecords;			
				nRecords = (double) getStreamFileIndex().getNoRecords().longValue();
				zoomLevel = nRecords  / reqLen;
				reqStart = 0;
				reqEnd = getStreamFileIndex().getLastIndexRecord().fileIndexRecord.getLastRecNo();
				expectLargeData = (zoomLevel > magicZoomLevel);
			}
			// Number of records to cover, rounded: reqLen 1000 at zoom 2.5 gives 2500.
			len = (int)(reqLen * zoomLevel + 0.5);

			if (zoomLevel > magicZoomLevel) {
				pixelStripLength = (int)zoomLevel;
			}
			else {
				pixelStripLength = 1;
			}
			start = reqStart;

			// Aligns start down to a multiple of the integer zoom so that stripe boundaries match
			// between requests. Example: zoom 10, start 1005 becomes 1000, and len 2503 grows by 3
			// to 2506.
			if (start >= 0 && zoomLevel > 1) {
				long remainder = start%(int)(zoomLevel);
				start = start - remainder;
				if (start < 0) { start = 0; }
				remainder = len%(int)(zoomLevel);
				len = len + (int)remainder;
			}
			IndexListRangeRecord rangeList = getStreamFileIndex().getIndexListForRange(pixelStripLength, start, reqEnd, len);
			datasetFinalRecNo = rangeList.datasetFinalRecNo;
			datasetStartRecNo = rangeList.datasetStartRecNo;

			// An empty range leaves retVal null, which the outer finally turns into a
			// NoDataForRange result.
			if (rangeList.size() <= 0) {
				retVal = null;
			}
			else {

				ReadSolution solution = null;
				// An out-of-range index while building the solution abandons the read instead of
				// propagating.
				try {
					solution = new ReadSolution(rangeList);
				} catch (IndexOutOfBoundsException e) {
					DebugUtil.debugMsgln("Solution Failed");
					solution = null;
				}

				if (solution != null) {

					boolean dataValid = false;
					int idx;
					// One read-only StreamFileSet is opened per index entry and tied to its
					// record; the finally below closes them all.
					StreamFileSet[] inList = new StreamFileSet[solution.rangeList.size()];
					try {
						idx = 0;
						for (InternalIndexRecord iir : solution.rangeList.rangeList) {
							inList[idx] = new StreamFileSet(getStreamFileIndex(), iir.getFileNameStrs());
							inList[idx].fileSetIndexRecord = iir;
							idx ++;
						}
						// Streaming reduction: blocks about zoomLevel records long are pulled in
						// sequence, and each becomes one four-value stripe per channel in an
						// output of reqLen × 4 values.
						if (expectLargeData) {
							DataStreamView dataStreamView;				

							dataStreamView = new DataStreamView(requestedChannels, solution, inList) ;
							int ret = 0;							
							retVal = new SourceDataBufferList(requestedChannels.size(), solution.startRecNo, reqLen*magicZoomLevel);
							retVal.datasetStartRecNo = datasetStartRecNo;
							retVal.datasetFinalRecNo = datasetFinalRecNo;							
							idx = 0;
							int[] validLengths = new int[requestedChannels.size()];
							BufferDataStats[] bufferDataStats = new BufferDataStats[requestedChannels.size()];
							for (idx = 0; idx < bufferDataStats.length; idx ++) {
								// Stats start preset from Double.MAX_VALUE and the channel's
								// maxLowerLimit and then accumulate over every stripe.
								bufferDataStats[idx] = new BufferDataStats(Double.MAX_VALUE,requestedChannels.get(idx).maxLowerLimit);
								bufferDataStats[idx].isPreSet = true;
							}
							double stripeTotaliser = 0;
							double pStripeTotaliser = 0;

							PixelPerfectReduction ppr = null;
							double[] pixelStripe = null;
							pixelStripLength = (int)(Math.ceil(zoomLevel));			// variable Pixel stripe to determine when pixel-stripe data blocks should be read for 
							// accurate tracking of data			
							int pStripeLength = pixelStripLength;
							SourceDataBufferList stripe;
							try {

								while (true) {
									stripe = dataStreamView.getNextBlock(pStripeLength);
									// Only a block with data in the first channel produces output;
									// the stripe length still advances below.
									if (stripe.get(0).validDataLen > 0) {
										for (idx = 0; idx < requestedChannels.size(); idx ++) {
											try {
												try {
													ppr = new PixelPerfectReduction(stripe.bufferList.get(idx), pStripeLength, false, bufferDataStats[idx]);
												}
												catch (ArrayIndexOutOfBoundsException | NullPointerException ed) {
												}
												try {
													pixelStripe = ppr.getNextPPStripe();	

												}
												catch (ArrayIndexOutOfBoundsException | NullPointerException ed) {
												}
												// Each channel's stripe goes to slots ret..ret+3. A
												// failure for one channel is swallowed, which leaves
												// its slots unset and its validLengths count, a
												// count of stripes rather than values, not
												// incremented.
												retVal.bufferList.get(idx).data[ret] = pixelStripe[0];
												retVal.bufferList.get(idx).data[ret + 1] = pixelStripe[1];
												retVal.bufferList.get(idx).data[ret + 2] = pixelStripe[2];
												retVal.bufferList.get(idx).data[ret + 3] = pixelStripe[3];
												validLengths[idx] ++;
											} catch (ArrayIndexOutOfBoundsException | NullPointerException ex) {
											}
										}
										ret = ret + magicZoomLevel;
										// Stops once the output buffer of the first channel is
										// full.
										if (ret >= retVal.bufferList.get(0).data.length) {
											dataStreamView = null;
											break;
										}
									}
									// Spreads a fractional zoom by correcting each block length
									// with the running difference between exact and actual totals.
									// At zoom 10.5 the lengths run 11, 10, 10, 10, 11, so the
									// total stays within one record of the exact sum; lengths
									// never drop below four.
									stripeTotaliser = stripeTotaliser + zoomLevel;
									pStripeTotaliser = pStripeTotaliser + pStripeLength;
									pStripeLength = (int) (pStripeLength + (stripeTotaliser - pStripeTotaliser));
									if (pStripeLength < magicZoomLevel) pStripeLength = magicZoomLevel;
									if (dataStreamView.endOfData) {
										dataStreamView = null;
										break;
									}
								}
							} catch (IndexOutOfBoundsException | NullPointerException e2) {
								dataValid = false;
								retVal = null;
								releaseFiles();
								return;
							}
							if (dataValid) {
								for (idx = 0; idx < bufferDataStats.length; idx ++) {
									bufferDataStats[idx].setCalcComplete(true);
								}
							}
							// Stripe metadata: four values per stripe, ceil(zoom) records per
							// stripe, the solution's corrected start and end, and the sample
							// period from the header.
							idx = 0;
							for (SourceDataBuffer sdb : retVal.bufferList) {
								sdb.zoomLevel = zoomLevel;
								sdb.pixelStripeLength = magicZoomLevel;															    								
								sdb.dataPerPixelStripe = pixelStripLength;
								sdb.validDataLen = validLengths[idx];
								sdb.startRecNumber = solution.startCorrected;
								if (sdb.startRecNumber < 0) 
									sdb.startRecNumber = 0;
								sdb.endRecNumber = solution.end;
								sdb.bufferDataStats = bufferDataStats[idx]; 
								sdb.timePerCountuS = getStreamFileIndex().header.getSamplePeriod();
								ChannelInfoRecord cd = requestedChannels.get(idx);
								sdb.setChanelDefinition(cd);
								idx ++;
							}
							dataValid = true;
						}
						else {
							// Raw path: every file is read in parallel, then the buffers are
							// joined per channel.
							SourceDataBufferList[] inBufferLists = new SourceDataBufferList[inList.length];
							dataValid = readDataFiles(requestedChannels, solution, inList, inBufferLists);
							if (dataValid) {
								try {
									dataValid = false;
									retVal = stitchBuffers(requestedChannels, zoomLevel, datasetFinalRecNo, solution, inBufferLists);
									retVal.datasetStartRecNo = datasetStartRecNo;
									dataValid = true;
								} catch (IndexOutOfBoundsException | NullPointerException | InterruptedException | BrokenBarrierException e3) {
									retVal = null;
								}
							}
						}
					} catch (StringIndexOutOfBoundsException e1) {
					} finally {
						try {
							// Slots never filled because opening failed are null; the
							// NullPointerException this raises is swallowed.
							for (StreamFileSet inSet : inList) {
								inSet.closeDataFilesRO();
							}

						} catch (NullPointerException ex) {

						} finally {
							inList = null;
							if (!dataValid) {
								retVal = null;
							}
						}
					}
				}
			}				
			// Releases the lock on the normal path; the early return above has already released
			// it.
			releaseFiles();
		} catch (InterruptedException | NullPointerException ex) {
			ex.printStackTrace();
			retVal = null;
		} finally {
			// A null result is replaced by an empty list flagged NoDataForRange, so the
			// requester's queue receives exactly one item per request.
			if (retVal == null) {
				retVal = new SourceDataBufferList(-1, -1, -1, null);
				retVal.errorCode = SourceDataBufferListErrorCode.NoDataForRange;
			}
			// The request's navigation commands travel back with the result.
			retVal.dataCommandsList = dcl;
			returnQ.add(retVal);
		}
	}
	/**
	 * Sequential cursor over the solution's files: solutionIdx is the current file, and startArray
	 * entries act as read pointers advanced by each block.
	 */
	class DataStreamView {
		ArrayList<ChannelInfoRecord> requestedChannels;
		FileSource.ReadSolution solution;
		StreamFileSet[] inList;
		int solutionIdx = 0;
		Long totalStream = 0L;
		Long totalSolutionEntry = 0L;
		Long trackStartRecNo;
		boolean endOfData = false;

		public DataStreamView(ArrayList<ChannelInfoRecord> requestedChannels, 
				ReadSolution solution, StreamFileSet[] inList){
			this.requestedChannels = requestedChannels;
			this.solution = solution;
			this.inList = inList;
			this.trackStartRecNo = solution.startRecNo;
			// the first entry's length counts from its start offset; compared below as an end offset
			solution.lenArray[0] += solution.startArray[0];
		}

		/*
		 * blocksize: requested length of record
		 * returns SourceDataBufferList - error in list.validdatalen if request made beyond end of search range
		 */
		public SourceDataBufferList getNextBlock(int blockSize){
			SourceDataBufferList buff2;
			SourceDataBufferList retVal = null;
			int remainig;
			// request goes beyond end of block

			if (solution.startArray[solutionIdx] + blockSize > solution.lenArray[solutionIdx]){
				// The block crosses the end of the current file: whatever part that file returns
				// is kept, the cursor moves to the next file, and the rest of the block (blockSize
				// minus the records already read) is read from the next file's pointer and
				// appended per channel after the valid data.
				retVal = inList[solutionIdx].readData(requestedChannels, solution.startArray[solutionIdx], 0, blockSize);
				solutionIdx ++;
				if (solutionIdx < solution.startArray.length) {
					remainig = blockSize - retVal.get(0).validDataLen;
					buff2 = inList[solutionIdx].readData(requestedChannels, solution.startArray[solutionIdx], 0, remainig);
					if (buff2.get(0).validDataLen < remainig) {
						// A short read from the next file means the range is exhausted.
						endOfData = true;
					}
					solution.startArray[solutionIdx] += remainig;
					int idx = retVal.get(0).validDataLen;
					for (int i = 0; i < remainig; i ++) {
						for (int j = 0; j < requestedChannels.size(); j ++) {
							retVal.bufferList.get(j).data[idx+i] = buff2.bufferList.get(j).data[i];
							retVal.bufferList.get(j).validDataLen ++;
						}										
					}
				}
				else {
					// No further file exists, so the partial block is the last one.
					endOfData = true;
				}

			} else {
				// The block fits in the current file; the pointer advances by the full block size.
				retVal = inList[solutionIdx].readData(requestedChannels, solution.startArray[solutionIdx], 0, blockSize);
				solution.startArray[solutionIdx] += blockSize;
				// at end of this block - set up pointers for next block
				if (solution.startArray[solutionIdx] >= solution.lenArray[solutionIdx]) {
					solutionIdx ++;
					if (solutionIdx>= solution.startArray.length) {
						endOfData = true;
					}
				}
			}
			return retVal;
		}
	}

	/**
	 * Builds one task per file (an entry with zero or negative length yields null) and submits
	 * them all before waiting, so the file reads overlap. Results are collected in file order into
	 * inBufferLists. It returns true on every path: an interrupted or failed read shows up only as
	 * a null slot, which stitchBuffers rejects.
	 */
	private boolean readDataFiles(ArrayList<ChannelInfoRecord> requestedChannels, ReadSolution solution, StreamFileSet[] inList,
			SourceDataBufferList[] inBufferLists) {
		int idx;
		ArrayList<Future<SourceDataBufferList>> futures = new ArrayList<Future<SourceDataBufferList>>();
		idx = 0;
		ArrayList<Callable<SourceDataBufferList>> callables = new ArrayList<Callable<SourceDataBufferList>>();
		for (int i = 0; i < inList.length; i ++) {
			// Copied into a local so the lambda captures an effectively final index.
			int localIdx = idx;
			callables.add(() -> {
				if (solution.lenArray[localIdx] > 0) {						
					return inList[localIdx].readData(requestedChannels, solution.startArray[localIdx], 
							(long)0, (int)solution.lenArray[localIdx]);
				}
				else {
					return null;
				}
			});
			idx ++;
		}
		for (Callable<SourceDataBufferList> callable: callables) {
			futures.add(executor.submit(callable));
		}
		idx = 0;
		// The first file's buffers start at the corrected range start; each later file's buffers
		// start at that file's first record number.
		long recordNumber = solution.startCorrected;
		boolean first = true;
		for (Future<SourceDataBufferList> f: futures) {
			try {
				if (first) {
					first = false;
				}
				else {
					recordNumber = inList[idx].fileSetIndexRecord.fileIndexRecord.getFirstRecNo();
				}
				inBufferLists[idx] = f.get();
				if (inBufferLists[idx] != null) for (SourceDataBuffer sdb : inBufferLists[idx].bufferList) {
					sdb.startRecNumber = recordNumber;
				}
			} catch (InterruptedException e) {
				inBufferLists[idx] = null;
			} catch (ExecutionException e) {
				inBufferLists[idx] = null;
			}
			idx ++;
		}
		return true;
	}


	/**
	 * Shared pool for parallel file reads and per-channel reductions; shutdown stops it with
	 * shutdownNow.
	 */
	private final ExecutorService executor = Executors.newWorkStealingPool();

	/**
	 * Joins per-file buffers into one buffer per channel, either reducing them to stripes (zoom
	 * above 4) or copying them raw, then fills stats and metadata. Returns null if any file or
	 * channel buffer is missing.
	 */
	private SourceDataBufferList stitchBuffers(ArrayList<ChannelInfoRecord> requestedChannels, double zoomLevel, long datasetFinalRecNo,
			ReadSolution solution, SourceDataBufferList[] inBufferLists) throws InterruptedException, BrokenBarrierException {
		int nChannels = requestedChannels.size();
		int nBufferLists;
		int sdblIdx;
		final int bandSize;
		int idx;
		SourceDataBufferList retVal;
		int[] retBufferOffsets;
		int[] validLengths = new int[nChannels];
		double dataPerPixelStripe = zoomLevel;
		for (SourceDataBufferList sdbl : inBufferLists) {
			if (sdbl == null) {
				return null;  // invalid buffer
			}
			else {
				idx = 0;
				for(SourceDataBuffer sdb : sdbl.bufferList) {
					if (sdb == null) {
						return null; // invalid buffer
					}
					else {
						// Sums each channel's valid records across all files; maxLength below is
						// the longest total.
						validLengths[idx] += sdb.validDataLen;
					}
					idx ++;
				}
			}
		}
		int maxLength = 0;
		for (int dataLen : validLengths) {
			maxLength = Integer.max(maxLength, dataLen);
		}
		if (zoomLevel > magicZoomLevel) {
			// Output length in stripe values: maxLength 2500 at zoom 10 gives round(250) × 4 =
			// 1000. Every channel is reported with this length.
			int tmp = (int) ((maxLength / zoomLevel) + 0.5) * magicZoomLevel;
			if (tmp > 0) maxLength = tmp;
			for (int lenIdx = 0; lenIdx < validLengths.length; lenIdx ++) {
				validLengths[lenIdx] = maxLength;
			}
		}

		retVal = new SourceDataBufferList(requestedChannels.size(), solution.startRecNo, maxLength);
		retVal.datasetFinalRecNo = datasetFinalRecNo;
		BufferDataStats[] bufferDataStats = new BufferDataStats[nChannels];
		// For each file in turn, one task per channel reduces that channel's buffer into the
		// output at the channel's running offset. Each task writes only its own channel buffer and
		// offset slot.
		if (zoomLevel > magicZoomLevel) {
			bandSize = (int)zoomLevel;
			for (int statIdx = 0; statIdx < bufferDataStats.length; statIdx++) {
				bufferDataStats[statIdx] = new BufferDataStats(Double.MAX_VALUE, requestedChannels.get(statIdx).maxLowerLimit);
				bufferDataStats[statIdx].isPreSet = true;
			}
			retBufferOffsets = new int[nChannels];
			nBufferLists = inBufferLists.length;
			for (sdblIdx = 0; sdblIdx < nBufferLists; sdblIdx ++) {
				final SourceDataBufferList sdbl = inBufferLists[sdblIdx];
				idx = 0;
				CountDownLatch latch = new CountDownLatch(sdbl.bufferList.size());	
				for (SourceDataBuffer sdb : sdbl.bufferList ){
					final int localIdx = idx;
					executor.submit( () -> {
						// normaliseStart aligns bands to record numbers that are multiples of
						// bandSize, matching the alignment done in readData.
						PixelPerfectReduction ppr = new PixelPerfectReduction((SourceDataBuffer_double)sdb, bandSize, true, bufferDataStats[localIdx]);
						double[] pixelStripe = ppr.getNextPPStripe();
						// Stops when stripes run out or the channel's output buffer is full.
						while (pixelStripe != null && retBufferOffsets[localIdx] < retVal.bufferList.get(localIdx).data.length) {
							for (int dataIdx = 0; dataIdx < magicZoomLevel; dataIdx ++) {
								retVal.bufferList.get(localIdx).data[retBufferOffsets[localIdx] + dataIdx] 
										= pixelStripe[dataIdx];
							}
							retBufferOffsets[localIdx] += magicZoomLevel;
							pixelStripe = ppr.getNextPPStripe();
						}
						latch.countDown();
					});
					idx ++;
				}
				// Waits at most 15 seconds for this file's channel tasks before moving on to the
				// next file, so files are reduced in order.
				latch.await(15, TimeUnit.SECONDS);
			}
			for (int statNo = 0; statNo < bufferDataStats.length; statNo ++) {
				bufferDataStats[statNo].setCalcComplete(true);
			}
		}
		else {
			retBufferOffsets = new int[nChannels];
			nBufferLists = inBufferLists.length;
			for (sdblIdx = 0; sdblIdx < nBufferLists; sdblIdx ++) {
				final SourceDataBufferList sdbl = inBufferLists[sdblIdx];
				idx = 0;
				for (SourceDataBuffer sdb : sdbl.bufferList ){
					final int localIdx = idx;
					// Appends each file's valid records after the previous file's for the same
					// channel; the output buffers are sized to the longest channel total.
					System.arraycopy(((SourceDataBuffer_double)sdb).data, 0, retVal.bufferList.get(localIdx).data, retBufferOffsets[localIdx], sdb.validDataLen);
					retBufferOffsets[localIdx] += sdb.validDataLen;
					idx ++;
				}
			}
			for (int statIdx = 0; statIdx < bufferDataStats.length; statIdx++) {
				bufferDataStats[statIdx] = new BufferDataStats(Double.MAX_VALUE, requestedChannels.get(statIdx).maxLowerLimit);
				// Stats are computed once over each channel's joined output buffer.
				bufferDataStats[statIdx].calcStats(retVal.bufferList.get(statIdx).data);
				bufferDataStats[statIdx].isPreSet = true;
				bufferDataStats[statIdx].setCalcComplete(true);

			}		
		}
		idx = 0;
		for (SourceDataBuffer sdb : retVal.bufferList) {
			sdb.zoomLevel = zoomLevel;
			sdb.pixelStripeLength = magicZoomLevel;															    								
			// Raw zoom here, whereas the streaming path reports ceil(zoom).
			sdb.dataPerPixelStripe = dataPerPixelStripe;
			sdb.validDataLen = validLengths[idx];
			sdb.startRecNumber = solution.startCorrected;
			if (sdb.startRecNumber < 0) 
				sdb.startRecNumber = 0;
			sdb.endRecNumber = solution.end;
			sdb.bufferDataStats = bufferDataStats[idx]; 
			sdb.timePerCountuS = getStreamFileIndex().header.getSamplePeriod();
			ChannelInfoRecord cd = requestedChannels.get(idx);
			sdb.setChanelDefinition(cd);
			idx ++;
		}
		return retVal;
	}




	/**
	 * Reduces a channel buffer into four-value stripes of [first, min, max, last] per band of
	 * bandSize samples. It also feeds each band into a BufferDataStats shared across calls; the
	 * reduction keeps its position in bandOffset and bandIdx.
	 */
	class PixelPerfectReduction {
		double[] data;
		int dataLength;
		int numPixelStripes;
		long start;
		int bandIdx;
		int bandOffset;
		int bandSize;
		static final int stripeLength = 4;
		BufferDataStats bufferDataStats = null;

		public PixelPerfectReduction(SourceDataBuffer_double sdb, int bandSize,
				boolean normaliseStart, BufferDataStats bufferDataStats) {
			this.data = sdb.data;
			this.dataLength = sdb.validDataLen;
			this.bufferDataStats = bufferDataStats;
			this.start =  sdb.startRecNumber;
			if (start < 0) this.start = 0;
			numPixelStripes = this.dataLength / bandSize;
			this.bandSize = bandSize;
			bandOffset = 0;

			if (normaliseStart) {
				// Shortens the first band so it ends at the next record number divisible by
				// bandSize. Example: start 1003 with bandSize 10 gives bandIdx 3 and a first band
				// of 7 samples.
				bandIdx = (int) (start % bandSize);
			}
			else {
				bandIdx = 0;
			}
		}

		public double[] getNextPPStripe() {
			double[] retVal = null;
			int dashBandSize;
			boolean needGTE_4 = true;
			BufferDataStats localMinMax = new BufferDataStats();

			// Returns null once the position passes the valid data, which ends the caller's loop.
			if (bandOffset + bandIdx >= dataLength) {
				return null;
			}
			if (bandIdx > 0) {
				// A leading partial band of at most four samples is returned raw, padded through
				// getDataLT_4.
				if (bandSize - bandIdx <= stripeLength) {
					retVal = getDataLT_4(bandSize - bandIdx);							

					bufferDataStats.calcStats(retVal,0, retVal.length);

					bandOffset = bandSize - bandIdx;
					bandIdx = 0;
					needGTE_4 = false;
				}
				else {
					needGTE_4 = true;
				}
			}
			if (needGTE_4) {

				dashBandSize = bandSize - bandIdx;
				int endOffset = bandOffset + dashBandSize;
				// The last band is clipped to the valid data; if fewer than four samples remain
				// they are returned raw.
				if (endOffset > dataLength) {
					endOffset = dataLength;
				}
				if (endOffset - bandOffset < stripeLength) {
					retVal = getDataLT_4(endOffset - bandOffset);
					bufferDataStats.calcStats(retVal,0, retVal.length);
					bandOffset += endOffset - bandOffset;
					bandIdx = 0;
				}
				else {
					retVal = new double[4];
					// Example with bandSize 10 at offset 20: [d20, min(d20..d29), max(d20..d29),
					// d29].
					retVal[0] = data[bandOffset];
					retVal[3] = data[endOffset - 1];
					if (retVal[0] == 0.0) {
						retVal[0] = 0.0;
					}
					// The shared stats accumulate over every band, while localMinMax covers this
					// band only.
					bufferDataStats.calcStats(data, bandOffset, Integer.min(endOffset - bandOffset, dashBandSize));
					localMinMax.calcStats(data, bandOffset, Integer.min(endOffset - bandOffset, dashBandSize));
					retVal[1] = localMinMax.min;
					retVal[2] = localMinMax.max;
					// Advances by the full band even when clipped, so the following call returns
					// null.
					bandOffset += dashBandSize;
					bandIdx = 0;
				}
			}
			return retVal;
		}

		/**
		 * Packs up to four raw values into a stripe. Slots still holding Double.MIN_VALUE take the
		 * previous value, so availableData 2 gives [a, a, a, b]. Out-of-range reads leave slots to
		 * be filled this way.
		 */
		private double[] getDataLT_4(int availableData){
			double[] retVal = new double[stripeLength];
			retVal[1] = Double.MIN_VALUE;
			retVal[2] = Double.MIN_VALUE;
			retVal[3] = Double.MIN_VALUE;
			retVal[0] = data[bandOffset];
			try {
				switch (availableData) {
				// With 3 samples the result is [a, a, b, c]; with 1 sample, or any count outside
				// 2..4, only slot 0 is read, giving [a, a, a, a].
				case 2: { retVal[3] = data[bandOffset + 1]; } break;
				case 3: {
					retVal[2] = data[bandOffset + 1]; 
					retVal[3] = data[bandOffset + 2];
				} break;
				case 4: {
					retVal[1] = data[bandOffset + 1];
					retVal[2] = data[bandOffset + 2];
					retVal[3] = data[bandOffset + 3];
				} break;
				}
			} catch (IndexOutOfBoundsException e) {									
			}
			for (int i = 1; i < retVal.length; i ++) {
				if (retVal[i] == Double.MIN_VALUE) {
					retVal[i] = retVal[i - 1];
				}
			}
			return retVal;
		}
	}


	/*
	 * ---------------------------------------------------------------------------------------
	 * delete All Data Set
	 * ---------------------------------------------------------------------------------------
	 */
	public void deleteAll(){
		// Files are closed before anything is deleted; with no archive path nothing is deleted.
		this.shutdown();
		if (fullArchivePath != null)
			deleteDirectory(new File(fullArchivePath));

	}

	/**
	 * Deletes the tree depth first. Files or directories that cannot be removed now are scheduled
	 * for removal at JVM exit. The return value reports only whether the top directory itself was
	 * deleted.
	 */
	private boolean deleteDirectory(File directory) {
		boolean retVal;
		File[] files;
		if(directory.exists()){
			files = directory.listFiles();
			if(files != null){
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						if (!files[i].delete())
							files[i].deleteOnExit();
					}
				}
			}
		}
		retVal = (directory.delete());
		if (!retVal)
			directory.deleteOnExit();

		return(retVal);
	}

	public void saveRangeAs(SaveDataStruct saveDataStruct) {
		try {
			lockFiles("saveRangeAs");
			try {
				// Under the lock, the index is prepared for copying, the range is resolved one
				// record per strip with length end minus start, the copy runs, and the lock is
				// released even if the copy throws.
				getStreamFileIndex().initForCopy();
				saveDataStruct.rangeList = getStreamFileIndex().getIndexListForRange(1, 
						saveDataStruct.rangeStart, saveDataStruct.rangeEnd, (saveDataStruct.rangeEnd - saveDataStruct.rangeStart));
				constrainedCopy(saveDataStruct);
				getStreamFileIndex().closeForCopy();
			} finally {
				releaseFiles();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file data is copied only if the index copy succeeded; the result is that of the file-set
	 * copy.
	 */
	private boolean constrainedCopy(SaveDataStruct saveDataStruct) {
		boolean retVal = false;
		if (getStreamFileIndex().constrainedCopy(saveDataStruct)){
			retVal = fileSet.constrainedCopy(saveDataStruct); 
		}
		return retVal;
	}

	public StreamFileIndex getStreamFileIndex() {
		return streamFileIndex;
	}

	public void setStreamFileIndex(StreamFileIndex streamFileIndex) {
		this.streamFileIndex = streamFileIndex;
	}

	/**
	 * Sparse files created by this instance, closed by shutdownSparseData.
	 */
	private List<SparseDataInFile> createdSparseDataInFiles = new ArrayList<SparseDataInFile>();
	/**
	 * Creates a new sparse channel under data001 and registers it. The set number is the count of
	 * existing header files as three digits, so two existing headers give data001_002.hdr. The
	 * header holds maxDataRecordsPerFile, a comma, then the channel record string.
	 */
	public SparseDataInFile createSparseDataFileSource(ChannelInfoRecord cir){
		String sparseDataPath;
		SparseDataInFile sdif = null;
		if (fullArchivePath != null) {
			sparseDataPath = fullArchivePath + "data001";
		} else {
			// Without an archive path the directory comes from the file index.
			sparseDataPath = streamFileIndex.directoryPath + "data001";
		}

		File f = new File(sparseDataPath);

		if (!f.exists())  { 
			f.mkdirs();
		} 
		sparseDataPath = sparseDataPath + fileSeparator;
		File[] headerFiles;
		headerFiles = SparseDataInFile.scanHeaderFiles(f);		
		String newDataSetNumber = String.format("%03d", headerFiles.length);

		String headerFileName = "data001_" + newDataSetNumber;			


		String dataPath = sparseDataPath + headerFileName + ".hdr";
		File header = new File(dataPath);
		String nominalDataFileName = sparseDataPath + "data001_" + newDataSetNumber + "_000000000";


		String out = StreamFileSet.maxDataRecordsPerFile + "," + cir.asString();

		FileWriter fileWriter;
		try {
			fileWriter = new FileWriter(header);
			fileWriter.write(out);
			fileWriter.close();
			sdif = new SparseDataInFile(sparseDataPath, headerFileName, ".hdr");
			createdSparseDataInFiles.add(sdif);
			try {
				// Registration happens under the lock. If the wait is interrupted, the header and
				// file object exist but are not registered, and the object is still returned.
				lockFiles("createSparseDataFileSource");
				fileSet.streamFileIndex.addSparseDataFile(sdif);
				// A live view registers the channel with its base source rather than itself.
				if (baseFileSource == null) {
					this.addFileInChannel(sdif);
				}
				else {
					baseFileSource.addFileInChannel(sdif);
				}

				deviceChannels.add(sdif.getChannelInfoRecord());
				releaseFiles();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return sdif;

	}

	/**
	 * Logs into the first sparse file whose channel name and group match ignoring case. Returns
	 * true even when no file matches, and false only if interrupted while waiting for the lock.
	 */
	public boolean logValue(ChannelInfoRecord cir, long recNo, double value){
		boolean retVal = false;

		try {
			lockFiles("logValue " + recNo);
			for (SparseDataInFile sdif: fileSet.streamFileIndex.getSparseDataList()){
				ChannelInfoRecord sdCir = sdif.getChannelInfoRecord();
				if (sdCir.name.equalsIgnoreCase(cir.name) && sdCir.group.equalsIgnoreCase(cir.group)){
					sdif.logValue(recNo, value);
					break;
				}
			}
			releaseFiles();
			retVal = true;

		} catch (InterruptedException e) {
			retVal = false;
		}
		return retVal;
	}

	public  void shutdownSparseData() {
		// Closes this instance's own sparse files, then every sparse file in the index. Clearing
		// the index list afterwards means later logValue calls find no channel.
		if (createdSparseDataInFiles != null) {
			for (SparseDataInFile sdif: createdSparseDataInFiles) {
				sdif.shutdown();
			}
		}
		if (streamFileIndex != null && streamFileIndex.getSparseDataList() != null) {
			for (SparseDataInFile sdif : streamFileIndex.getSparseDataList()) {
				sdif.shutdown();
			}
			streamFileIndex.getSparseDataList().clear();
		}

	}


}
