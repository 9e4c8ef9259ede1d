package Channels;

/**
 * Where a channel's values come from; the name is written into asString text and .hdr files.
 */
public enum ChannelSourceType {
	MAINSTREAM,
	SPARSEDATA
}
