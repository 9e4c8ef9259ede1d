package quataLio;

import java.util.Comparator;

/**
 * Orders cells by value; an empty cell sorts first.
 */
public class CellDataBaseComparator implements Comparator<CellDataBase> {

	@Override
	public int compare(CellDataBase a, CellDataBase b) {
		if (a == null || b == null) {
			return (a == null) ? ((b == null) ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}
}
