package FileIndex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One record of the index file: a file set with one data file per channel. On disk (big-endian):
 * start time ms, complete flag, type code, record count, first and last record number (last
 * inclusive), the time stamp of the last record, then one 32-byte zero-padded name per channel and
 * two 0x21 marker bytes.
 */
public class IndexFileRecord_V1
{
	static final int fileNameMaxLength = 32;
	long 					timeStamp;						// Time this file set was started in msec
	public boolean 			complete;						// Complete when data stops arriving
	public StreamFileIndexType 	type;						// Stream file type
	private int				nRecords = 0;					// Number of records written into each file
	private long			firstRecNo;						// The data record number of the first record in this set
	private long			lastRecNo;						// The data record number of the last record in this set
	private long			lastRecTimeStamp;				// Time the last record was added, in msec
	private String[] 		fileNameStrs;
	public int 				fullRecordSize;

	public static int recordSize(int nChannels)
	{
		return 8+1+1+4+8+8+8 + nChannels*fileNameMaxLength +1+1;
	}

	/**
	 * A new, empty set: lastRecNo is one below firstRecNo until records are added.
	 */
	public IndexFileRecord_V1(String[] fileNameStrs, long timestamp, StreamFileIndexType type, long firstRecNo) throws StringIndexOutOfBoundsException
	{
		for (String name : fileNameStrs) {
			if (name.getBytes(StandardCharsets.UTF_8).length >= fileNameMaxLength) {
				throw new StringIndexOutOfBoundsException();
			}
		}
		complete = false;
		timeStamp = timestamp;
		lastRecTimeStamp = timestamp;
		this.type = type;
		this.firstRecNo = firstRecNo;
		this.lastRecNo = firstRecNo - 1;
		this.fileNameStrs = fileNameStrs.clone();
		fullRecordSize = recordSize(fileNameStrs.length);
	}

	/**
	 * Reads one record from the start of the buffer.
	 */
	public IndexFileRecord_V1(ByteBuffer bBuff, int nChannels)
	{
		bBuff.rewind();
		timeStamp = bBuff.getLong();
		complete = bBuff.get() != 0;
		type = StreamFileIndexType.fromCode(bBuff.get());
		nRecords = bBuff.getInt();
		firstRecNo = bBuff.getLong();
		lastRecNo = bBuff.getLong();
		lastRecTimeStamp = bBuff.getLong();
		fileNameStrs = new String[nChannels];
		byte[] name = new byte[fileNameMaxLength];
		for (int i = 0; i < nChannels; i++) {
			bBuff.get(name);
			int len = 0;
			while (len < fileNameMaxLength && name[len] != 0) len++;
			fileNameStrs[i] = new String(name, 0, len, StandardCharsets.UTF_8);
		}
		fullRecordSize = recordSize(nChannels);
	}

	private IndexFileRecord_V1(IndexFileRecord_V1 src)
	{
		timeStamp = src.timeStamp;
		complete = src.complete;
		type = src.type;
		nRecords = src.nRecords;
		firstRecNo = src.firstRecNo;
		lastRecNo = src.lastRecNo;
		lastRecTimeStamp = src.lastRecTimeStamp;
		fileNameStrs = src.fileNameStrs.clone();
		fullRecordSize = src.fullRecordSize;
	}

	public IndexFileRecord_V1 clone()
	{
		return new IndexFileRecord_V1(this);
	}

	public ByteBuffer toByteBuffer()
	{
		ByteBuffer retBuff = ByteBuffer.allocate(fullRecordSize);
		retBuff.putLong(timeStamp);
		retBuff.put(complete ? (byte) 0xff : (byte) 0);
		retBuff.put(type.code());
		retBuff.putInt(nRecords);
		retBuff.putLong(firstRecNo);
		retBuff.putLong(lastRecNo);
		retBuff.putLong(lastRecTimeStamp);
		for (String name : fileNameStrs) {
			byte[] field = new byte[fileNameMaxLength];
			byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(bytes, 0, field, 0, bytes.length);
			retBuff.put(field);
		}
		retBuff.put((byte) 0x21);					//to mark empty space - make it easier to see
		retBuff.put((byte) 0x21);
		retBuff.rewind();
		return retBuff;
	}

	public String[] getFileNameStrs() {
		return fileNameStrs;
	}

	public long getFirstRecNo() {
		return firstRecNo;
	}

	public void setFirstRecNo(long firstRecNo) {
		this.firstRecNo = firstRecNo;
	}

	public long getLastRecNo() {
		return lastRecNo;
	}

	/**
	 * Also stamps the time, so the stamp tells when the last record arrived.
	 */
	public void setLastRecNo(long lastRecNo) {
		this.lastRecNo = lastRecNo;
		lastRecTimeStamp = System.currentTimeMillis();
	}

	public int getNRecords() {
		return nRecords;
	}

	public void setNRecords(int nRecords) {
		this.nRecords = nRecords;
	}

	/**
	 * [0] the wall-clock time of the last record in msec, [1] its record number.
	 */
	public long[] getLastRecNoStamp() {
		return new long[] { lastRecTimeStamp, lastRecNo };
	}
}
