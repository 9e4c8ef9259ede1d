/*
 * Lets a SparseDataSet be read through the DataInFileBase/IfDataInFile interface. Each constructor
 * works out the base directory and base name, creates the data set and marks the file open. Reads
 * turn a byte position into a double index. logValue adds records, close saves changes, and
 * shutdown clears the set without saving.
 */
package sparseData;

import Channels.ChannelInfoRecord;

import FileIO.DataInFileBase;
import FileIO.IfDataInFile;

import dataSource.SaveDataStruct;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

public class SparseDataInFile extends DataInFileBase implements IfDataInFile,IfSparseDataFileBase {

	private SparseDataSet sparseDataSet;
	
	private long vPosition;
	
	/**
	 * Cuts the last 10 characters off the name and always uses the ".hdr" extension. A name
	 * shorter than 10 characters throws StringIndexOutOfBoundsException, and basePath is used
	 * exactly as given.
	 */
	public SparseDataInFile(String basePath, String dataFileName) {
		this.fileBaseDir = basePath;
		this.baseFileName = dataFileName.substring(0,dataFileName.length()-10);
		setSparseDataSet(new SparseDataSet(this.fileBaseDir,this.baseFileName,".hdr"));
		isOpen = true;
	}

	/**
	 * Splits the name at its last four characters, so "run1.hdr" gives base "run1" and extension
	 * ".hdr". A separator is added after the parent directory.
	 */
	public SparseDataInFile(File file) {
		this.fileBaseDir = file.getParent() + File.separator;
		String fileName = file.getName();
		this.baseFileName = fileName.substring(0,fileName.length()-4);
		String headerExtension = fileName.substring(fileName.length()-4);
		
		setSparseDataSet(new SparseDataSet(this.fileBaseDir,this.baseFileName,headerExtension));
		isOpen = true;
	}

	public SparseDataInFile(String basePath, String headerFileName, String headerExtension) {
		this.fileBaseDir = basePath;
		this.baseFileName = headerFileName;
		setSparseDataSet(new SparseDataSet(basePath,headerFileName,headerExtension));
		isOpen = true;
	}

	public ChannelInfoRecord getChannelInfoRecord() {
		return getSparseDataSet().getChannelInfoRecord();
	}

	@Override
	public synchronized void close() {
		if (sparseDataSet.isModified()) {
			sparseDataSet.setModified(false);
			sparseDataSet.save();
		}
		
	}

	@Override
	public String fileName() {
		String fileIndexStr = String.format("%03d",fileIndex);
		String fileNumberStr = String.format("%09d",fileNumber);
		return baseFileName + "_" + fileNumberStr;
	}

	@Override
	public long position() {
		return vPosition;
	}

	/**
	 * Accepts any value and always reports success.
	 */
	@Override
	public boolean position(long pos) {
		vPosition = pos;
		return true;
	}

	@Override
	public int read(ByteBuffer buff) throws IOException {
		DoubleBuffer dBuffer = buff.asDoubleBuffer();
		sparseDataSet.getData(vPosition / 8, dBuffer);
		return buff.capacity();
	}
	
	public static File[] scanHeaderFiles(File directory) {
		return IfSparseDataFileBase.scanHeaderFiles(directory);
	}

	public SparseDataSet getSparseDataSet() {
		return sparseDataSet;
	}

	public void setSparseDataSet(SparseDataSet sparseDataSet) {
		this.sparseDataSet = sparseDataSet;
	}

	public void logValue(long recNo,double value) {
		sparseDataSet.addRecord(recNo, value);
	}

	public synchronized void shutdown() {
		sparseDataSet.clear();
	}

	/**
	 * Adds "data001/" straight onto dstBaseDir, so dstBaseDir must already end with a separator.
	 */
	public void saveTo(SaveDataStruct saveDataStruct) {
		String outFilePath = saveDataStruct.dstBaseDir +
				"data001" + "/";
		sparseDataSet.saveTo(outFilePath,saveDataStruct.rangeStart,saveDataStruct.rangeEnd);
	}
	
}
