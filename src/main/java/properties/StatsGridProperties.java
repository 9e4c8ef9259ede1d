/*
 * Keeps a map from statistic name to an on/off flag, written to XML as the statistics element. The
 * no-argument constructor turns on Min, Max, Mean and RMS.
 */
package properties;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class StatsGridProperties {
	
	public StatsGridProperties() {
		initStatistics();
	}
	
	/**
	 * Builds its own map, so later changes to either object leave the other alone.
	 */
	public StatsGridProperties(StatsGridProperties statsGridProperties) {
		statistics = new HashMap<String,Boolean>();
		statistics.putAll(statsGridProperties.statistics);
	}
	
	/**
	 * Merges rather than replaces: shared keys are overwritten, and keys only this object holds
	 * are kept.
	 */
	public void setFrom(StatsGridProperties srcStatsGridProperties) {
		statistics.putAll(srcStatsGridProperties.statistics);
	}
	
	private void initStatistics() {
		statistics = new HashMap<String,Boolean>();
		this.statistics.put("Min",new Boolean(true));
		this.statistics.put("Max",new Boolean(true));
		this.statistics.put("Mean",new Boolean(true));
		this.statistics.put("RMS",new Boolean(true));
	}
	
	private Map<String, Boolean> statistics;
	@XmlElement(name = "statistics")
	public Map<String, Boolean> getStatistics() {
		return statistics;
	}
	
	/**
	 * Stores the caller's map itself, so changes the caller makes later show up here.
	 */
	public void setStatistics(Map<String, Boolean> statistics) {
		this.statistics = statistics;
	}

}
