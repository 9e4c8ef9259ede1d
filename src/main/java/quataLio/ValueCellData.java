/*
 * A right-aligned value cell whose strings show "-----" for an end cell and "?" while notSet
 * holds; otherwise CellDataBase formats the value.
 */
package quataLio;

import src.com.quarch.utils.UnitsFormatRecord;

public class ValueCellData extends CellDataBase {

	public static final String textStyle = "-fx-alignment: CENTER-RIGHT;";

	public boolean endCell = false;

	// constructors
	public ValueCellData() {
	}

	public ValueCellData(CellDataBase copy) {
		super(copy);
	}

	/**
	 * endCell is checked before notSet, so an end cell shows dashes even when unset.
	 */
	public String getValueString(){
		if(endCell) return "-----";
		if(notSet) return "?";
		return super.getValueString();
	}	
	
	public String getValueString(UnitsFormatRecord unitsFormatRecord){
		if(endCell) return "-----";
		if(notSet) return "?";
		return super.getValueString(unitsFormatRecord);
	}		


	/**
	 * Only sets the flag, so the cell shows "?" unless it is an end cell.
	 */
	@Override
	public void invalidateData() {
		notSet = true;
	}
}
