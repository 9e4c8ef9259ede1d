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
	DATAERROR;

	/** The byte an index record stores for this kind. */
	public byte code() {
		return (this == DATAERROR) ? (byte) 0xff : (byte) ordinal();
	}

	/** Codes 0 to 3 map directly; any other byte, 0xff included, reads back as DATAERROR. */
	public static StreamFileIndexType fromCode(byte code) {
		return (code >= 0 && code <= 3) ? values()[code] : DATAERROR;
	}
}
