/*
 * Holds the random-access file and channel shared by the stream file classes; open is empty here,
 * so subclasses create both.
 */
package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class StreamFile extends DataInFileBase
{
	protected RandomAccessFile			 raFile;
	protected FileChannel 				 fChannel; 
	
	/**
	 * Closes the channel before the file; if either throws, the trace is printed and the fields
	 * and open flag are left as they were.
	 */
	public void close()
	{
		try {
			if(fChannel != null) {
				fChannel.close(); 
			}
			if(raFile != null) {
				raFile.close(); 
			}
			fChannel = null;
			raFile = null;
			isOpen = false;
		} 
		catch (IOException e) { e.printStackTrace(); }
	}
	
	public void open() throws FileNotFoundException {
	}
	
	public FileChannel getFChannel()
	{
		return fChannel;
	}
}
