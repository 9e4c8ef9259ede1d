/*
 * The four states of a stream, from stopped to running.
 */
package dataSource;

public enum StreamStates {
	STOPPED,
	WAITHEADER,
	HEADERREAD,
	RUNNING
}
