package telvaLio;

public enum XAxisModes {
	ABSOLUTE,
	RELATIVE,
	COUNT;

	/**
	 * Reads back the name that toString writes; null or an unknown code gives ABSOLUTE.
	 */
	public static XAxisModes getByCode(String code) {
		for (XAxisModes mode : values()) {
			if (mode.name().equalsIgnoreCase(code)) {
				return mode;
			}
		}
		return ABSOLUTE;
	}
}
