package RenlaTra;

/**
 * Outcome of a command sent through CmdStruct.
 */
public enum CmdStructResponseCodes {
	FAIL,
	EXECUTED
}
