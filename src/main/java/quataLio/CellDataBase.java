package quataLio;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import src.com.quarch.utils.UnitsFormatRecord;

public class CellDataBase implements Comparable<CellDataBase>, CharSequence {
	
	protected static final String dashedNAString = "-----";
		
	private double value;
	
	/**
	 * Cleared only by setValue; the constructors leave it true even when given a value.
	 */
	public boolean notSet = true;  // flag to indicate if base values undefined
	
	public static final String textStyle = "-fx-alignment: CENTER-RIGHT;";
	/**
	 * For example, 1.5 formats as "1.500" and 0.25 as "0.250".
	 */
	NumberFormat formatter = new DecimalFormat("#0.000");
	
	private Map<String, CellDataBase>   parentRow = null;
	
	private RegionCellData parentRegionCell = null;
		
	private String refTitleText = null;
	
		
	
	public CellDataBase() {
	}	

	/**
	 * Copies only the value, so notSet stays true and the parent links and title are not carried
	 * over.
	 */
	public CellDataBase( CellDataBase c) {
		value = c.value;
	}	
	
	public CellDataBase( double value ) {
		this.value = value;
	}
	
	@Override
	public char charAt(int index) {
		// Each CharSequence call reformats the value, so indices stay consistent only while the
		// value is unchanged.
		return this.getValueString().charAt(index);
	}

	@Override
	public int length() {
		return this.getValueString().length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return this.getValueString().subSequence(start, end);
	}
	
	public void invalidateData() {
		// pass;  subclass must override if there is anything to do
	}

	
	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
		notSet = false;
	}
	
	public String getValueString() {
		
		// trap max values for differentiation
		
		double d = getValue();
		
		// These sentinels are finite, so without this check they would print as huge numbers
		// rather than distinct labels.
		if (d == Double.MAX_VALUE) return "MAX_DOUBLE";
		if (d == -Double.MAX_VALUE) return "-MAX_DOUBLE";
		
		// NaN and both infinities show as dashes.
		return Double.isFinite(d) ?
			formatter.format( d )
			:
			dashedNAString;
	}

	@Override
	public int compareTo(CellDataBase o) {
		int rval = 0;			
		// Double.compare sorts NaN above positive infinity and -0.0 below 0.0.
		rval = Double.compare(getValue(), o.getValue() );
		return rval;			
	}

	protected Map<String, CellDataBase> getParentRow() {
		return parentRow;
	}

	protected void setParentRow(Map<String, CellDataBase> parentRow) {
		this.parentRow = parentRow;
	}

	protected RegionCellData getParentRegionCell() {
		return parentRegionCell;
	}

	protected void setParentRegionCell(RegionCellData parentRegionCell) {
		this.parentRegionCell = parentRegionCell;
	}

	protected String getRefTitleText() {
		return refTitleText;
	}

	protected void setRefTitleText(String refTitleText) {
		this.refTitleText = refTitleText;
	}

	/**
	 * Applies format information to the returned value
	 * @param unitsFormatRecord format to apply; if null the default format is used
	 * @return the formatted value, or a dashed string if the value is not finite
	 */
	public String getValueString( UnitsFormatRecord unitsFormatRecord ) {
		
		// Only this null path traps the MAX_DOUBLE sentinels.
		if ( unitsFormatRecord == null) 
			return getValueString();
		
		double d =getValue();
		return Double.isFinite(d) ?
				unitsFormatRecord.format( d )
				:
				dashedNAString;
	}
}
