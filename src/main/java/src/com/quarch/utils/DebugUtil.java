package src.com.quarch.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Debug output to the console, printed only while debugging is enabled.
 */
public class DebugUtil {

	private static volatile boolean enableDebug = false;

	public static boolean isEnableDebug() {
		return enableDebug;
	}

	public static void setEnableDebug(boolean enable) {
		enableDebug = enable;
	}

	/**
	 * The current time as a line prefix, ending in a space.
	 */
	public static String dateStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date());
	}

	public static void debugMsg(String msg) {
		if (enableDebug) {
			System.out.print(msg);
		}
	}

	public static void debugMsgln(String msg) {
		if (enableDebug) {
			System.out.println(dateStr() + msg);
		}
	}
}
