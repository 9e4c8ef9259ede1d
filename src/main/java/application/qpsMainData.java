/*
 * Connects to a QIS server on a background thread and, if none is found and the app properties
 * allow it, launches one as a child process. initialise starts the thread, which connects to the
 * default TCP address and then runs connectQIS to register a device-list listener and check
 * whether a server answered. startQis builds a command line and returns the started process, or
 * null on failure. connectQIS copies that failure and the command it tried into the shared
 * connection-screen data.
 */
package application;

import TelroLor.CommonConnectionScreenData;

import IO.QISIOServer;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.collections.ListChangeListener;

import properties.AppProperties;

public class qpsMainData {
	static 		String localIPAddress = "127.0.0.1";
	static 		String defaultQISAddress = "127.0.0.1";
	static 		String defaultQIS = "tcp::" + defaultQISAddress + ":"+ Integer.toString(QISIOServer.tcpPort );

	static 		CommonConnectionScreenData ccsData = new CommonConnectionScreenData();

	static 		boolean weStartedQis = false;
	static 		QISIOServer qisIO = new QISIOServer();
	static		String qisStartupCommandString;
	
	public static void initialise() {
		
		// Connecting runs off the caller's thread, and connectQIS follows connect so that
		// isServerFound is read after the connection attempt.
		Thread qisStartThread = new Thread(
		new  Runnable() {
			public void run() {
				qisIO.connect(defaultQIS);
				connectQIS();
			}
		},"QIS Start");
		qisStartThread.start();
		
	}

	public static void connectQIS() {
		qisIO.oDeviceList.addListener(new ListChangeListener<String>() {
			public void onChanged(ListChangeListener.Change <?extends String> c) {
					// If any link in this chain is null, the NullPointerException is caught and
					// the flag is simply not set.
					try {qisIO.connectionBlock.connection.receivedListUpdate = true;}
					catch (NullPointerException e1){}
			}
		});
		if (qisIO.connectionBlock.isServerFound){
			//a QIS instance is already running, nothing to start
		} else
		if(AppProperties.isAutoRunQis()) {
			weStartedQis = true;
			if(  startQis() == null) {
				//failed to start
				ccsData.qisStartupCommandString = qisStartupCommandString;
				ccsData.failedToStartQIS.set(true);
			}
		}
	}

	private static Process startQis(){
		Process retVal = null;

		String OS = (System.getProperty("os.name")).toLowerCase();
		try {
			if (OS.indexOf("win") >= 0 || OS.indexOf("mac") >= 0 || OS.indexOf("linux") >= 0){
				if (AppProperties.getWinQisCmdLine_1().equals("")) {
					//run the qis.jar found in the qis folder next to the application we are launching from
					File f = new File(qpsMainController.class.getProtectionDomain().getCodeSource().getLocation().getPath());
					// Plus signs become %2B first because URLDecoder turns a literal + into a
					// space, so a folder named a+b stays a+b after decoding.
					qisStartupCommandString = URLDecoder.decode(f.getPath().replace("+", "%2B"), "UTF-8");
					int pos = qisStartupCommandString.lastIndexOf(AppProperties.fileSeparator);
					// Drops the last path element, so with a / separator a location of
					// /opt/app/app.jar gives /opt/app and the jar is looked for at
					// /opt/app/qis/qis.jar.
					qisStartupCommandString = qisStartupCommandString.substring(0,pos);
					qisStartupCommandString = qisStartupCommandString + AppProperties.fileSeparator +"qis"+AppProperties.fileSeparator+"qis.jar";
					Path p = Paths.get(qisStartupCommandString);
					File find = new File(p.toAbsolutePath().toString());
					qisStartupCommandString = find.getAbsolutePath();
					if (find.exists()){
						String[] cmdArray = new String[3];
						cmdArray[0] = "java";
						cmdArray[1] = "-jar";
						cmdArray[2] = qisStartupCommandString;
						// Its output goes to this program's console, so a full pipe never stops it.
						retVal = new ProcessBuilder(cmdArray).inheritIO().start();
					}else{
						retVal = null; //failedToStartQIS
					}
				}else {
					// The value NA throws into the catch below, which tries the second command
					// line on Windows only; elsewhere the result stays null.
					if (AppProperties.getWinQisCmdLine_1().equals("NA")) throw new Exception();
					retVal =  new ProcessBuilder(AppProperties.getWinQisCmdLine_1().trim().split("\\s+")).inheritIO().start();
				}
			}
		}catch(Exception e){
			if( OS.indexOf("win") >= 0)   {
				try {
					retVal =  new ProcessBuilder(AppProperties.getWinQisCmdLine_2().trim().split("\\s+")).inheritIO().start();
				}catch (Exception e1){
					e1.printStackTrace();
				}
			}
		}
		return retVal;
	}


}
