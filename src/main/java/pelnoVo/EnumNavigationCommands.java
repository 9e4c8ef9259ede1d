package pelnoVo;

/**
 * Commands that travel with a data request and come back with its data.
 */
public enum EnumNavigationCommands {
	SuspendNavigationWindowUpdate,
	NavigationWindowUpdate,
	NavigationDataScroll,
	ForceDataWindowLiveMode
}
