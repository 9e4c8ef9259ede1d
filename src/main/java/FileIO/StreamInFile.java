/*
 * Opens a stream file read-only and reads from or moves through its channel.
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StreamInFile extends StreamFile
{

	public StreamInFile(String fileBaseDir, String baseFileName, int fileIndex, int fileNumber) 
	{
		this.fileBaseDir 	= 	fileBaseDir;
		this.baseFileName	=	baseFileName;
		this.fileIndex 		= 	fileIndex;
		this.fileNumber   	=	fileNumber;
	}
	
	/**
	 * Takes the base, index and number from a name such as base_003_000000012, giving base, 3 and
	 * 12.
	 */
	public StreamInFile(String fileBaseDir, String fileName) 
	{
		this.fileBaseDir 	= 	fileBaseDir;
		parseFileName(fileName);
	}
	
	
public void open() throws FileNotFoundException 
{
	// fileBaseDir is joined with no separator, so it must end with one.
	raFile = new RandomAccessFile(fileBaseDir+fileName(), "r");
	fChannel = raFile.getChannel();
	isOpen = true;
}

/**
 * Returns -1 when the channel position cannot be read.
 */
public long position() 
{ 
	try {
		return fChannel.position(); 
	}
	catch (IOException e) { }
	
	return -1;
}
	
public boolean position(long pos) 
{ 
	try {
		fChannel.position(pos); 
		return true;
	}
	catch (IOException e) { }
	
	return false;
}

/**
 * The buffer must be in write mode on entry; flipping afterwards leaves it ready to consume what
 * was just read.
 */
public int read(ByteBuffer buff) throws IOException
{
	int retVal = fChannel.read(buff); 
	buff.flip();
	return retVal;
}
	
}
