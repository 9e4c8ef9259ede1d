/*
 * A last-in, first-out stack of zoom undo entries. The newest entry sits at the end of the
 * ArrayList, so put appends and take removes from the end. Both take and peek return null on an
 * empty list rather than throwing.
 */
package application;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

/** Handles unlimited zoom backs in a list */
public class ZoomUndoList {
	private List<ZoomUndoEntry> undoList = new ArrayList<ZoomUndoEntry>();
	
	public ZoomUndoEntry take(){
		ZoomUndoEntry retVal = null;
		if( undoList.size() > 0){
			retVal = undoList.get(undoList.size() - 1);
			// Removes by object rather than by index, so this drops the first equal element.
			undoList.remove(retVal);
		}
		return retVal;
	}

	public ZoomUndoEntry peek(){
		ZoomUndoEntry retVal = null;
		if( undoList.size() > 0){
			retVal = undoList.get(undoList.size() - 1);
		}
		return retVal;
	}

	
	public void put(ZoomUndoEntry zue){
		undoList.add(zue);
	}
	
	public int size(){
		return undoList.size();
	}
	
	public void addFullReset(long startRec, long endRec, double zoom){
		put(new ZoomUndoEntry( true, startRec, endRec, zoom ));
	}
	
	public void addRecNumbers(long startRec, long endRec){
		put(new ZoomUndoEntry( startRec, endRec ));
	}

	public void clear() {
		undoList.clear();
	}

	public void add(Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint) {
		put(new ZoomUndoEntry(dragStartMainChartPoint, dragEndMainChartPoint));		
	}

}
