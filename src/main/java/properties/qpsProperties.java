/*
 * Holds the application's settings as getter/setter pairs for JAXB to save and load as XML. Two
 * lists are written as space-joined strings through the Str accessors. The color map and the
 * time-units property are marked XmlTransient and are not written. The stats grid and the color
 * map start out null and must be created with initStatsGridProperties and initColorMap, or set,
 * before use.
 */
package properties;

import ElraVio.ChartColorMap;

import telvaLio.XAxisModes;

import csvUtils.CSVOptions;

import belbeVel.ChLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import src.com.quarch.utils.TimeUnits;

public class qpsProperties {
	private String archiveRoot;
	private String archiveDirecory;
	private String fileDirectory;
	private String winQisCmdLine_1 = "";
	private String winQisCmdLine_2  = "javaw -jar P:\\Software\\Java\\PPMUtils\\qis\\release\\qis.jar";
	/**
	 * These three are static, so every instance shares them and a setter on any instance changes
	 * the value that all of them read.
	 */
	private static String imageFormatStr = "jpg";
	private static boolean autoRunQis = true;
	private static boolean autoCloseQis = true;
	private boolean autoStartStream = false;
	private EndRecordingAction endRecordingAction = EndRecordingAction.DELETE;
	private boolean fullScreenMain = false;
	private boolean fullScreenChart = false;
	private double timelineArchiveStartZoom = -1.0;
	private double timelineLiveStartZoom = 4.0;
	private XAxisModes xAxisMode;
	
	/**
	 * This field has the same name as its class. In expressions the name means the field, and
	 * after new it still means the type.
	 */
	private StatsGridProperties StatsGridProperties;
	@XmlElement(name = "statisticsGrid")
	public StatsGridProperties getStatsGridProperties() {
		return StatsGridProperties;
	}
	public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
		StatsGridProperties = statsGridProperties;
	}
	
	private String colorTheme = "DefaultDark";
	
	public void setColorTheme(String newColorTheme) {
		colorTheme = newColorTheme;
	}
	
	public String getColorTheme() {
		return colorTheme;
	}
	
	@XmlTransient
	private ChartColorMap chartColorMap;
	/**
	 * Passes the call on to chartColorMap, so initColorMap must run first or this throws
	 * NullPointerException. Only colorTheme reaches the XML.
	 */
	@XmlTransient
	public Map<String,ChLine> getColorMap() {
		return chartColorMap.getColorMap();
	}
	
	public void setColorMap(Map<String,ChLine> colorMap) {
		chartColorMap.setColorMap(colorMap);
	}
	
	/**
	 * Replaces any existing map with a new one holding default colors, so entries set earlier
	 * through setColorMap are lost.
	 */
	public void initColorMap() {
		chartColorMap = new ChartColorMap();
		chartColorMap.setDefaultColors();
	}
	
	public ChartColorMap getChartColorMap() {
		return chartColorMap;
	}
	
	public String getArchiveRoot() {
		return archiveRoot;
	}
	
	public void setArchiveRoot(String archiveRoot) {
		this.archiveRoot = archiveRoot;
	}
	
	public String getArchiveDirecory() {
		return archiveDirecory;
	}
	
	public void setArchiveDirecory(String archiveDirecory) {
		this.archiveDirecory = archiveDirecory;
	}

	public String getFileDirectory() {
		return fileDirectory;
	}
	
	public void setFileDirectory(String fileDirectory) {
		this.fileDirectory = fileDirectory;
	}
	
	private List<String> autoStartValidAverages = new ArrayList<String>();
	
	/**
	 * Joins the entries, each followed by one space, so ["a","b"] becomes "a b ".
	 */
	@XmlElement(name = "autoStartValidAverages")
	public String getAutoStartValidAveragesStr() {
		String s = "";
		for (String cs : autoStartValidAverages) {
			s += cs + " ";
		}
		return s;
	}

	/**
	 * String.split drops trailing empty strings, so the getter's trailing space does not add an
	 * entry. "A b " loads as ["a","b"], but a double space inside adds an empty entry. A value
	 * made only of spaces splits to nothing and leaves the list unchanged. An empty string clears
	 * the list and adds one empty entry.
	 */
	public void setAutoStartValidAveragesStr(String value) {
		String[] vals = value.split(" ");
		if (vals.length >= 1) {
			getAutoStartValidAverages().clear();
			for (String s : vals) {
				getAutoStartValidAverages().add(s.trim().toLowerCase());
			}
		}
	}
	
	/**
	 * Returns the live list, so changing it changes what will be saved.
	 */
	public List<String> getAutoStartValidAverages() {
		return autoStartValidAverages;
	}
	
	private List<String> autoStartValidTriggers = new ArrayList<String>();
	
	@XmlElement(name = "autoStartValidTriggers")
	public String getAutoStartValidTriggersStr() {
		String s = "";
		for (String cs : autoStartValidTriggers) {
			s += cs + " ";
		}
		return s;
	}

	/**
	 * Works like the averages setter, except that entries are upper-cased.
	 */
	public void setAutoStartValidTriggersStr(String value) {
		String[] vals = value.split(" ");
		if (vals.length >= 1) {
			autoStartValidTriggers.clear();
			for (String s : vals) {
				autoStartValidTriggers.add(s.trim().toUpperCase());
			}
		}
	}
	
	public List<String> getAutoStartValidTriggers() {
		return autoStartValidTriggers;
	}

	/**
	 * Saved as imageFormat, but backed by the shared static field.
	 */
	@XmlElement(name = "imageFormat")
	public String getImageFormatStr() {
		return imageFormatStr;
	}

	public void setImageFormatStr(String imageFormatStr) {
		qpsProperties.imageFormatStr = imageFormatStr;
	}

	public boolean isAutoRunQis() {
		return autoRunQis;
	}

	public void setAutoRunQis(boolean autoRunQis) {
		qpsProperties.autoRunQis = autoRunQis;
	}

	public boolean isAutoCloseQis() {
		return autoCloseQis;
	}

	public void setAutoCloseQis(boolean autoCloseQis) {
		qpsProperties.autoCloseQis = autoCloseQis;
	}

	public String getWinQisCmdLine_1() {
		return winQisCmdLine_1;
	}

	public void setWinQisCmdLine_1(String winQisCmdLine_1) {
		this.winQisCmdLine_1 = winQisCmdLine_1;
	}

	public String getWinQisCmdLine_2() {
		return winQisCmdLine_2;
	}

	public void setWinQisCmdLine_2(String winQisCmdLine_2) {
		this.winQisCmdLine_2 = winQisCmdLine_2;
	}

	public boolean isAutoStartStream() {
		return autoStartStream;
	}

	public void setAutoStartStream(boolean autoStartStream) {
		this.autoStartStream = autoStartStream;
	}

	public boolean isFullScreenMain() {
		return fullScreenMain;
	}
	public void setFullScreenMain(boolean fullScreenMain) {
		this.fullScreenMain = fullScreenMain;
	}
	public boolean isFullScreenChart() {
		return fullScreenChart;
	}
	public void setFullScreenChart(boolean fullScreenChart) {
		this.fullScreenChart = fullScreenChart;
	}
	public double getTimelineArchiveStartZoom() {
		return timelineArchiveStartZoom;
	}
	public void setTimelineArchiveStartZoom(double timelineArchiveStartZoom) {
		this.timelineArchiveStartZoom = timelineArchiveStartZoom;
	}
	public double getTimelineLiveStartZoom() {
		return timelineLiveStartZoom;
	}
	public void setTimelineLiveStartZoom(double timelineLiveStartZoom) {
		this.timelineLiveStartZoom = timelineLiveStartZoom;
	}

	public XAxisModes getxAxisMode() {
		return xAxisMode;
	}

	public void setxAxisMode(XAxisModes xAxisMode) {
		this.xAxisMode = xAxisMode;
	}
	
	/**
	 * The property object itself is not written to XML. Its value is saved through the plain
	 * getxAxisTimeUnits/setxAxisTimeUnits pair, and setting the value that way notifies listeners
	 * bound to this property.
	 */
	@XmlTransient
	private ObjectProperty<TimeUnits> xAxisTimeUnitsProperty = new SimpleObjectProperty(TimeUnits.MICROSECONDS);
	
	public TimeUnits getxAxisTimeUnits() {
		return xAxisTimeUnitsProperty.get();
	}

	public void setxAxisTimeUnits(TimeUnits xAxisTimeUnits) {
		this.xAxisTimeUnitsProperty.set(xAxisTimeUnits);
	}

	@XmlTransient
	public ObjectProperty<TimeUnits> getxAxisTimeUnitsProperty() {
		return xAxisTimeUnitsProperty;
	}

	/**
	 * Swapping in a new property object leaves any listeners on the old one attached there.
	 */
	public void setxAxisTimeUnitsProperty(ObjectProperty<TimeUnits> xAxisTimeUnitsProperty) {
		this.xAxisTimeUnitsProperty = xAxisTimeUnitsProperty;
	}
	
	/**
	 * Backed by a field declared further down, which starts at 0.
	 */
	public int getxAxisTimePrecision() {
		return xAxisTimePrecision;
	}
	public void setxAxisTimePrecision(int xAxisTimePrecision) {
		this.xAxisTimePrecision = xAxisTimePrecision;
	}

	private int xAxisTimePrecision = 0;
	
	public EndRecordingAction getEndRecordingAction() {
		return endRecordingAction;
	}

	public void setEndRecordingAction(EndRecordingAction endRecordingAction) {
		this.endRecordingAction = endRecordingAction;
	}
	
	/**
	 * 256 * 1024 * 1024 = 268435456. It is worked out in int arithmetic and then widened to long.
	 * A bigger product of int literals would overflow before the widening.
	 */
	private long minimumFreeSpace = 256 * 1024 * 1024;

	public long getMinimumFreeSpace() {
		return minimumFreeSpace;
	}

	public void setMinimumFreeSpace(long minimumFreeSpace) {
		this.minimumFreeSpace = minimumFreeSpace;
	}
	
	/**
	 * Starts out as a fresh CSVOptions, so the csvSaveOptions element is present even when nothing
	 * was configured.
	 */
	private CSVOptions csvOptions = new CSVOptions();
	
	@XmlElement(name = "csvSaveOptions")
	public CSVOptions getCsvOptions() {
		return csvOptions;
	}

	public void setCsvOptions(CSVOptions csvOptions) {
		this.csvOptions = csvOptions;
	}

	/**
	 * Replaces any existing grid with new defaults that have Min, Max, Mean and RMS on.
	 */
	public void initStatsGridProperties() {
		setStatsGridProperties(new StatsGridProperties());
	}
	
}
