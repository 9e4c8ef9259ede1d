/*
 * Holds references to the five columns of one channel's table, each typed by the value it shows.
 */
package pattern;

import javafx.scene.control.TableColumn;

import src.com.quarch.utils.TimeUnits;

/**
 * The columns of one channel's pattern table.
 */
public class PatternTableColumns {
	public TableColumn<PatternEntry, Integer> idx;
	public TableColumn<PatternEntry, Integer> time;
	public TableColumn<PatternEntry, TimeUnits> timeUnits;
	public TableColumn<PatternEntry, Integer> voltage;
	public TableColumn<PatternEntry, Boolean> interpolate;
}
