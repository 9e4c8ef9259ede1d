package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base for input data files named <base>_<index>_<number>. The I/O methods here do nothing and are
 * replaced by subclasses.
 */
public class DataInFileBase implements IfDataInFile
{
	protected String fileBaseDir = null;
	protected String baseFileName;
	public int fileIndex;
	public int fileNumber;
	
	protected boolean 		isOpen = false;					// If true, the file handle is open...
	
	// Parses names of the form <base>_<index>_<number>
	public void parseFileName(String fileName)
	{
		// A name without two underscores, or with non-numeric parts, makes substring or valueOf
		// throw.
		int pos  = fileName.indexOf("_");
		baseFileName  = fileName.substring(0, pos);
		pos++;
		int pos2 = fileName.indexOf("_", pos);
		fileIndex   = Integer.valueOf(fileName.substring(pos, pos2));
		fileNumber  = Integer.valueOf(fileName.substring(pos2+1));
	}
	
	public String fileName()
	{
		// Index 7 and number 42 give "base_007_000000042". Larger values print in full without
		// being cut.
		String dataIdStr   = String.format("%03d", fileIndex);
		String fileNumberStr = String.format("%09d", fileNumber);
		return baseFileName+"_"+dataIdStr+"_"+fileNumberStr;
	}
	
	/**
	 * While open, returns false and leaves the number unchanged.
	 */
	public boolean setFileNumber(int newNumber) // Can only change if file was NOT opened.
	{
		if(!isOpen) {
			fileNumber = newNumber;
			return true;
		}
		return false;
	}
	
	public boolean incFileNumber() // Can only change if file was NOT opened.
	{
		if(!isOpen) {
			fileNumber++;
			return true;
		}
		return false;
	}
	
	public void open() throws FileNotFoundException {}
	
	public void close() {}
	
	public boolean position(long pos) 
	{ 
		return true;
	}
	
	public int read(ByteBuffer bBuffer) throws IOException
	{ 
		return 0;
	}
	
	public long position() 
	{ 
		return 0;
	}
}
