package dataSource;

import Channels.ChannelInfoRecord;

import pelnoVo.NavigationCommandsList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class that provides a view into a source streamFileIndex, and is the source of all GUI requests for data for 
 * that view of the streamFileIndex.
 */
public class StreamSourceView {
	// local data
	private boolean isDummy = false;
	/** The file source this view reads its data from. */
	public FileSource roFileSource = null;
	private FileSource baseFileSource;
	public BufferStatus status = new BufferStatus();
	private SourceDataBufferList dataBufferList = null;	// temp storage location for dataBufferList response

	public long getFirstRecordNumber() {return roFileSource.getFirstRecordNumber();}
	public long getLastRecordNumber() {return roFileSource.getLastRecordNumber();}
	public long[] getLastRecNoStamp() {return roFileSource.getLastRecNoStamp();}
	public int getSamplePeriodUS() {return (roFileSource.getStreamFileIndex().header.getSamplePeriod());}
	/** 
	 * Constructor
	 * Creates the view's file source from the given base file source and starts the read request task.
	 * @param baseFileSource the original file source
	 * @param zoomLevel not used.
	 * @param deleteOnClose true - delete the view's files on shutdown
	 */
	public StreamSourceView(FileSource baseFileSource, int zoomLevel, boolean deleteOnClose) {
		// The view is reported locked until the file source exists and the read request task has
		// started.
		status.setLocked();
		setDeleteOnClose(deleteOnClose);
		// force the baseFileSource to point to a source with a streamFileIndex. The caller could give us either one
		// with a streamFileIndex, or an abstract directory path. 
		if (baseFileSource.fileSet.streamFileIndex != null) {
			this.baseFileSource = baseFileSource;		// if its already an actual streamFileIndex, we are all done.
		} else {
			try {
				// The reopened source replaces the parameter only, and that parameter is what
				// createFileSource copies below.
				baseFileSource = new FileSource(baseFileSource.fullArchivePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		roFileSource = createFileSource(baseFileSource);
	
		createReadRequestTask();
		status.setFree();
	}
	/**
	 * Create a file source for this view to use for data processing. 
	 * All the processing requesting is done using the returned roFileSource.
	 * @param baseFileSource the original file source
	 * @return a copy of the base file source, pointing at the streamFileIndex directory path
	 */
	private FileSource createFileSource(FileSource baseFileSource) {
		FileSource retVal = null;
		retVal=new FileSource(baseFileSource);
		// Requests made through the copy go to the streamFileIndex directory, not to the path the
		// caller gave.
		retVal.fullArchivePath= baseFileSource.fileSet.streamFileIndex.directoryPath;
		return(retVal);
	}
	/**
	 * Create a placeholder view that can be used in place of an actual view during initialization.
	 * Data requests on a dummy view are answered with a DummyData response.
	 */
	public StreamSourceView(boolean deleteOnClose) {
	            // A dummy view has no file source and no read request task, so shutdown does
	            // nothing for it.
	            isDummy = true;
	}
	public boolean getIsDummy() { return isDummy;}
	/**
	 * Request data is used for get data to fill the initial canvas request, buffer request, and
	 * add and remove channels. 
	 * @param replyQ The blocking queue where the GUI gets the data requested
	 * @param len requested buffer length
	 * @param zoomLevel view zoom level
	 * @param deviceChannelsRef  list of deviceChannels to get data for
	 * @param startRecordNo requested starting record number
	 * @param endRecordNo last record to be requested
	 * @param dcl navigation commands passed along with the request
	 * @return true unless there are no deviceChannelsRef to request
	 */
	public boolean requestData(LinkedBlockingQueue<SourceDataBufferList>replyQ, int len, double zoomLevel, DeviceChannels deviceChannelsRef, long startRecordNo, long endRecordNo, NavigationCommandsList dcl) {
		boolean retVal = false;
		// An empty channel list queues nothing, and no reply is ever put on replyQ for it.
		if (deviceChannelsRef.size() != 0) {
			// The request gets its own copy, so later changes to the caller's channel list do not
			// alter a queued request.
			ArrayList<ChannelInfoRecord> deviceChannels = new ArrayList<ChannelInfoRecord>(deviceChannelsRef);
				readData(deviceChannels, startRecordNo, endRecordNo, len, zoomLevel, replyQ, dcl);
			retVal = true;
		}
		return(retVal);
	}
	int callCount = 0;
	/** Request data for an area. The request is queued for the read request task.
	 * @param channelDetails channel records for the requested channels
	 * @param startRecNo requested starting record number
	 * @param endRecNo last record to be requested
	 * @param len expected buffer length
	 * @param zoomLevel zoom level for this view
	 * @param replyQ queue to receive replies
	 * @param dcl navigation commands passed along with the request
	 */
	public void readData(ArrayList<ChannelInfoRecord> channelDetails, long startRecNo, long endRecNo, int len, double zoomLevel, LinkedBlockingQueue<SourceDataBufferList>replyQ, NavigationCommandsList dcl) {
	// queue the read request; the read request task passes it on to the file source
		if (!isDummy) {
			ReadRequestBlock rrb = new ReadRequestBlock();
			rrb.requestedChannels = channelDetails;
			rrb.reqStart = startRecNo;
			rrb.reqEnd = endRecNo;
			rrb.reqLen = len;
			rrb.zoomLevel = zoomLevel;
			rrb.returnQ = replyQ;
			rrb.dcl = dcl;
			try {
				readRequestQ.put(rrb);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	else {
			// A dummy view replies at once on the caller's thread, with -1 for every range value.
			SourceDataBufferList dummyResponse = new SourceDataBufferList(-1, -1, -1, null);
			dummyResponse.errorCode = SourceDataBufferListErrorCode.DummyData;
			replyQ.add(dummyResponse);
		}
	}
	private Thread readRequestTask = null;
	private static int threadNumber = 0;
	/**
	 * One task drains this queue, so requests reach the file source one at a time, in the order
	 * they were queued.
	 */
	LinkedBlockingQueue<ReadRequestBlock>readRequestQ = new LinkedBlockingQueue<ReadRequestBlock>();
	private void createReadRequestTask() {
		// The counter is shared by all views, so each read and save thread gets a distinct name
		// suffix.
		String name = "SSVReadReq-" + threadNumber++;
		readRequestTask = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean terminateThread = false;
				while (!terminateThread) {
					try {
						ReadRequestBlock rrb = readRequestQ.take();
						// a request without a return queue ends the task
						if (rrb.returnQ == null) {
							terminateThread = true;
						} else {
							// With no file source, the request is dropped and its replyQ never
							// gets an answer.
							if (roFileSource != null) {
								rrb.requester=name;
								roFileSource.readData(rrb);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		, name);
		readRequestTask.start();
	}
	private void shutdownReadRequestTask() {
		// Requests already in the queue are handled before this one, so join returns only after
		// they have all been passed on.
		ReadRequestBlock rrb = new ReadRequestBlock();
		rrb.reqStart = -1;
		rrb.reqEnd = -1;
		rrb.reqLen = -1;
		rrb.returnQ = null;
		try {
			readRequestQ.put(rrb);
			readRequestTask.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    public void shutdown() {
    	if (readRequestTask != null) { 
    		shutdownReadRequestTask();
    	}
    	// Files are deleted only after the read task has stopped, so no queued read runs against
    	// removed files.
    	if (roFileSource != null && isDeleteOnClose()) roFileSource.deleteAll();
 	}
    
    /**
     * The save runs on its own thread; the caller learns it has finished through
     * saveDataStruct.setComplete. A new call replaces the stored thread reference, but an earlier
     * save keeps running.
     */
    public void saveRangeAs(SaveDataStruct saveDataStruct) {
    	saveAsThread = null;
    	saveAsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				roFileSource.saveRangeAs(saveDataStruct);
				saveDataStruct.setComplete();
			}
		}
		, "SSVSave-" + threadNumber++);
    	saveAsThread.start();
    }

    private Thread saveAsThread = null;
	private boolean deleteOnClose = false;

	public boolean isDeleteOnClose() {
		return deleteOnClose;
	}

	public void setDeleteOnClose(boolean deleteOnClose) {
		this.deleteOnClose = deleteOnClose;
	}

	public SourceDataBufferList getDataBufferList() {
		return dataBufferList;
	}

	public void setDataBufferList(SourceDataBufferList dataBufferList) {
		this.dataBufferList = dataBufferList;
	}
   
}
