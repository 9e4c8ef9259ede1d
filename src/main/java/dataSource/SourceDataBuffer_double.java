/*
 * Adds double storage to SourceDataBuffer: data has bufferLen elements, or stays null when
 * bufferLen is zero or negative.
 */
package dataSource;

public class SourceDataBuffer_double extends SourceDataBuffer
{
 	public static final int dataElementByteSize = (Double.SIZE/8);
	public double [] data = null;
	
	public SourceDataBuffer_double(long recNo, int bufferLen)
	{
		super(recNo, bufferLen);
		if(bufferLen > 0)
			data = new double[bufferLen];
		else
			data = null;
	}
}
