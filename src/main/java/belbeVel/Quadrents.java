package belbeVel;

import javafx.geometry.Point2D;

/**
 * Corners of a rectangle (qI top-right, qII top-left, qIII bottom-left, qIV bottom-right) and the
 * directions of a swipe.
 */
public enum Quadrents {
	qI,
	qII,
	qIII,
	qIV,
	qUnk,
	sLeft,
	sRight;

	/**
	 * The direction from p1 to p2 in screen coordinates, where y grows downwards: qI is right and
	 * up, qIV right and down; a swipe with no vertical movement is sLeft or sRight.
	 */
	public static Quadrents getSwipeQuadrent(Point2D p1, Point2D p2) {
		double dx = p2.getX() - p1.getX();
		double dy = p2.getY() - p1.getY();

		if (dx == 0) {
			return qUnk;
		}
		if (dy == 0) {
			return (dx > 0) ? sRight : sLeft;
		}
		if (dx > 0) {
			return (dy < 0) ? qI : qIV;
		}
		return (dy < 0) ? qII : qIII;
	}
}
