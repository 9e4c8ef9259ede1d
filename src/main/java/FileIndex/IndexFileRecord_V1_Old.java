package FileIndex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class IndexFileRecord_V1_Old
{
	static final int fileNameMaxLength = 32;
	long 					timeStamp;						// Time this file was started in nsec...
	boolean 				complete;						// Complete when data stops arriving...
	StreamFileIndexType 	type;							// Stream file type
	int						nRecords = 0;					// Number of records wrote into to file
	long					firstRecNo;						// The data record number of the first record in this file.
	long					lastRecNo;						// The data record number of the last record in this file.
	byte[] fileName = new byte[fileNameMaxLength];			// The full path/file name
		
	/**
	 * 8 timestamp + 1 complete + 1 type + 4 nRecords + 8 + 8 record numbers + 32 name + 2 padding
	 * = 62 bytes.
	 */
	static final int recordSize = 8+1+1+4+8+8 +fileNameMaxLength +1+1;
	
	String fileNameStr = null;
	
	byte[] fileNames;
	String[] fileNameStrs;
	public int newrecordSize;
	
	//--------------------------
	// First constructor
	//--------------------------
	public IndexFileRecord_V1_Old(String fileNameStr, long timestamp, StreamFileIndexType type, long firstRecNo) throws StringIndexOutOfBoundsException
	{
		complete = false;
		timeStamp = timestamp;
		this.type = type;
		this.firstRecNo = firstRecNo;
		
		// The name must be shorter than the 32-byte field.
		if(fileNameStr.length() >= fileName.length) {		
			type = StreamFileIndexType.ERROR;
			throw new StringIndexOutOfBoundsException();
		}
		
		int i = 0;
		this.fileNameStr = fileNameStr;
		for (byte c : this.fileNameStr.getBytes(StandardCharsets.UTF_8)) {
			fileName[i++] = c;
		}
		// Adds a zero terminator after the name, and the last byte is always zero.
		if(i < fileName.length) fileName[i] = 0;
		fileName[fileName.length - 1] = 0;
		
	}

	public IndexFileRecord_V1_Old(String fileNameStrs[], long timestamp, StreamFileIndexType type, long firstRecNo) throws StringIndexOutOfBoundsException
	{
		complete = false;
		timeStamp = timestamp;
		this.type = type;
		this.firstRecNo = firstRecNo;
		// Each name gets its own 32-byte slot, so name k starts at offset k*32.
		fileNames = new byte[fileNameStrs.length * fileNameMaxLength ];
		// Three names give 62 - 32 + 96 = 126 bytes.
		newrecordSize = recordSize-fileNameMaxLength + fileNames.length;
		
		if(java.util.Arrays.stream(fileNameStrs).anyMatch(s -> s.length() >= fileName.length)) {		
			type = StreamFileIndexType.ERROR;
			throw new StringIndexOutOfBoundsException();
		}
		
		int i = 0;
		this.fileNameStrs = fileNameStrs;
		for (int strIdx = 0; strIdx < fileNameStrs.length; strIdx++) {
			int offset = strIdx * fileNameMaxLength;
			String fileName = this.fileNameStrs[strIdx];
			i = 0;
			for (byte c : fileName.getBytes(StandardCharsets.UTF_8)) {
				fileNames[offset + i++] = c;
			}
			if(i < fileName.length())
				fileNames[offset + i] = 0;
			fileNames[offset + fileName.length()] = 0;
		} 
	}
	
	public IndexFileRecord_V1_Old(ByteBuffer bBuff)
	{
		// Rewound so reading starts at byte 0 whatever the caller's position. Needs at least 62
		// bytes.
		bBuff.rewind();
		timeStamp = bBuff.getLong();
		byte bIn = bBuff.get();
		if(bIn != 0) complete = true;
		else complete = false;
		// Codes 0 to 3 map directly. Any other byte, including the 0xff written for DATAERROR,
		// reads back as DATAERROR.
		type = StreamFileIndexType.fromCode(bBuff.get());
		nRecords = bBuff.getInt();
		firstRecNo = bBuff.getLong();
		lastRecNo = bBuff.getLong();
		bBuff.get(fileName, 0, fileNameMaxLength);
		// The name is the bytes before the first zero.
		int i = 0;
		while(fileName[i] != 0) i++;
		if(i > fileNameMaxLength) i = fileNameMaxLength;
		fileNameStr = new String(fileName, 0, i, StandardCharsets.UTF_8);
		// Skips the two padding bytes so exactly one full record is consumed.
		bBuff.get();
		bBuff.get();
	}
	
	public ByteBuffer toByteBuffer()
	{
		// Fields are written in the same order, and with the same big-endian default, that the
		// ByteBuffer constructor reads them.
		ByteBuffer retBuff = ByteBuffer.allocate(recordSize);
		retBuff.putLong(timeStamp);
		// Any nonzero byte reads back as complete.
		if(complete) retBuff.put((byte) 0xff);
		else retBuff.put((byte) 0);
		retBuff.put(type.code());
		
		retBuff.putInt(nRecords);
		retBuff.putLong(firstRecNo);
		retBuff.putLong(lastRecNo); 			
		retBuff.put(fileName, 0, fileName.length);
		retBuff.put((byte) 0x21);					//to mark empty space - make it easier to see
		retBuff.put((byte) 0x21);
		
		// Make sure the buffer is set to the start of the record.
		retBuff.rewind();
		
		return retBuff;
	}
}
