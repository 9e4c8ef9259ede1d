package dataSource;

/**
 * State of a view's data buffer, written and read across threads. The cycle is Free, Filling,
 * Ready, Emptying, Empty and back to Free; Locked holds it while the view is built.
 */
public class BufferStatus {

	private enum State { LOCKED, FREE, FILLING, READY, EMPTYING, EMPTY }

	private volatile State state = State.FREE;

	public void setLocked()   { state = State.LOCKED; }
	public void setFree()     { state = State.FREE; }
	public void setFilling()  { state = State.FILLING; }
	public void setReady()    { state = State.READY; }
	public void setEmptying() { state = State.EMPTYING; }
	public void setEmpty()    { state = State.EMPTY; }

	public boolean isFree()     { return state == State.FREE; }
	public boolean isReady()    { return state == State.READY; }
	public boolean isEmptying() { return state == State.EMPTYING; }
	public boolean isEmpty()    { return state == State.EMPTY; }
}
