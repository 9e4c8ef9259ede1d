package application;

import javafx.geometry.Point2D;

/**
 * Undo record for one zoom step. It holds either a screen drag (start and end points) or a record
 * range with an optional full reset and zoom.
 */
public class ZoomUndoEntry {
	boolean fullReset = false;
	double zoom = 1.0;
	long startRec, endRec;
	public boolean actioned = false;

	Point2D startPoint = null;
	Point2D endPoint = null;
	
	/** Sometimes we want to back up the undo record */
	public ZoomUndoEntry( ZoomUndoEntry zue )
	{
		// Only the reset flag, the record range and the zoom are copied. The points stay null and
		// actioned starts false.
		this.fullReset = zue.fullReset;
		this.startRec = zue.startRec;
		this.endRec = zue.endRec;
		this.zoom = zue.zoom;
	}
	
	/** Events are recorded as points on the screen */
	public ZoomUndoEntry(Point2D startPoint, Point2D endPoint)
	{
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	/** Full reset events record the record range and zoom */
	public ZoomUndoEntry(boolean fullReset, long startRec, long endRec, double zoom)
	{
		this.fullReset = fullReset;
		this.startRec = startRec;
		this.endRec = endRec;
		this.zoom = zoom;
	}

	/** record start and end recordings */
	public ZoomUndoEntry(long startRec, long endRec)
	{
		this.startRec = startRec;
		this.endRec = endRec;
	}

	public void debugPrint(String prefix){
		System.out.println(prefix + " " + Long.toString(startRec) + " " + Long.toString(endRec) + " " + Double.toString(zoom) + " " + Boolean.toString(fullReset));   
	}   
};
