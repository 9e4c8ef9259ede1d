package pattern;

/**
 * A step of a pattern: the voltage reached at a time, stepped or ramped to.
 */
public class PatternDataPoint {
	public final long timeUS;
	public final int mV;
	public final boolean interpolate;

	public PatternDataPoint(long timeUS, int mV, boolean interpolate) {
		this.timeUS = timeUS;
		this.mV = mV;
		this.interpolate = interpolate;
	}
}
