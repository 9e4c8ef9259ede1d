package src.com.quarch.utils;

import java.text.DecimalFormat;

/**
 * One choice of display units: the units text and how a raw value is formatted in them.
 */
public class UnitsFormatRecord {

	public String units;

	private final double divisor;
	private final DecimalFormat formatter;

	public UnitsFormatRecord(String units, double divisor, String pattern) {
		this.units = units;
		this.divisor = divisor;
		this.formatter = new DecimalFormat(pattern);
	}

	/**
	 * Formats a value given in the base units, e.g. 1500 uS in "mS" as "1.500".
	 */
	public String format(double value) {
		return formatter.format(value / divisor);
	}
}
