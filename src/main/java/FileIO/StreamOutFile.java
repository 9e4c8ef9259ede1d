/*
 * Opens a stream file for reading and writing, creating it if absent, and writes buffers through
 * its channel.
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StreamOutFile extends StreamFile implements IfDataOutFile
{
	public StreamOutFile(String fileBaseDir, String baseFileName, int fileIndex, int fileNumber) 
	{
		this.fileBaseDir 	= 	fileBaseDir;
		this.baseFileName	=	baseFileName;
		this.fileIndex 		= 	fileIndex;
		this.fileNumber   	=	fileNumber;
	}

	public void open() throws FileNotFoundException 
	{
		raFile = new RandomAccessFile(fileBaseDir+fileName(), "rw");
		fChannel = raFile.getChannel();
		isOpen = true;
	}
	
	public void write(long filePos, double data) throws IOException
	{
		
	}
	
	public void write(ByteBuffer buff) throws IOException
	{
		if(fChannel != null) {
			// Before open the channel is null and the call does nothing; otherwise bytes go from
			// the buffer's position to the channel's current position.
			fChannel.write(buff);
		}
	}

}
