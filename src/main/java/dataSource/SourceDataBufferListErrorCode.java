/*
 * The three outcomes a source data buffer list request can report.
 */
package dataSource;

public enum SourceDataBufferListErrorCode {
	Ok,
	NoDataForRange,
	DummyData
}
