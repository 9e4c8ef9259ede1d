/*
 * Implements IfDataOutFile with both write methods empty, so any data passed to them is dropped.
 */
package sparseData;

import FileIO.IfDataOutFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SparseDataOutFile implements IfDataOutFile {

	@Override
	public void write(ByteBuffer buff) throws IOException {

	}

	@Override
	public void write(long recNumber, double value) throws IOException {

	}

}
