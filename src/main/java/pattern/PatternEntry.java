/*
 * Holds one step of a pattern: a time with its unit string, a voltage, an interpolate flag and a
 * plain int index. Every value except the index sits in a JavaFX property, so getters hand out
 * live properties that observers can bind to, and setters update them in place. An entry is built
 * from raw values, copied, or parsed from a comma-separated line, and is written out as a command
 * string or a file string.
 */
package pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PatternEntry {

	private int index;
	private IntegerProperty time;
	private StringProperty timeUnits;
	private IntegerProperty voltage;
	private BooleanProperty interpolate;
	
	public PatternEntry(int index, int time, String timeUnits, int voltage, boolean interpolate){
		this.index = index;
		this.time = new SimpleIntegerProperty(time);
		this.timeUnits = new SimpleStringProperty(timeUnits);
		this.voltage = new SimpleIntegerProperty(voltage);
		this.interpolate = new SimpleBooleanProperty(interpolate);
	}
	
	/**
	 * Builds new property objects from the source's current values, so edits or bindings on the
	 * copy leave the original untouched.
	 */
	public PatternEntry(PatternEntry pe){
		this.index = pe.index;
		this.time = new SimpleIntegerProperty(pe.time.get());
		this.timeUnits = new SimpleStringProperty(pe.timeUnits.get());
		this.voltage = new SimpleIntegerProperty(pe.voltage.get());
		this.interpolate = new SimpleBooleanProperty(pe.interpolate.get());
	}
	
	/**
	 * Expects at least four comma-separated fields: index, time with unit suffix, voltage with a
	 * two-character suffix, and flag; fewer fields throw ArrayIndexOutOfBoundsException and
	 * non-numeric parts throw NumberFormatException.
	 */
	public PatternEntry(String patStr) {
		String fields[] = patStr.split(",");
		index = Integer.parseInt(fields[0].trim());
		
		fields[1] = fields[1].trim();
		// A field containing m or u is taken to end in a two-character unit, e.g. "250mS" gives
		// 250 and "mS". Any other field has only its last character dropped and its unit fixed as
		// "S", e.g. "5S" gives 5.
		if(fields[1].contains("m") || fields[1].contains("u")){ //milli or micro seconds
			String t = fields[1].substring(0, fields[1].length() - 2);
			String u = fields[1].substring(fields[1].length() -2, fields[1].length());
			time = new SimpleIntegerProperty(Integer.parseInt(t));
			timeUnits = new SimpleStringProperty(u);
		}else{//seconds
			String t = fields[1].substring(0, fields[1].length() - 1);
			String u = "S";
			time = new SimpleIntegerProperty(Integer.parseInt(t));
			timeUnits = new SimpleStringProperty(u);
		}
		
		fields[2] = fields[2].trim();
		// The final two characters are discarded, so only what precedes them is parsed as the
		// voltage.
		String t = fields[2].substring(0, fields[2].length() - 2);
		voltage = new SimpleIntegerProperty(Integer.parseInt(t));
			
		fields[3] = fields[3].trim();
		// Case-insensitive, so "TRUE" or "True" sets the flag; any other text, including an empty
		// field, leaves it false.
		if(fields[3].toLowerCase().equals("true")){
			interpolate = new SimpleBooleanProperty(true);
		}else{
			interpolate = new SimpleBooleanProperty(false);
		}
	}
	
	/**
	 * e.g. time 250, unit "mS", voltage 1200 with interpolate set gives "250mS 1200 i"; without
	 * the flag the trailing " i" is left off.
	 */
	public String asCmdString(){
		if(interpolate.get())
			return Integer.toString(time.get())+timeUnits.get()+" "+Integer.toString(voltage.get())+" i";
		else
			return Integer.toString(time.get())+timeUnits.get()+" "+Integer.toString(voltage.get());
	}
	
	/**
	 * Same layout as asCmdString but ends in TRUE or FALSE; it carries no index and no commas.
	 */
	public String asFileString(){
		if(interpolate.get())
			return Integer.toString(time.get())+timeUnits.get()+" "+Integer.toString(voltage.get())+" TRUE";
		else
			return Integer.toString(time.get())+timeUnits.get()+" "+Integer.toString(voltage.get())+" FALSE";
	}
	
	
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns the property object itself, so listeners attached to it see later setTime calls.
	 */
	public IntegerProperty getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time.set(time);
	}

	/**
	 * The int time is widened by the long multiplier, so 3000 with unit "S" gives 3,000,000,000
	 * without int overflow.
	 */
	public long getTimeUS(){
		return time.get() * getTimeMultiplier();
	}
	
	/**
	 * Units are matched exactly: "mS" gives 1000 and "S" gives 1000000, while any other string,
	 * "uS" included, keeps 1.
	 */
	public long getTimeMultiplier(){
		long multiplier = 1;
		if(timeUnits.get().equals("mS"))
			multiplier = 1000;
		else if(timeUnits.get().equals("S"))
			multiplier = 1000000;
		return multiplier;
	}
	
	public StringProperty getTimeUnits() {
		return timeUnits;
	}

	public void setTimeUnits(String timeUnits) {
		this.timeUnits.set(timeUnits);
	}

	public IntegerProperty getVoltage() {
		return voltage;
	}

	public void setVoltage(int voltage) {
		this.voltage.set(voltage);
	}

	public BooleanProperty isInterpolate() {
		return interpolate;
	}

	public void setInterpolate(boolean interpolate) {
		this.interpolate.set(interpolate);
	}
	
	
	
	
}
