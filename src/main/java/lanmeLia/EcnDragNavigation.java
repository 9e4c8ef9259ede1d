/*
 * Draws a translucent rectangle with four small corner squares on a canvas and classifies points
 * against it. A caller can use this to tell a corner, a side strip or the body apart and pick a
 * resize or move cursor. The overridden geometry setters run the base class limits and then
 * publish, through JavaFX properties, both the value asked for and the value actually applied.
 * Drawing and hit testing share cornerHalfWidth and the same corner positions, so the squares
 * painted match the areas tested. The chosen cursor is only stored and returned here.
 */
package lanmeLia;

import belbeVel.Edges;
import belbeVel.Quadrents;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Paint;

public class EcnDragNavigation extends EventCanvasNode {

	// requested values (before any limits of the base node are applied)
	public DoubleProperty vXPosProperty = new SimpleDoubleProperty();
	public DoubleProperty vYPosProperty = new SimpleDoubleProperty();
	public DoubleProperty vWidthProperty = new SimpleDoubleProperty();
	public DoubleProperty vHeightProperty = new SimpleDoubleProperty();

	// values actually applied to the node
	public DoubleProperty xPosProperty = new SimpleDoubleProperty();
	public DoubleProperty yPosProperty = new SimpleDoubleProperty();
	public DoubleProperty widthProperty = new SimpleDoubleProperty();
	public DoubleProperty heightProperty = new SimpleDoubleProperty();

	public boolean dragging = false;

	/**
	 * Only half of this width is used for the drawn squares and the hit areas, so the default 15
	 * gives 7.5-pixel corner squares; cornerHalfWidth must change together with it, which
	 * setCornerWidth does.
	 */
	private double cornerWidth = 15; // width of each corner in both x,y directions
	private double cornerHalfWidth = cornerWidth / 2;

	private Cursor cursor = Cursor.DEFAULT;

	/**
	 * A null p2 stretches the node to the canvas's bottom-right corner, so passing (0, 0) and null
	 * covers the whole canvas. The one-argument super constructor is used so that setDimensions
	 * runs the overridden setters after the property fields above are initialised; with the
	 * three-argument one they would still be null.
	 */
	public EcnDragNavigation(Canvas parentCanvas, Point2D p1, Point2D p2) {
		super(parentCanvas);
		if (p2 == null) {
			p2 = new Point2D(parentCanvas.getWidth(), parentCanvas.getHeight());
		}
		setDimensions(p1, p2);

		// The minimum size is set only after setDimensions, so the initial rectangle is not held
		// to it; later setWidth and setHeight calls clamp to 30 by 30 with the default corner
		// width.
		this.minWidth = this.getCornerWidth() * 2;
		this.minHeight = this.minWidth;
	}

	@Override
	public void setX(double x) {
		super.setX(x);
		xPosProperty.set(this.getX());
		vXPosProperty.set(x);
	}

	@Override
	public boolean setY(double y) {
		if (super.setY(y)) {
			yPosProperty.set(this.getY());
			vYPosProperty.set(y);
			return true;
		} else
			return false;
	}

	@Override
	public void setWidth(double w) {
		if (this.getWidth() != w) {
			super.setWidth(w);
		}
		widthProperty.set(this.getWidth());
		vWidthProperty.set(w);
	}

	@Override
	public void setHeight(double h) {
		super.setHeight(h);

		heightProperty.set(this.getHeight());
		vHeightProperty.set(h);

	}

	public double getVX() {
		return this.vXPosProperty.get();
	}

	public double getVY() {
		return this.vYPosProperty.get();
	}

	public double getVHeight() {
		return this.vHeightProperty.get();
	}

	public double getVWidth() {
		return this.vWidthProperty.get();
	}

	public double getCornerWidth() {
		return cornerWidth;
	}

	/**
	 * minWidth and minHeight, derived from the corner width in the constructor, are not recomputed
	 * here.
	 */
	public void setCornerWidth(double cornerWidth) {
		this.cornerWidth = cornerWidth;
		this.cornerHalfWidth = this.getCornerWidth() / 2;
	}

	@Override
	public void draw(GraphicsContext gc) {
		Paint savePaint = gc.getFill();
		double saveAlpha = gc.getGlobalAlpha();

		gc.setFill(color.color);
		gc.setGlobalAlpha(color.alpha);

		double w = this.getWidth();
		double h = this.getHeight();

		gc.fillRect(this.getX(), this.getY(), w, h);

		gc.setGlobalAlpha(0.2);

		Point2D tl = new Point2D(this.getX(), this.getY());
		Point2D bl = new Point2D(this.getX(), this.getY() + h);
		Point2D tr = new Point2D(this.getX() + w, this.getY());
		Point2D br = new Point2D(this.getX() + w, this.getY() + h);

		// Quadrent II
		gc.fillRect(tl.getX(), tl.getY(), cornerHalfWidth, cornerHalfWidth);
		// Quadrent III
		gc.fillRect(bl.getX(), bl.getY() - cornerHalfWidth, cornerHalfWidth, cornerHalfWidth);
		// Quadrent I
		gc.fillRect(tr.getX() - cornerHalfWidth, tr.getY(), cornerHalfWidth, cornerHalfWidth);
		// Quadrent IV
		gc.fillRect(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth, cornerHalfWidth, cornerHalfWidth);

		gc.setFill(savePaint);
		gc.setGlobalAlpha(saveAlpha);
	}

	/**
	 * Both bounds are inclusive; r1 must be the top-left and r2 the bottom-right corner, and with
	 * them swapped no point matches.
	 */
	private boolean isPointInArea(Point2D r1, Point2D r2, Point2D p) {
		if (p.getX() >= r1.getX() && p.getX() <= r2.getX() && p.getY() >= r1.getY() && p.getY() <= r2.getY())
			return true;
		else
			return false;
	}

	/**
	 * X and Y are set separately, so if the new y falls outside the canvas only the horizontal
	 * move takes effect.
	 */
	public void moveBy(double deltaX, double deltaY) {
		this.setX(this.getX() + deltaX);
		this.setY(this.getY() + deltaY);
	}

	public Quadrents isPointInActiveQuadrent(Point2D p) {
		return _isPointInActiveQuadrent(p);
	}

	public Quadrents isPointInActiveQuadrent(double x, double y) {
		return isPointInActiveQuadrent(new Point2D(x, y));
	}

	/**
	 * The corner squares are tested in a fixed order: top-left, bottom-left, top-right, then
	 * bottom-right. The first hit wins, so where squares touch or overlap on a very small node,
	 * the earlier one takes the shared points. A point in no square gives qUnk.
	 */
	private Quadrents _isPointInActiveQuadrent(Point2D p) {
		Point2D tl = new Point2D(this.getX(), this.getY());
		Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
		Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
		Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());

		if (this.isPointInArea(tl, new Point2D(tl.getX() + cornerHalfWidth, tl.getY() + cornerHalfWidth), p)) {
			return Quadrents.qII;
		} else if (this.isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth),
				new Point2D(bl.getX() + cornerHalfWidth, bl.getY()), p)) {
			return Quadrents.qIII;
		} else if (this.isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()),
				new Point2D(tr.getX(), tr.getY() + cornerHalfWidth), p)) {
			return Quadrents.qI;
		} else if (this.isPointInArea(new Point2D(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth), br, p)) {
			return Quadrents.qIV;
		} else
			return Quadrents.qUnk;
	}

	public Edges isPointOnEdge(Point2D p) {
		return _isPointOnEdge(p);
	}

	public Edges isPointOnEdge(double x, double y) {
		return isPointOnEdge(new Point2D(x, y));
	}

	/**
	 * Corner squares are checked before the side strips, because each strip is cornerHalfWidth
	 * deep, spans a full side and contains two corners. The strips come before the whole
	 * rectangle, which gives eCentre. For a node at (100, 50) sized 200 by 100 with half width
	 * 7.5: (103, 53) is eTopLeft, (103, 120) is eLeft, (150, 53) is eTop and (150, 100) is
	 * eCentre. A point outside gives eUnk.
	 */
	private Edges _isPointOnEdge(Point2D p) {
		Point2D tl = new Point2D(this.getX(), this.getY());
		Point2D bl = new Point2D(this.getX(), this.getY() + this.getHeight());
		Point2D tr = new Point2D(this.getX() + this.getWidth(), this.getY());
		Point2D br = new Point2D(this.getX() + this.getWidth(), this.getY() + this.getHeight());

		if (this.isPointInArea(tl, new Point2D(tl.getX() + cornerHalfWidth, tl.getY() + cornerHalfWidth), p)) {
			return Edges.eTopLeft;
		} else if (this.isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth),
				new Point2D(bl.getX() + cornerHalfWidth, bl.getY()), p)) {
			return Edges.eBottomLeft;
		} else if (this.isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()),
				new Point2D(tr.getX(), tr.getY() + cornerHalfWidth), p)) {
			return Edges.eTopRight;
		} else if (this.isPointInArea(new Point2D(br.getX() - cornerHalfWidth, br.getY() - cornerHalfWidth), br, p)) {
			return Edges.eBottomRight;
		} else if (this.isPointInArea(tl, new Point2D(bl.getX() + cornerHalfWidth, bl.getY()), p)) {
			return Edges.eLeft;
		} else if (this.isPointInArea(new Point2D(tr.getX() - cornerHalfWidth, tr.getY()), br, p)) {
			return Edges.eRight;
		} else if (this.isPointInArea(tl, new Point2D(tr.getX(), tr.getY() + cornerHalfWidth), p)) {
			return Edges.eTop;
		} else if (this.isPointInArea(new Point2D(bl.getX(), bl.getY() - cornerHalfWidth), br, p)) {
			return Edges.eBottom;
		} else if (this.isPointInArea(tl, br, p)) {
			return Edges.eCentre;
		} else
			return Edges.eUnk;
	}

	public Cursor setCursorForRegion(MouseEvent event) {
		return _setCursorForRegion(event);
	}

	private Cursor _setCursorForRegion(MouseEvent event) {
		// The event's local x and y are used, so the event must be in the same coordinate space as
		// the node's geometry, which is the canvas's.
		Edges edge = this.isPointOnEdge(new Point2D(event.getX(), event.getY()));
		switch (edge) {
		case eTop:
			this.setCursor(Cursor.N_RESIZE);
			break;
		case eBottom:
			this.setCursor(Cursor.S_RESIZE);
			break;
		case eLeft:
			this.setCursor(Cursor.W_RESIZE);
			break;
		case eRight:
			this.setCursor(Cursor.E_RESIZE);
			break;
		case eTopLeft:
			this.setCursor(Cursor.NW_RESIZE);
			break;
		case eBottomLeft:
			this.setCursor(Cursor.SW_RESIZE);
			break;
		case eTopRight:
			this.setCursor(Cursor.NE_RESIZE);
			break;
		case eBottomRight:
			this.setCursor(Cursor.SE_RESIZE);
			break;
		case eCentre:
			this.setCursor(Cursor.MOVE);
			break;
		default:
			this.setCursor(Cursor.DEFAULT);
			break;
		}

		return this.getCursor();
	}

	public Cursor getCursor() {
		return cursor;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
}
