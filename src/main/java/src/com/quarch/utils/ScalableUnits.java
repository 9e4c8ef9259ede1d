package src.com.quarch.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Units that scale by powers of 1000 through an SI prefix: "uA" one step up is "mA", two steps
 * "A". A units string is read as a prefix and base units ("mV" is "m" and "V"); forceBaseUnits
 * takes a string as base units with no prefix.
 */
public class ScalableUnits {

	private static final List<String> prefixes = Arrays.asList("p", "n", "u", "m", "", "k", "M", "G", "T");
	private static final int noPrefix = prefixes.indexOf("");

	private String units = "";
	private String shortUnits = "";
	private String baseUnits = "";
	private int prefixIdx = noPrefix;
	private long maxDivisor = 1000L * 1000L * 1000L;
	private boolean usePrefixStr = true;
	private boolean fractional = false;
	private ArrayList<UnitsFormatRecord> unitsList = null;

	public ScalableUnits() {
	}

	public ScalableUnits(String units) {
		setUnits(units);
		setBaseUnits(units);
	}

	public ScalableUnits(String units, double maxDivisor) {
		this(units);
		setMaxDivisor((long) maxDivisor);
	}

	public ScalableUnits(ScalableUnits src) {
		units = src.units;
		shortUnits = src.shortUnits;
		baseUnits = src.baseUnits;
		prefixIdx = src.prefixIdx;
		maxDivisor = src.maxDivisor;
		usePrefixStr = src.usePrefixStr;
		fractional = src.fractional;
	}

	/**
	 * A copy whose values keep their fractional digits in every unit, as means and RMS values
	 * need.
	 */
	public ScalableUnits(ScalableUnits src, boolean fractional) {
		this(src);
		this.fractional = fractional;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getShortUnits() {
		return shortUnits;
	}

	public void setShortUnits(String shortUnits) {
		this.shortUnits = shortUnits;
	}

	/**
	 * Splits units into a prefix and the base units; a string too short for a prefix, or not
	 * starting with one, is all base units.
	 */
	public void setBaseUnits(String units) {
		prefixIdx = noPrefix;
		baseUnits = units;
		if (units != null && units.length() > 1) {
			int idx = prefixes.indexOf(units.substring(0, 1));
			if (idx >= 0) {
				prefixIdx = idx;
				baseUnits = units.substring(1);
			}
		}
		unitsList = null;
	}

	public void forceBaseUnits(String baseUnits) {
		this.baseUnits = baseUnits;
		prefixIdx = noPrefix;
		unitsList = null;
	}

	/**
	 * The largest divisor the units list offers; e.g. 1E06 on "uS" gives uS, mS and S.
	 */
	public void setMaxDivisor(long maxDivisor) {
		this.maxDivisor = maxDivisor;
		unitsList = null;
	}

	public boolean isUsePrefixStr() {
		return usePrefixStr;
	}

	public void setUsePrefixStr(boolean usePrefixStr) {
		this.usePrefixStr = usePrefixStr;
		unitsList = null;
	}

	/**
	 * The units unitModifier steps of 1000 above these units; past the prefix list the units stay
	 * as they are.
	 */
	public String getUnitsStringFor(int unitModifier) {
		int idx = prefixIdx + unitModifier;
		if (unitModifier == 0 || idx < 0 || idx >= prefixes.size()) {
			return units;
		}
		return prefixes.get(idx) + baseUnits;
	}

	/**
	 * The units for values divided by scaleFactor, a power of 1000 (1, 1E3, 1E6 ...).
	 */
	public String getUnitsStringFor(double scaleFactor) {
		if (scaleFactor <= 0) {
			return units;
		}
		return getUnitsStringFor((int) Math.round(Math.log10(scaleFactor) / 3.0));
	}

	/**
	 * One entry per step of 1000 up to the max divisor, or the units alone when prefixes are off.
	 */
	public ArrayList<UnitsFormatRecord> getUnitsList() {
		if (unitsList == null) {
			unitsList = new ArrayList<UnitsFormatRecord>();
			double divisor = 1.0;
			for (int k = 0; k == 0 || (usePrefixStr && divisor <= maxDivisor && prefixIdx + k < prefixes.size()); k++) {
				String pattern = (k == 0 && !fractional) ? "#0" : "#0.000";
				unitsList.add(new UnitsFormatRecord(getUnitsStringFor(k), divisor, pattern));
				divisor *= 1000.0;
			}
		}
		return unitsList;
	}

	public void setUnitsList(ArrayList<UnitsFormatRecord> unitsList) {
		this.unitsList = unitsList;
	}
}
