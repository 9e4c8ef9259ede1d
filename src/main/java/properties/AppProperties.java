/*
 * Keeps the application's settings in one lazily created singleton. Its constructor fills built-in
 * defaults, resolves the working directory, ensures a Themes folder exists, then loads the XML
 * settings file and repairs whatever it lacks. Nearly all getters and setters forward to one
 * shared static qpsProperties object, while debug mode is kept on appPropertiesData. A second
 * key/value file format can be read and written by loadFromPropFile and saveToPropFile. Static
 * accessors such as getArchiveRoot read the shared object directly, so they throw
 * NullPointerException until getInstance has run once.
 */
package properties;

import TelroLor.ConnectionOptions;

import ElraVio.ChartColorMap;

import telvaLio.XAxisModes;

import csvUtils.CSVOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Font;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import src.com.quarch.utils.TimeUnits;

public final class AppProperties
{
	/**
	 * volatile makes the fully built instance visible to every thread once the double-checked lock
	 * in getInstance assigns it.
	 */
	private static volatile AppProperties instance = null;
	/**
	 * Whitespace is stripped from the literal, and the result names both settings files under
	 * applicationPath.
	 */
	final static String propsFileName = "Quarch Power Studio".replaceAll("\\s", "");
	final static String deviceChar = "*";

	// Maximum number of data records per .dat file
	public static final int maxDataRecordsPerFile = 1024 * 1024 * 128;

	public static String magicFileName = "qpsArchive.txt";
	public static String filesSetIDNameString = "QPS Recording";
	public static String filesSetIDExtension = "qps";  // used for .qps files

	public static String fileSeparator = System.getProperty("file.separator");

	public static Font icnoFont1;
	public static Font icnoFont2;

	//Connection options order of priority
	public static ObservableList<ConnectionOptions> connectionPriority = FXCollections.observableArrayList();
	
	//previous directory location of a particular file type. Basically another form of persistent properties that we don't display to user but are for things like 
	//remembering the last folder location of say an option (e.g. QIS folder or image save) 
	public static String previousUserDirectory = "";

	private AppProperties()
	{
		// setup must come first: it sets applicationPath, which the XML file path is built from,
		// and fills the defaults that loading may later replace.
		setup();
		loadAppProperties();
	}

	private static void setup()
	{
		setDefaults();
		// "." resolves against the process's current working directory, so the settings files and
		// Themes folder follow wherever the program is started from.
		applicationPath = Paths.get(".").toAbsolutePath().normalize().toString();
		createThemesDir();
	}

	/**
	 * Runs once per constructed instance; the three connection options are appended without
	 * clearing the list, so a second call would add them again.
	 */
	private static void setDefaults()
	{
		if(defaultPropertiesStatic == null)
		{
			defaultPropertiesStatic = new qpsProperties();
		}
		// This fixed root is only a starting value; validateProperties replaces it with the user's
		// home directory if it is missing or not writable.
		defaultPropertiesStatic.setArchiveRoot("f:\\");
		defaultPropertiesStatic.setArchiveDirecory("qpsArchive");
		defaultPropertiesStatic.setFileDirectory( defaultPropertiesStatic.getArchiveRoot() );
		
		//Populate connection priority here; it is not loaded from the properties file.
		connectionPriority.add(ConnectionOptions.USB);
		connectionPriority.add(ConnectionOptions.TCP);
		connectionPriority.add(ConnectionOptions.REST);
		
		defaultPropertiesStatic.setxAxisMode(XAxisModes.ABSOLUTE);

		// Averages are appended largest first, ahead of the single MANUAL trigger added below.
		defaultPropertiesStatic.getAutoStartValidAverages().add("32k");
		defaultPropertiesStatic.getAutoStartValidAverages().add("16k");
		defaultPropertiesStatic.getAutoStartValidAverages().add("8k");
		defaultPropertiesStatic.getAutoStartValidAverages().add("4k");
		defaultPropertiesStatic.getAutoStartValidAverages().add("2k");
		defaultPropertiesStatic.getAutoStartValidAverages().add("1k");
		defaultPropertiesStatic.getAutoStartValidAverages().add("512");
		defaultPropertiesStatic.getAutoStartValidTriggers().add("MANUAL");
	}

	public static AppProperties getInstance()
	{
		// The first check skips locking once the instance exists; the second, inside the lock,
		// stops two threads that both saw null from each building one.
		if (instance == null)
		{
			synchronized (AppProperties.class)
			{
				if (instance == null) {
					instance = new AppProperties();
				}
			}
		}
		return instance;
	}

	private static String propertyFileFullPath()
	{
		// Depends on applicationPath from setup; before setup it is "", so the result starts with
		// the separator.
		String s = applicationPath + File.separator + propsFileName + ".properties";

		return s;
		
	}

	private static String propertyXMLFileFullPath()
	{
		//The XML format version of the properties file
		String s = applicationPath + File.separator + propsFileName + ".properties.xml";

		return s;
	}

	private void validateProperties()
	{
		// Null here means the XML file was missing or failed to unmarshal, so fresh data is
		// created.
		if(appPropertiesData == null)
		{
			appPropertiesData = new AppPropertiesData();
		}

		// Run through all properties and provide defaults if necessary 
		if(appPropertiesData.defaultProperties == null)
		{
			// When set here, the data object and the static defaults are the same object, so later
			// accessor changes are saved with it.
			appPropertiesData.defaultProperties = defaultPropertiesStatic;
		}

		File dir = new File(AppProperties.getArchiveRoot());
		// Check the archive root exists, has write access, if not then use the user's home directory instead
		if( !dir.exists() || !isPathRW(dir) )
		{
			// Use the home directory instead
			setArchiveRoot( System.getProperty("user.home") );
			archiveRootIsRW = isPathRW(new File(AppProperties.getArchiveRoot()));
		}

		//If no colour map has been initialised, init the default one
		if(appPropertiesData.defaultProperties.getChartColorMap() == null)
		{
			// Called only when no map exists, unlike loading, which calls initColorMap each time
			// the file supplies defaults.
			appPropertiesData.defaultProperties.initColorMap();
		}
		
		//Same as for the colour map: use the default stats grid properties if none are set
		if(appPropertiesData.defaultProperties.getStatsGridProperties() == null)
		{
			appPropertiesData.defaultProperties.initStatsGridProperties();
		}
		
		
	}

	/**
	 * Tests writability by creating and deleting a file with a random UUID name inside path, which
	 * avoids clashing with a real file. It returns false if that name already exists, or if
	 * createNewFile throws IOException, as it does when path is not an existing directory.
	 */
	public boolean isPathRW(File path)
	{
		boolean retVal = false;
		UUID uuid = UUID.randomUUID();
		String randomUUIDString = uuid.toString();

		File testIt = new File(path, randomUUIDString);
		try
		{
			if (testIt.createNewFile())
			{
				// The result of delete is not checked; success is reported once the file was
				// created.
				testIt.delete();
				retVal = true;
			}
			else
				retVal = false;
		}
		catch (IOException e)
		{
			retVal = false;
		}

		return retVal;
	}

	private void loadAppProperties()
	{
		//Load the XML properties file
		loadFromXMLPropFile();

		// Runs after loading so that defaults, the archive-root fallback, the colour map and the
		// stats grid are applied to whatever the file provided.
		validateProperties();
	}

	public BooleanProperty getDebugModeProperty()
	{
		// Debug mode lives on appPropertiesData rather than on the shared defaults object, so it
		// needs the constructor to have run.
		return appPropertiesData.getDebugModeProperty(); 
	}

	@XmlElement(name = "debugMode")
	public boolean getDebugMode()
	{
		return appPropertiesData.getDebugMode();
	}

	public void setDebugMode(boolean debugMode)
	{
		appPropertiesData.setDebugMode(debugMode);
	}

	@XmlTransient
	public static boolean isAutoRunQis()
	{
		return defaultPropertiesStatic.isAutoRunQis();
	}

	public void setAutoRunQis(boolean autoRunQis)
	{
		defaultPropertiesStatic.setAutoRunQis(autoRunQis);
	}

	@XmlTransient
	public static String getWinQisCmdLine_1()
	{
		return defaultPropertiesStatic.getWinQisCmdLine_1();
	}

	public void setWinQisCmdLine_1(String winQisCmdLine_1)
	{
		defaultPropertiesStatic.setWinQisCmdLine_1(winQisCmdLine_1);
	}

	@XmlTransient
	public static String getWinQisCmdLine_2()
	{
		return defaultPropertiesStatic.getWinQisCmdLine_2();
	}

	public void setWinQisCmdLine_2(String winQisCmdLine_2)
	{
		defaultPropertiesStatic.setWinQisCmdLine_2(winQisCmdLine_2);
	}


	// Find the path where the program and it's properties file is installed
	private static String applicationPath = "";

	public boolean archiveRootIsRW = true;


	// Themes stuff
	private static String themesDirEnd = "Themes";
	public static String themesDir = "";
	
	//QPS properties data that is common across all instances of QPS
	private AppPropertiesData appPropertiesData;
	
	//Default properties used for all reports, loaded from and saved to the XML properties file
	private static qpsProperties defaultPropertiesStatic;

	private static void createThemesDir()
	{
		// The folder sits directly under applicationPath, so setup must set that path before this
		// runs.
		File themesFile = new File(applicationPath + File.separator + themesDirEnd);

		if (!themesFile.exists() || !themesFile.isDirectory()){
			// mkdir creates only the last level and its result is not checked; themesDir is set to
			// this path whether or not the folder now exists.
			themesFile.mkdir();
		}
		themesDir = themesFile.toString();
	}
	
	public void saveAppProperties()
	{
		//Overwrite the XML file
		saveToXMLPropFile();
	}
	
	//Load the XML version
	public void loadFromXMLPropFile()
	{
		try
		{
	        File file = new File(propertyXMLFileFullPath());
	        if(file.exists())
	        {
				JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);
		        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		        // Replaces any earlier data object wholesale, including its debug mode.
		        appPropertiesData = (AppPropertiesData) jaxbUnmarshaller.unmarshal(file); 
		        //The default properties used for all reports come from the loaded file, when it has them
		        if(appPropertiesData.defaultProperties != null)
		        {
		        	// The object filled by setDefaults is discarded in favour of the loaded one,
		        	// so its built-in archive root, axis mode and lists no longer apply.
		        	defaultPropertiesStatic = appPropertiesData.defaultProperties;
		        	defaultPropertiesStatic.initColorMap();
		        }
	        }
	        else
	        {
	            // A missing file is not an error; validateProperties then supplies fresh data.
	            System.out.println("File [" + file.getAbsolutePath() + "] not found");
	        }	        
		} 
		catch (JAXBException e) 
		{
			// The failure is printed and swallowed, leaving appPropertiesData as it was; on the
			// first load that is null, which validateProperties then repairs.
			e.printStackTrace();
		} 
	}

	//Save as XML
	private void saveToXMLPropFile()
	{	
		
		try
		{	
			//First update some of the AppPropertiesData specific values
			Date date  = new Date();
			// Local time, 24-hour clock, down to seconds.
			SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			appPropertiesData.lastModified = sdf.format(date);
			
			// Guarantees the shared defaults are written even if the data object lost its
			// reference.
			if(appPropertiesData.defaultProperties == null)
			{
				appPropertiesData.defaultProperties = defaultPropertiesStatic;
			}
		
			JAXBContext jaxbContext = JAXBContext.newInstance(AppPropertiesData.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			// output pretty printed to the file
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// The whole XML file is rewritten; a marshalling failure is only printed, so callers
			// are not told the save failed.
			jaxbMarshaller.marshal(appPropertiesData, new File(propertyXMLFileFullPath()));
	
		} 
		catch (JAXBException e) 
		{
			e.printStackTrace();
		}	
		
    }
	
	private void loadFromPropFile()
	{
		try {

			Properties props = new Properties();
			FileInputStream in = new FileInputStream(propertyFileFullPath());
			props.load(in);
			in.close();

			// Keys are matched by prefix, so a key such as DebugMode2 also sets debug mode.
			for(String key : props.stringPropertyNames())
			{
				// Boolean.parseBoolean yields false for anything but a case-insensitive "true".
				if (key.startsWith("DebugMode"))					setDebugMode(Boolean.parseBoolean(props.getProperty(key)));
				if (key.startsWith("ArchiveRoot"))				setArchiveRoot(props.getProperty(key));
				if (key.startsWith("ArchiveDirecory"))			setArchiveDirecory(props.getProperty(key));
				if (key.startsWith("FileDirectory"))			setFileDirectory(props.getProperty(key));
				if (key.startsWith("ImageFormat"))				setImageFormatStr(props.getProperty(key));

				if (key.startsWith("AutoRunQis"))				setAutoRunQis(Boolean.parseBoolean(props.getProperty(key)));
				
				if (key.startsWith("AutoCloseQis"))				defaultPropertiesStatic.setAutoCloseQis(Boolean.parseBoolean(props.getProperty(key)));
				
				
				if (key.startsWith("WinQisCmdLine1"))			setWinQisCmdLine_1(props.getProperty(key));
				if (key.startsWith("WinQisCmdLine2"))			setWinQisCmdLine_2(props.getProperty(key));

				if (key.startsWith("AutoStartStream"))			setAutoStartStream(Boolean.parseBoolean(props.getProperty(key)));
				if (key.startsWith("FullScreenMain"))			setFullScreenMain(Boolean.parseBoolean(props.getProperty(key)));
				if (key.startsWith("FullScreenChart"))			setFullScreenChart(Boolean.parseBoolean(props.getProperty(key)));

				// XAxisMode is the one setting here with a built-in default; the rest are only
				// overwritten when their key is present.
				if (key.startsWith("XAxisMode"))					setxAxisMode(XAxisModes.getByCode(props.getProperty(key)));
				
				// Only IOException is caught below, so a value that fails Double.parseDouble or
				// Integer.valueOf throws NumberFormatException to the caller.
				if (key.startsWith("TimelineArchiveStartZoom"))	setTimelineArchiveStartZoom(Double.parseDouble(props.getProperty(key)));
				if (key.startsWith("TimelineLiveStartZoom"))	setTimelineLiveStartZoom(Double.parseDouble(props.getProperty(key)));

				if (key.startsWith("AutoStartValidAverages"))	{
					String str = props.getProperty(key);
					defaultPropertiesStatic.setAutoStartValidAveragesStr(str);
				}

				if (key.startsWith("AutoStartValidTriggers")){
					String str = props.getProperty(key);
					defaultPropertiesStatic.setAutoStartValidTriggersStr(str);
				}

				if (key.startsWith("xAxisTimeUnitsProperty"))			setxAxisTimeUnits(TimeUnits.getByCode(props.getProperty(key)));
				if (key.startsWith("xAxisTimePrecision"))			setxAxisTimePrecision(Integer.valueOf(props.getProperty(key)));
				
				if (key.startsWith("EndRecordingAction"))			setEndRecordingAction(EndRecordingAction.getByCode(props.getProperty(key)));
			}

		} 
		catch (IOException ex){}
	}

	private void saveToPropFile()
	{
		try {
			Properties props = new Properties();
			props.setProperty("DebugMode",				Boolean.toString(getDebugMode()));
			props.setProperty("ArchiveRoot",			getArchiveRoot());
			props.setProperty("ArchiveDirecory",		getArchiveDirecory());
			props.setProperty("FileDirectory",			getFileDirectory());
			props.setProperty("ImageFormat",			getImageFormatStr());
			
			props.setProperty("AutoRunQis", 			Boolean.toString(AppProperties.isAutoRunQis()));
			
			props.setProperty("AutoCloseQis", 			Boolean.toString(defaultPropertiesStatic.isAutoCloseQis()));
			
			
			props.setProperty("WinQisCmdLine1",			AppProperties.getWinQisCmdLine_1());
			props.setProperty("WinQisCmdLine2",			AppProperties.getWinQisCmdLine_2());

			props.setProperty("AutoStartStream", 		Boolean.toString(isAutoStartStream()));
			props.setProperty("FullScreenMain", 		Boolean.toString(isFullScreenMain()));
			props.setProperty("FullScreenChart", 		Boolean.toString(isFullScreenChart()));

			props.setProperty("XAxisMode",				getxAxisMode().toString());
			
			// Both zoom levels are overwritten with -1.0 in the shared defaults before writing, so
			// the file and the in-memory settings hold -1.0 afterwards.
			setTimelineArchiveStartZoom(-1.0);
			setTimelineLiveStartZoom(-1.0);
			
			props.setProperty("TimelineArchiveStartZoom",			Double.toString(getTimelineArchiveStartZoom()));
			props.setProperty("TimelineLiveStartZoom",				Double.toString(getTimelineLiveStartZoom()));

			String str = defaultPropertiesStatic.getAutoStartValidAveragesStr();
			props.setProperty("AutoStartValidAverages", str);
			str = defaultPropertiesStatic.getAutoStartValidTriggersStr();
			props.setProperty("AutoStartValidTriggers", str);
			
			props.setProperty("xAxisTimeUnitsProperty",				getxAxisTimeUnits().getCode());
			props.setProperty("xAxisTimePrecision",					Integer.toString(getxAxisTimePrecision()));
			
			props.setProperty("EndRecordingAction",					getEndRecordingAction().toString());
			
			// The key/value file is rewritten in full; an IOException is ignored.
			FileOutputStream out = new FileOutputStream(propertyFileFullPath());
			props.store(out, null);
			out.close();
		} catch (IOException ex) {
		}
	}

	@XmlTransient
	public static String getArchiveRoot() {
		// Static, so it works without the instance, but only after getInstance has set
		// defaultPropertiesStatic.
		return defaultPropertiesStatic.getArchiveRoot();
	}

	public static void setArchiveRoot(String archiveRoot) {
		defaultPropertiesStatic.setArchiveRoot(archiveRoot);
	}
	@XmlTransient
	public String getArchiveDirecory() {
		return defaultPropertiesStatic.getArchiveDirecory();
	}
	
	public void setArchiveDirecory(String archiveDirecory) {
		defaultPropertiesStatic.setArchiveDirecory(archiveDirecory);
	}
	
	@XmlTransient
	public static String getFileDirectory() {
		return defaultPropertiesStatic.getFileDirectory();
	}

	public static void setFileDirectory(String fileDirectory)
	{
		defaultPropertiesStatic.setFileDirectory(fileDirectory);
	}

	@XmlTransient
	public String getImageFormatStr()
	{
		return defaultPropertiesStatic.getImageFormatStr();
	}

	public void setImageFormatStr(String imageFormatStr)
	{
		defaultPropertiesStatic.setImageFormatStr(imageFormatStr);
	}


	@XmlTransient
	public boolean isAutoStartStream()
	{
		return defaultPropertiesStatic.isAutoStartStream();
	}

	public void setAutoStartStream(boolean autoStartStream)
	{
		defaultPropertiesStatic.setAutoStartStream(autoStartStream);
	}

	@XmlTransient
	public boolean isFullScreenMain() {
		return defaultPropertiesStatic.isFullScreenMain();
	}

	public void setFullScreenMain(boolean fullScreenMain) {
		defaultPropertiesStatic.setFullScreenMain(fullScreenMain);
	}

	@XmlTransient
	public boolean isFullScreenChart() {
		return defaultPropertiesStatic.isFullScreenChart();
	}

	public void setFullScreenChart(boolean fullScreenChart) {
		defaultPropertiesStatic.setFullScreenChart(fullScreenChart);
	}

	@XmlTransient
	public double getTimelineArchiveStartZoom()
	{
		return defaultPropertiesStatic.getTimelineArchiveStartZoom();
	}
	
	public void setTimelineArchiveStartZoom(double timelineArchiveStartZoom)
	{
		defaultPropertiesStatic.setTimelineArchiveStartZoom(timelineArchiveStartZoom);
	}
	
	@XmlTransient
	public double getTimelineLiveStartZoom()
	{
		return defaultPropertiesStatic.getTimelineLiveStartZoom();
	}
	
	public void setTimelineLiveStartZoom(double timelineLiveStartZoom)
	{
		defaultPropertiesStatic.setTimelineLiveStartZoom(timelineLiveStartZoom);
	}
	
	@XmlTransient
	public int getxAxisTimePrecision()
	{
		return defaultPropertiesStatic.getxAxisTimePrecision();
	}

	public void setxAxisTimePrecision(int xAxisTimePrecision)
	{
		defaultPropertiesStatic.setxAxisTimePrecision(xAxisTimePrecision);
	}
	
	@XmlTransient
	public XAxisModes getxAxisMode()
	{
		return defaultPropertiesStatic.getxAxisMode();
	}

	public void setxAxisMode(XAxisModes xAxisMode)
	{
		defaultPropertiesStatic.setxAxisMode(xAxisMode);
	}
	
	@XmlTransient
	public TimeUnits getxAxisTimeUnits()
	{
		return defaultPropertiesStatic.getxAxisTimeUnits();
	}

	public void setxAxisTimeUnits(TimeUnits xAxisTimeUnits)
	{
		defaultPropertiesStatic.setxAxisTimeUnits(xAxisTimeUnits);
	}
	
	@XmlTransient
	public ObjectProperty<TimeUnits> getxAxisTimeUnitsProperty()
	{
		return defaultPropertiesStatic.getxAxisTimeUnitsProperty();
	}

	public void setxAxisTimeUnitsProperty(ObjectProperty<TimeUnits> xAxisTimeUnitsProperty)
	{
		defaultPropertiesStatic.setxAxisTimeUnitsProperty(xAxisTimeUnitsProperty);
	}
	
	@XmlTransient
	public EndRecordingAction getEndRecordingAction() {
		return defaultPropertiesStatic.getEndRecordingAction();
	}

	public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
		defaultPropertiesStatic.setEndRecordingAction(endRecordingAction);
	}
	
	public long getMinimumFreeSpace(){return defaultPropertiesStatic.getMinimumFreeSpace();}
	public void setMinimumFreeSpace(long freeSpace){defaultPropertiesStatic.setMinimumFreeSpace(freeSpace);}

	/**
	 * Reads through appPropertiesData rather than the static object, so it needs construction, and
	 * the colour-map setup in validateProperties, to have run.
	 */
	public ChartColorMap getColorMap() { return appPropertiesData.defaultProperties.getChartColorMap();}
	
	public void setColorTheme(String _themeName) {
		defaultPropertiesStatic.setColorTheme( _themeName );
	}
	
	public String getColortheme() {
		return defaultPropertiesStatic.getColorTheme();
	}
	
	public void setCsvOptions(CSVOptions csvOptions){
		defaultPropertiesStatic.setCsvOptions(csvOptions);
	}
	
	public CSVOptions getCsvOptions(){
		return defaultPropertiesStatic.getCsvOptions();	
	}

	public StatsGridProperties getStatsGridProperties()
	{
		return defaultPropertiesStatic.getStatsGridProperties();
	}
	
}
