/*
 * Classifies a drag between two points by the result of Quadrents.getSwipeQuadrent; a null point
 * makes every test false. A qI or qIV result counts as zoom, any other result counts as zoom
 * reset, and sLeft or sRight counts as horizontal.
 */
package belbeVel;

import javafx.geometry.Point2D;

public class ChartGestures {
	public static boolean isChartDragZoom (javafx.geometry.Point2D p1, javafx.geometry.Point2D p2) {
		boolean retVal = false;
		if ((p1 == null) || (p2 == null)) return false;
		
		retVal = (Quadrents.getSwipeQuadrent(p1, p2) ==  Quadrents.qIV || Quadrents.getSwipeQuadrent(p1, p2) ==  Quadrents.qI);
		
		return retVal;
	}
	
	public static boolean isChartDragZoomReset (javafx.geometry.Point2D p1, javafx.geometry.Point2D p2) {
		boolean retVal = false;
		if ((p1 == null) || (p2 == null)) return false;
	
		retVal = !isChartDragZoom (p1, p2);
		
		return retVal;
	}

	public static boolean isChartDragHorizontal (Point2D p1, Point2D p2) {
		boolean retVal = false;
		if ((p1 == null) || (p2 == null)) return false;
		
		Quadrents quad = Quadrents.getSwipeQuadrent(p1, p2);
		retVal =  (quad == Quadrents.sLeft || quad == Quadrents.sRight);
		
		return retVal;
	}
}
