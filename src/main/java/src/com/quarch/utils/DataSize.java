package src.com.quarch.utils;

import java.text.DecimalFormat;

/**
 * A byte count shown as a value and a unit in steps of 1024, e.g. 268435456 as "256" " MB".
 */
public class DataSize {

	public static final String[] unitsList = { " B", " KB", " MB", " GB", " TB" };

	public String valueStr;
	public String units;

	public DataSize(long bytes) {
		double value = bytes;
		int idx = 0;
		while (value >= 1024 && idx < unitsList.length - 1) {
			value /= 1024;
			idx++;
		}
		valueStr = new DecimalFormat("0.##").format(value);
		units = unitsList[idx];
	}

	/**
	 * The bytes in value units; units is one of unitsList, with or without its leading space. An
	 * unknown unit counts as bytes.
	 */
	public static double getRawValue(int value, String units) {
		double raw = value;
		for (String u : unitsList) {
			if (u.trim().equals(units.trim())) {
				return raw;
			}
			raw *= 1024;
		}
		return value;
	}
}
