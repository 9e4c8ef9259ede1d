/*
 * Carries the settings and progress of saving a range of recorded data to a chosen directory. The
 * range, directory and recording name are fixed at construction, while the path fields and the
 * range list are filled in later. Progress counters are atomic integers and completion is a JavaFX
 * property, so other threads can read them and listeners can observe completion while the save
 * runs.
 */
package dataSource;

import FileIO.IndexListRangeRecord;

import annotations.Annotations;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SaveDataStruct {
	public final long rangeStart;
	public final long rangeEnd;
	public final File selectedDirectory;
	public final String recordingName;
	public IndexListRangeRecord rangeList;
	public String srcBaseDir;
	public String srcDataPath;
	public String dstBaseDir;
	public String dstDataPath;
	public int fileSetIndex;
	public BooleanProperty complete = new SimpleBooleanProperty(false);
	public StringProperty  currentDestFileName = new SimpleStringProperty();
	public final AtomicInteger fileCopyPercent = new AtomicInteger(0);
	public final AtomicInteger numberOfFiles = new AtomicInteger(0);
	public final AtomicInteger fileCount = new AtomicInteger(0);
	public Annotations annotations;
					
	public SaveDataStruct(long rangeStart,long rangeEnd, File selectedDirectory, String recordingName, Annotations annotations)
	{
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.selectedDirectory = selectedDirectory;
		this.recordingName = recordingName;		
		this.annotations = annotations;
	}	
	
	/**
	 * Setting the property to true notifies any listeners attached to complete.
	 */
	public void setComplete()
	{
		complete.set(true);
	}
}
