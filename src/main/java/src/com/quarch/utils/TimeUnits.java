package src.com.quarch.utils;

/**
 * Time units of the X axis and of pattern entries. The code, the text and toString are the same
 * string ("uS", "mS", "S"), as pattern entries store it.
 */
public enum TimeUnits {
	MICROSECONDS("uS", 1L),
	MILLISECONDS("mS", 1000L),
	SECONDS("S", 1000000L);

	private final String code;
	private final long usOrder;

	TimeUnits(String code, long usOrder) {
		this.code = code;
		this.usOrder = usOrder;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return code;
	}

	/**
	 * Microseconds in one of these units.
	 */
	public long getUsOrder() {
		return usOrder;
	}

	@Override
	public String toString() {
		return code;
	}

	/**
	 * An unknown code gives null.
	 */
	public static TimeUnits getByCode(String code) {
		for (TimeUnits units : values()) {
			if (units.code.equals(code)) {
				return units;
			}
		}
		return null;
	}
}
