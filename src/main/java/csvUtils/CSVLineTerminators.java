/*
 * The two CSV line endings and the characters each one writes.
 */
package csvUtils;

public enum CSVLineTerminators {
	CrLf("\r\n"),
	Lf("\n");

	private final String terminator;

	CSVLineTerminators(String terminator) {
		this.terminator = terminator;
	}

	public String getString() {
		return terminator;
	}
}
