package FileIndex;

/**
 * Kind of a stream file set; the index record stores it as a byte (0, 1, 2, 3, 0xFF in this
 * order).
 */
public enum StreamFileIndexType {
	ERROR,
	BUFFER,
	MAINDATA,
	SECONDARYDATA,
	DATAERROR
}
