/*
 * Holds the application name and version and builds header text; getAppHeaderInfo appends one
 * title line, with the version prefixed "v" (for example "v1.07"), then a blank line to the
 * caller's list.
 */
package appBase;

import java.util.List;

public class AppVersion
{
    
    private static final String appVersion = "1.07";
    
    
    public final static String appName = "Acme Power Studio";

    public static String getAppVersion()
    {
        return appVersion;
    }
    public static String getQualifiedAppVersion()
    {
        return new String("v" + getAppVersion());
    }

	public static void getAppHeaderInfo(List<String> sl) {

		sl.add(new String(appName + " " + getQualifiedAppVersion() + " (C)Acme Corp  2018"));
		sl.add("");
	}




}
