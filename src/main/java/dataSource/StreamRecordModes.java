/*
 * The three record modes of a stream: none, preview and persistent.
 */
package dataSource;

public enum StreamRecordModes {
	NONE,
	PREVIEWSTREAM,
	PERSISTENTSTREAM
}
