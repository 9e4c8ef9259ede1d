package quataLio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of the statistics grid as consecutive regions: each row ends where the next one
 * starts, and the recording end row ends nowhere.
 */
public class DataRange {

	private final List<RegionCellData> rows = new ArrayList<RegionCellData>();
	private boolean initialised = false;

	public synchronized void setInitialised(boolean initialised) {
		this.initialised = initialised;
	}

	public synchronized void add(RegionCellData row) {
		rows.add(row);
	}

	public synchronized void remove(RegionCellData row) {
		rows.remove(row);
	}

	/**
	 * Sets each row's end to the start of the row after it.
	 */
	public synchronized void fullRefresh() {
		if (!initialised) {
			return;
		}
		rows.sort(Comparator.comparingLong(RegionCellData::getRangeStartRecordNumber));
		for (int i = 0; i + 1 < rows.size(); i++) {
			if (!rows.get(i).isDefaultEnd()) {
				rows.get(i).setRangeEndRecordNumber(rows.get(i + 1).getRangeStartRecordNumber());
			}
		}
	}
}
