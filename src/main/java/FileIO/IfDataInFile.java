package FileIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A data file read by byte position.
 */
public interface IfDataInFile {
	void open() throws FileNotFoundException;
	void close();
	boolean position(long pos);
	long position();
	int read(ByteBuffer buff) throws IOException;
	String fileName();
}
