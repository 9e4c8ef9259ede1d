package TelroLor;

/**
 * The connection types a device can be seen on. The code is the lower-case prefix of a device
 * string, e.g. "usb" in "USB::QTL1999-02-001".
 */
public enum ConnectionOptions {
	USB("usb", "USB"),
	TCP("tcp", "TCP"),
	REST("rest", "REST");

	private final String code;
	private final String text;

	ConnectionOptions(String code, String text) {
		this.code = code;
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Case-insensitive, so the code and the display text both match; unknown codes give null.
	 */
	public static ConnectionOptions getByCode(String code) {
		for (ConnectionOptions option : values()) {
			if (option.code.equalsIgnoreCase(code)) {
				return option;
			}
		}
		return null;
	}
}
