package FileIO;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A data file written as a block of bytes or as one value at a record.
 */
public interface IfDataOutFile {
	void write(ByteBuffer buff) throws IOException;
	void write(long recNo, double value) throws IOException;
}
