/*
 * Joins a live device connection and a recording file into one data source. In file mode a
 * constructor opens an existing archive and does nothing more. In live mode the constructor starts
 * a writer thread, and initiateStream starts a state-machine thread once the device accepts the
 * start command. That thread waits for the stream header, creates the recording file, then reads
 * data packets and puts them on dataToFileQ, and the writer thread appends them to rwFileSource.
 * Views over the file are tracked so that delete-on-close and shutdown reach them, and the cmd
 * methods pass through to liveSource only in live mode.
 */
package dataSource;

import Channels.ChannelInfoRecord;
import Channels.ChannelSourceType;

import FileIO.DataInFileBase;

import IO.QISServerConnectionBlock;

import RenlaTra.CmdStruct;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.AnimationTimer;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import sparseData.SparseDataInFile;

import src.com.quarch.utils.DebugUtil;

/**
 * In live mode, shutdown must run to stop both worker threads, because the writer thread ends only
 * when it takes its stop signal from the queue.
 */
public class StreamSource extends Source
{
    /**
     * Set only by the live constructor and left null for archive instances, which is why each cmd
     * method checks isLiveMode before using it.
     */
    public LiveSource liveSource = null;
    /**
     * File constructors open this at once; in live mode startDataSource assigns a new one each
     * time a header arrives. The writer thread reads it, and shutdown sets it to null.
     */
    public FileSource rwFileSource = null;
    public cmdPatternIf activeSource = null;

    /**
     * Written by the writer thread as the data length of the first buffer in the list it last
     * wrote.
     */
    public AtomicInteger lastWriteRecordSize = new AtomicInteger(0);
    /**
     * Sum of the sizes returned by writeDataList, or the archive size in file mode; atomic because
     * the writer thread writes it while the FX timer reads it.
     */
    private AtomicLong streamSize = new AtomicLong(0);
    /**
     * Stays -1 until initFXSync starts copying streamSize into it on the FX thread.
     */
    public LongProperty streamSizeFXSynced = new SimpleLongProperty(-1);
    
    private volatile boolean isValid = false;
    
    /**
     * Producer is the state-machine thread and consumer is the writer thread; a list with an empty
     * bufferList tells the writer to stop. Null in file mode.
     */
    public LinkedBlockingQueue<SourceDataBufferList> dataToFileQ = null;
    private List<StreamSourceView> viewList = new LinkedList<>();


    private Thread fileDataWriteTask = null;
    /**
     * Shared by all instances and used only to give each thread a distinct name suffix.
     */
    private static int threadNumber = 0;

    private StringProperty streamStateStr = new SimpleStringProperty();
    private ObjectProperty<StreamStates> streamState = new SimpleObjectProperty<StreamStates>(StreamStates.STOPPED);
    private Thread streamStateMachineTask = null;
    /**
     * Polled by the state-machine loop and set by that loop or by terminateStream; the task sets
     * it back to false on exit so a later initiateStream can run a new loop.
     */
    private volatile boolean terminate_StreamStateMachineTask = false;
    
    /**
     * Holds the reference passed to initiateStream.
     */
    private DeviceChannels debugDeviceChannels;

    
    //used for record mode & stream record tasks
    private String recordingName;
    private String recordingPath;
    
    //this will make a live stream record task, It can than run a live preview or actual recording task
    //at any time based upon setup.
    public StreamSource(QISServerConnectionBlock serverConnection, String device, StreamRecordModes streamMode)
    {
        // The header copied below is replaced later by saveHeaderFromCmd once the device sends
        // one.
        liveSource = new LiveSource(serverConnection, device);
        isLiveMode = true;
        isLiveConnection = true;
        this.setStreamRecordMode(streamMode);

        dataToFileQ = new LinkedBlockingQueue<>();
        // The writer thread starts here, before any stream exists; until a file source is created
        // it discards each list it takes.
        createFileDataWriteTask();
        streamHeader = liveSource.streamHeader;
    }
    
    //this will make a file only stream record task
    public StreamSource(String archiveName) throws IOException
    {
        // Besides opening the archive, this sets streamHeader and adds sparse-data channels to
        // deviceChannels.
        rwFileSource = createFileSource(archiveName);

        isLiveMode = false;
        isLiveConnection = false;
        this.setStreamRecordMode(StreamRecordModes.NONE);
        streamHeader = rwFileSource.streamHeader;
        // Starting at the archive's size lets views see the whole recording at once.
        streamSize.set(rwFileSource.getSourceSize());
        setValid(true);
    }
    
    //this will make a file only stream record task
    public StreamSource(String device, File archive) throws IOException
    {
        // Same as the archive-name constructor, using the file's path.
        rwFileSource = createFileSource(archive.getPath());
        
        isLiveMode = false;
        isLiveConnection = false;
        this.setStreamRecordMode(StreamRecordModes.NONE);
        streamHeader = rwFileSource.streamHeader;
        streamSize.set(rwFileSource.getSourceSize());
        setValid(true);
    }
    
    /**
     * Nothing keeps a reference to the timer, so once started it runs on every frame from then on.
     */
    public void initFXSync() {
        //set up fx timer to sync data like graph panel
        AnimationTimer fxSyncTimer = new AnimationTimer() {
            @Override 
            public void handle(long now)
            {
                // Copied on each frame so that FX-bound listeners read a value set on the FX
                // thread.
                streamSizeFXSynced.set(streamSize.get());
            }
        };
        fxSyncTimer.start();
    }
    
    
    

    
    //IF_BEGIN

    public long 
    getFirstRecordNumber()
    {
        // In live mode the file source exists only after a header has been received.
        return rwFileSource.getFirstRecordNumber();
    }

    public long 
    getLastRecordNumber()
    {
        return rwFileSource.getLastRecordNumber();
    }

    public StreamSourceView 
    createView(int zoomLevel)
    {
        StreamSourceView streamSourceView = null;
        boolean deleteOnClose = false; 

        try
        {
            // Views of a live preview are marked to delete their data when closed, while
            // recordings keep their data.
            if (isLiveConnection && (getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM))
            {
                deleteOnClose = true;
            }
            streamSourceView = new StreamSourceView(rwFileSource, zoomLevel, deleteOnClose);
            viewList.add(streamSourceView);
        } catch (Exception e)
        {
            // On any failure the view is not tracked and the caller receives null.
            return null;
        }
 
       return streamSourceView;
    }

    public StreamSourceView 
    createView()
    {
        boolean deleteOnClose = false; 
        
        if (isLiveConnection && (getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM))
        {
            deleteOnClose = true;
        }
            

        // Built without a file source, but it gets the same delete-on-close rule as
        // createView(int).
        StreamSourceView streamSourceView = new StreamSourceView(deleteOnClose);
        viewList.add(streamSourceView);
        return streamSourceView;
    }
    
    public void
    shutdownView(StreamSourceView streamSourceView)
    {
        streamSourceView.shutdown();
        // Removed after its shutdown so that a later shutdown of this source does not shut it down
        // a second time.
        viewList.remove(streamSourceView);
    }
    
    public void 
    setDeleteOnClose(boolean deleteOnClose)
    {
        // Only views that already exist are changed; views created later compute their own flag
        // from the record mode.
        for (StreamSourceView ssv : viewList)
        {
            ssv.setDeleteOnClose(deleteOnClose);
        }
        
    }

    private void 
    createFileDataWriteTask()
    {
        fileDataWriteTask = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                SourceDataBufferList dataBufferList;
                boolean terminateThread = false;
                
                while (!terminateThread)
                {
                    try
                    {
                        // Blocks until the state machine or terminate_FileDataInTask queues a
                        // list.
                        dataBufferList = dataToFileQ.take();
                        
                        // The empty list queued by terminate_FileDataInTask is the only way out of
                        // this loop.
                        if (dataBufferList.bufferList.size() == 0)
                        {
                            terminateThread = true;
                        }
                        else if (rwFileSource != null)
                        {
                            // Lists taken while rwFileSource is null are dropped. The get and set
                            // here are separate steps, and only this thread and clearStreamData
                            // write the value.
                            streamSize.set(streamSize.get() + rwFileSource.writeDataList(dataBufferList));
                            // Assumes the first buffer holds doubles, as the state machine builds
                            // it.
                            lastWriteRecordSize.set(((SourceDataBuffer_double)dataBufferList.get(0)).data.length);
                            
                        }
                    } catch (InterruptedException e)
                    {
                        // An interrupt is logged and the loop keeps waiting, so only the stop
                        // signal ends the thread.
                        e.printStackTrace();
                    }
                }
            }
            
        },"FDataWrite-"+Integer.toString(threadNumber++)); 
        
        fileDataWriteTask.start();
    }
    
    private void 
    terminate_FileDataInTask()
    {
        if (dataToFileQ != null)
        {
            // The writer thread stops when it takes a list whose bufferList is empty; this
            // zero-element list is meant as that signal.
            SourceDataBufferList closeIt = new SourceDataBufferList(0, 0, 0, null);
            dataToFileQ.add(closeIt);
            try
            {
                // The queue is FIFO, so every list queued before the signal is written before this
                // join returns.
                fileDataWriteTask.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private FileSource
    createFileSource(boolean isArchive, StreamHeader_V2 streamHeader, String pathName, String recordingName, String device, ArrayList<ChannelInfoRecord> deviceChannels)  throws IOException
    {
        FileSource retVal;
         
        retVal = new FileSource(isArchive, streamHeader, pathName, recordingName, device);
        
        // This instance's deviceChannels becomes the new file source's own list, so channels added
        // later land in that file's list.
        this.deviceChannels = retVal.deviceChannels;
        return retVal;
    }
    
    
    private FileSource
    createFileSource(String fullArchivePath) throws IOException
    {
        FileSource retVal;
        
        retVal = new FileSource(fullArchivePath);
        // Shared, as in the live path, so user channels created later reach this list.
        retVal.deviceChannels = this.deviceChannels;
        // streamHeader must be set from the archive before the inherited initFromHeader call that
        // follows.
        streamHeader = retVal.streamHeader;
        initFromHeader();
        // Runs after initFromHeader, so sparse channels are added to the list after the header's
        // channels.
        initFromSparseData(retVal);

        
        return retVal;
    }
    
    private void
    initFromSparseData(FileSource fileSources)
    {
        // Each sparse in-file adds one channel record to the list; other file types add none.
        for (DataInFileBase fb : fileSources.fileSet.inFiles)
        {
            if (fb instanceof SparseDataInFile)
            {
                SparseDataInFile sdif = (SparseDataInFile)fb;
                deviceChannels.add(sdif.getSparseDataSet().getChannelInfoRecord());
            }
        }
    }
    
    
    //STREAM STATE MACHINE
    public StringProperty
    getStreamStateStrProperty()
    {
        return streamStateStr;
    }
    
    public ObjectProperty<StreamStates>
    getStreamStateProperty()
    {
        return streamState;
    }
    

    private void
    initStreamStateMachine()
    {
        // The first step from STOPPED moves to WAITHEADER, so every new task starts by waiting for
        // a header.
        streamState.set(StreamStates.STOPPED);
    }

    /**
     * Each call makes one step. The usual path is STOPPED to WAITHEADER, then HEADERREAD once the
     * header is saved and the file is created, then RUNNING. When RUNNING gets no usable packet,
     * the device is queried and its status can stop the task.
     */
    private void
    streamStateMachine()
    {
        CmdStruct cmd = null;
        boolean queryStream = false;

        switch (streamState.get())
        {
            case RUNNING:
                cmd = cmdReadStreamData();
                if (cmd.bArray != null)
                {
                    byte [] buf =  cmd.bArray;
                    ByteBuffer bBuf = cmd.bBuffer;
                    int headerLength, elementsPerStripe, numStripes, startRecordNum;
                    
                    // The packet starts with four ints, then numStripes groups of
                    // elementsPerStripe ints. With 3 elements and 2 stripes the ints a0 b0 c0 a1
                    // b1 c1 fill buffer 0 with [a0,a1], buffer 1 with [b0,b1] and buffer 2 with
                    // [c0,c1].
                    headerLength = bBuf.getInt();
                    elementsPerStripe = bBuf.getInt();
                    numStripes = bBuf.getInt();
                    startRecordNum = bBuf.getInt();
                    
                    // A packet with a header length other than 4 or with a zero or negative count
                    // is treated like an empty read, so the device is queried instead.
                    if (numStripes > 0 && elementsPerStripe > 0 && headerLength == 4)
                    {
                        SourceDataBufferList sourceDataBufferList = new SourceDataBufferList(elementsPerStripe, startRecordNum, numStripes, null); 
    
                        queryStream = false; //we got data no query 
                        for (int j = 0; j < numStripes;j++)
                        {
                            for (int i = 0; i < elementsPerStripe; i++)
                            {
                                double value = 0;
                                try
                                {
                                    // Device ints are widened to doubles, and buffer i gets index
                                    // j of each stripe.
                                    value = (double) bBuf.getInt();
                                    ((SourceDataBuffer_double)sourceDataBufferList.get(i)).data[j] = value;
                                }
                                catch (BufferUnderflowException e)
                                {
                                    // A short packet leaves that slot unassigned; every later read
                                    // in the same packet underflows as well, so each one logs.
                                    DebugUtil.debugMsgln("buffer error");
                                }
                            }
                        }
                        // The queue is unbounded, so this never blocks the state machine; the
                        // write to file happens on the writer thread.
                        dataToFileQ.add(sourceDataBufferList);
                    }
                    else 
                    {
                        queryStream = true;
                    }
                }
                else
                {
                    queryStream = true;   
                }
                break;
            case HEADERREAD:
                // HEADERREAD lasts for one step: it marks the source valid and moves to RUNNING.
                setValid(true);
                
                streamState.set(StreamStates.RUNNING);
                break;
            case WAITHEADER:
                cmd = cmdReadStreamHeader();
                // Two or more response lines are needed, and the first must not report the header
                // as unavailable; otherwise the state stays WAITHEADER and the read is retried on
                // the next step.
                if (cmd.response.size() >= 2 && !cmd.response.get(0).contains("Header Not Available"))
                {
                    if (saveHeaderFromCmd(cmd.response))
                    {
                        // Set before the file is created and overwritten below if creation fails.
                        streamStateStr.set("Running");

                        try
                        {
                            // The file source is created here, before HEADERREAD and RUNNING, so
                            // the writer thread has a file before packets are queued. If this
                            // throws, the stream is terminated and the task ends.
                            startDataSource(getRecordingPath(), getRecordingName(), streamHeader.getDetailsList());
                        } catch (IOException e)
                        {
                            // The break leaves the switch with queryStream false, and the loop
                            // ends because the flag is set.
                            e.printStackTrace();
                            streamStateStr.set("Stopped: Recording File Fail");
                            streamState.set(StreamStates.STOPPED);
                            terminate_StreamStateMachineTask = true;
                            cmdTerminateStream();
                            break;
                        }
                        
                        // Reached only when the header was saved and the file created; a header
                        // that fails to save leaves the state at WAITHEADER.
                        streamState.set(StreamStates.HEADERREAD);
                    }
                }
                break;
            case STOPPED:
                queryStream = false;
                streamStateStr.set("Await Header");
                streamState.set(StreamStates.WAITHEADER);
                break;
            default:
               break;
        }

        if (queryStream)
        {
            // Run only after a RUNNING step that gave no usable packet.
            cmd = cmdQueryStream();
            if (cmd.response.size() >= 2)
            {
                
                String str = cmd.response.get(0);
                // Checked without regard to case, and the device's own "stopped:" text is shown as
                // the state string.
                if (str.toLowerCase().contains("stopped:"))
                {
                    streamStateStr.set(str);
                    streamState.set(StreamStates.STOPPED);
                    terminate_StreamStateMachineTask = true;
                }
                else if (str.toLowerCase().endsWith("no longer valid"))
                {
                    // A response ending "no longer valid" is replaced with a fixed message.
                    str = "Stopped: Device Connection Fail";
                    
                    streamStateStr.set(str);
                    streamState.set(StreamStates.STOPPED);
                    terminate_StreamStateMachineTask = true;
                }
            }
        }
    }

    private void
    createStreamStateMachineTask()
    {
        streamStateMachineTask = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                initStreamStateMachine();
                while (terminate_StreamStateMachineTask == false)
                {
                    streamStateMachine();
                    
                    //if device info is not known just go as fast as cnx will support
                    if (streamHeader != null && streamHeader.getSamplePeriod_ms() >= 1) 
                    { 
                        // The 20 ms pause applies only once a header with a sample period of at
                        // least 1 ms is known; before that the loop polls with no pause.
                        try
                        {
                            Thread.sleep(20);
                        } catch (InterruptedException e)
                        {
                            // An interrupt during the pause ends the loop on its next check.
                            terminate_StreamStateMachineTask = true;
                        }
                    }
                }
                // The exit steps run in this order: STOPPED, clear the flag for a later task,
                // flush the file for export, then mark invalid.
                streamState.set(StreamStates.STOPPED);
                
                terminate_StreamStateMachineTask = false;
                if (rwFileSource != null)
                {
                    rwFileSource.flush(); // get ready for any export to happen
                }
                setValid(false);
            }
        }, "SSMTask-"+Integer.toString(threadNumber++));

        streamStateMachineTask.start();
    }

    public boolean 
    initiateStream(String recordingPath, String recordingName, DeviceChannels deviceChannelsRef, StreamRecordModes streamMode)
    {
        // Path, name and mode are stored here and read by the WAITHEADER step when it creates the
        // file.
        boolean retVal = false;
        setRecordingPath(recordingPath);
        setRecordingName(recordingName);
        setStreamRecordMode(streamMode);  
        debugDeviceChannels = deviceChannelsRef;
        
        if (cmdStartStream()) //starts data acquisition
        {
            // The thread starts only if the device accepted the start command; otherwise false is
            // returned and no thread runs.
            createStreamStateMachineTask();
            retVal = true;
        }
        return retVal;
    }
    
    private String getRecordingName()
    {
        return recordingName;
    }

    private void setRecordingName(String recordingName)
    {
        this.recordingName = recordingName;
    }

    private String getRecordingPath()
    {
        return recordingPath;
    }

    private void setRecordingPath(String recordingPath)
    {
        this.recordingPath = recordingPath;
    }

    public void
    terminateStream()
    {
        // If the terminate command fails, a stop command is sent and the method returns with the
        // thread still running; that thread ends only when a query reports the device stopped.
        if (cmdTerminateStream() == false) //we don't support terminate typically its stop
        {
            cmdStopStream();
            return;
        }
        else if (streamStateMachineTask != null)
        {
            //terminate streamstateMachine task that is reading from live connection
            terminate_StreamStateMachineTask = true; // kill streamstate machine task
            // Join waits for the loop's current step, including any pause, before the thread's
            // exit steps finish.
            try
            {
                streamStateMachineTask.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // Reached only on the terminate path, because the stop path returns earlier.
        streamStateMachineTask = null;
    }

    public String 
    buildFilePath(String fileName)
    {
        // Joined with no separator inserted, so fileName must bring any separator itself.
        return getLiveFileBasePath() + fileName;
    }
    
    public String
    getLiveFileBasePath()
    {
        return rwFileSource.fullArchivePath;
    }
    
    public String
    getArchiveFileBasePath()
    {
        return rwFileSource.getStreamFileIndex().directoryPath;
    }
    
    public int
    getSamplePeriodUS()
    {
        // logValue divides microsecond times by this value to get a record number.
        return rwFileSource.fileSet.streamFileIndex.header.getSamplePeriod();
    }
    

    
    
    //IF_END
    
    //CmdSrc
    public void setLiveMode()
    {
    }
    
    public void setArchiveMode()
    {
        
    }
    
    /**
     * Order matters: the stream is ended first so no more lists are queued, then the live source
     * is shut down, and the writer thread is drained and joined before the file source is shut
     * down.
     */
    public void
    shutdown()
    {
        if (isLiveMode)
        {
            // Any state but STOPPED means the state-machine thread may still be running.
            if (streamState.get() != StreamStates.STOPPED)
            {
                terminateStream();
            }
            liveSource.shutdown();
            
            terminate_FileDataInTask();
            
        }
        
        // Set to null so later calls see no file source.
        if (rwFileSource != null)
        {
            rwFileSource.shutdown();
            rwFileSource = null;
        }
        
        // Views are shut down but left in the list.
        if (viewList != null)
        {
            for (StreamSourceView ssv:viewList)
            {
                ssv.shutdown();
            }
        }
    }
    
    public boolean cmdStartStream()
    {
        boolean retVal = false;
        
        if  (isLiveMode)
        {
            // File instances always return false.
            retVal = liveSource.cmdStartStream();
        }
        return retVal;
    }
    
    public boolean cmdStopStream()
    {
        boolean retVal = false;
        
        if  (isLiveMode)
        {
            retVal = liveSource.cmdStopStream();
        }
        return retVal;

    }
    
    public boolean cmdTerminateStream()
    {
        boolean retVal = false;
        
        if  (isLiveMode)
        {
            retVal = liveSource.cmdTerminateStream();
        }
        return retVal;

    }
    
    public CmdStruct cmdQueryStream()
    {
        // File instances get a default CmdStruct rather than null.
        CmdStruct cmd = new CmdStruct();

        if  (isLiveMode)
        {
            cmd = liveSource.cmdQueryStream();
        }
        return cmd;
    }
    
    public CmdStruct cmdReadStreamHeader()
    {
        CmdStruct cmd = new CmdStruct();
        
        if  (isLiveMode)
        {
            cmd = liveSource.cmdReadStreamHeader();
        }
        return cmd;
    }
    
    public CmdStruct cmdReadStreamData()
    {
        CmdStruct cmd = new CmdStruct();

        if  (isLiveMode)
        {
            cmd = liveSource.cmdReadStreamData();
        }
        return cmd;
    }
    
    /**
     * Returns null in file mode, as every String cmd method below does.
     */
    public String cmdGetAveraging()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetAveraging();
        }
        return null;
    }
    
    public String cmdSetAveraging(String avg)
    {
        String retVal = null;
        if  (isLiveMode)
        {
            boolean wasRunning = false;
            // A stream that is not STOPPED is ended before the new averaging is sent, and it is
            // not restarted here.
            if (streamState.get() != StreamStates.STOPPED)
            {
                wasRunning = true;
                terminateStream();
            }
            retVal = liveSource.cmdSetAveraging(avg);
        }
        return retVal;
    }
    
    public String cmdGetRecTriggerMode()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetRecTriggerMode();
        }
        return null;
    }
    
    public String cmdSetRecTriggerMode(String mode)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetRecTriggerMode(mode);
        }
        return null;
    }
    
    public String cmdGetPatTriggerExt()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetPatTriggerExt();
        }
        return null;
    }
    
    public String cmdSetPatTriggerExt(boolean On)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetPatTriggerExt(On);
        }
        return null;
    }
    
    public String cmdGetPatTriggerExtType()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetPatTriggerExtType();
        }
        return null;
    }
    
    public String cmdSetPatTriggerExtType(boolean edge)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetPatTriggerExtType(edge);
        }
        return null;
    }
    
    public String cmdGetPatRepeatCount()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetPatRepeatCount();
        }
        return null;
    }

    public String cmdSetPatRepeatCount(int count)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetPatRepeatCount(count);
        }
        return null;
    }
    
    public String cmdGetChannelRecordEnable(String channel)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetChannelRecordEnable(channel);
        }
        return null;
    }
    
    public String cmdSetChannelRecordEnable(String channel, String option)
    {
        String retVal = null;
        if  (isLiveMode)
        {
            boolean wasRunning = false;
            // As with averaging, a running stream is ended before the setting changes and is not
            // restarted here.
            if (streamState.get() != StreamStates.STOPPED)
            {
                wasRunning = true;
                terminateStream();
            }
            retVal = liveSource.cmdSetChannelRecordEnable(channel, option);
        }
        return retVal;
    }
    
    public String cmdPatternAdd(String name, String pattern)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdPatternAdd(name, pattern);
        }
        return null;
    }
    
    public String cmdPatternDelete(String name, String index)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdPatternDelete(name, index);
        }
        return null;
    }
    
    public String cmdPatternClear(String name)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdPatternClear(name);
        }
        return null;
    }
    
    public String [] cmdPatternDump(String name)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdPatternDump(name);
        }
        return null;
    }
    
    public String cmdRunPattern(String option)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdRunPattern(option);
        }
        return null;
    }

    public String cmdGetRunPattern()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetRunPattern();
        }
        return null;
    }

    public String cmdSetConfRunTrigMode(String mode)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetConfRunTrigMode(mode);
        }
        return null;
    }

    public String cmdGetConfRunTrigMode()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetConfRunTrigMode();
        }
        return null;
    }

    public String cmdSetConfOutMode(String mode)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetConfOutMode(mode);
        }
        return null;
    }

    public String cmdGetConfOutMode()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetConfOutMode();
        }
        return null;
    }

    public String cmdSetRunPower(String state)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetRunPower(state);
        }
        return null;
    }

    public String cmdGetRunPower()
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetRunPower();
        }
        return null;
    }

    public String cmdSetConfOutLimit(String channel, String limit)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetConfOutLimit(channel, limit);
        }
        return null;
    }

    public String cmdGetConfOutLimit(String channel)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetConfOutLimit(channel);
        }
        return null;
    }

    public String cmdSetSignalVoltage(String channel, String voltage)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdSetSignalVoltage(channel, voltage);
        }
        return null;
    }

    public String cmdGetSignalVoltage(String channel)
    {
        if  (isLiveMode)
        {
            return liveSource.cmdGetSignalVoltage(channel);
        }
        return null;
    }


    public boolean saveHeaderFromCmd(List<String> header)
    {
        boolean retVal = false;
        if  (isLiveMode)
        { 
            // The header is copied to this source only when the live source saved it.
            retVal = liveSource.saveHeaderFromCmd(header);
            
            if (retVal)
                 this.streamHeader = liveSource.streamHeader;
            
            return retVal;
        }
        return false;
    }

    public boolean startDataSource(String recordingPath, String recordingName, ArrayList<ChannelInfoRecord> deviceChannels) throws IOException
    {
        if  (isLiveMode)
        {
            if (rwFileSource != null)
            {
                // The previous file source's sparse data is shut down before it is replaced by a
                // new one.
                rwFileSource.shutdownSparseData();
            }
            // The header's detail list is passed as the device channels, and the device name comes
            // from the live connection.
            rwFileSource = createFileSource(false, streamHeader, recordingPath, recordingName, liveSource.getDeviceUser(), streamHeader.getDetailsList());
            
            // The file source is assigned before the live source starts, so the writer thread has
            // a target for the first packets.
            return liveSource.startDataSource(streamHeader.getDetailsList());
        }
        return false;
    }
    
    public boolean stopDataSource()
    {
        return false;
    }

    public void clearStreamData()
    {
        // streamSizeFXSynced follows on the next frame only if the FX timer is running.
        lastWriteRecordSize.set(0);
        streamSize.set(0L);
    }

    public boolean isValid()
    {
        return isValid;
    }

    public void setValid(boolean isValid)
    {
        this.isValid = isValid;
    }
    
    public boolean
    createSparseChannel(String channelNameStr, String channelGroupStr, String baseUnitsStr, String usePrefixStr)
    {
        boolean usePrefix;
        
        // "yes" or "no" in any case is accepted; any other text returns false and creates no
        // channel.
        if (usePrefixStr.toLowerCase().equals("yes"))
        {
            usePrefix = true;
        }
        else if (usePrefixStr.toLowerCase().equals("no"))
            usePrefix = false;
        else
            return false;
            
        ChannelInfoRecord cir = new ChannelInfoRecord(channelNameStr, "", baseUnitsStr, "", channelGroupStr, true, ChannelSourceType.SPARSEDATA, usePrefix);
        // Every sparse channel made here gets a maxLowerLimit of 1.0.
        cir.maxLowerLimit = 1.0;
        // When a prefix is used, the given base units are forced onto the record.
        if (usePrefix)
            cir.forceBaseUnits(baseUnitsStr);
        
        // Needs a file source, so in live mode it can be called only after the header has arrived.
        rwFileSource.createSparseDataFileSource(cir);
        return true;
    }
    
    public boolean
    logValue(ChannelInfoRecord cir, long timeUS, double value)
    {
        
        // Integer division turns microseconds into a record number: with a period of 250, a time
        // of 1000 and a time of 1100 both give record 4.
        return rwFileSource.logValue(cir, timeUS/getSamplePeriodUS(), value);
    }
    
}
