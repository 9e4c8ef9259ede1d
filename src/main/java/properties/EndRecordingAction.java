package properties;

/**
 * What happens to a recording when its stream stops.
 */
public enum EndRecordingAction {
	DELETE,
	PRESERVE,
	PROMPT;

	/**
	 * Reads back the name that toString writes; null or an unknown code gives DELETE.
	 */
	public static EndRecordingAction getByCode(String code) {
		for (EndRecordingAction action : values()) {
			if (action.name().equalsIgnoreCase(code)) {
				return action;
			}
		}
		return DELETE;
	}
}
