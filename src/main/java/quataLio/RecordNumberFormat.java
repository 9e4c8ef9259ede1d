package quataLio;

import properties.AppProperties;

import src.com.quarch.utils.TimeUnits;

/**
 * Shows a record as its time from the start of the recording, in the X axis time units and
 * precision of the settings; the offset is subtracted from the record number first.
 */
public class RecordNumberFormat {

	private final long recNoOffset;

	public RecordNumberFormat(long recNoOffset) {
		this.recNoOffset = recNoOffset;
	}

	/**
	 * An unset record (-1) is shown as "?".
	 */
	public String format(long recNo, long samplePeriodUS) {
		if (recNo < 0) {
			return "?";
		}
		TimeUnits units = AppProperties.getInstance().getxAxisTimeUnits();
		double time = (double) (recNo - recNoOffset) * samplePeriodUS / units.getUsOrder();
		return String.format("%." + AppProperties.getInstance().getxAxisTimePrecision() + "f %s", time, units.getText());
	}
}
