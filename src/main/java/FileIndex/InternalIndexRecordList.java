/*
 * Holds index records in a public list that callers fill directly.
 */
package FileIndex;

import java.util.ArrayList;

public class InternalIndexRecordList
{
	public ArrayList<InternalIndexRecord> list = new ArrayList<InternalIndexRecord>();
}
