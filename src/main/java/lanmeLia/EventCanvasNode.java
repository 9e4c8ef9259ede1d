/*
 * Base class for rectangular items placed on a canvas. It holds the position, size, minimum size,
 * colour, visibility and parent canvas, and clamps vertical geometry against the parent's height.
 * EventCanvas calls the empty filter_ methods with each mouse event and draw with its graphics
 * context, so subclasses override them to react and paint; consuming an event stops it reaching
 * later nodes. The vertical setters read the parent canvas, so one must be set before they are
 * called.
 */
package lanmeLia;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Nodes draw on {@link EventCanvas} and return (by event methods)
 * {@link MouseEvent}s for the location of the current point.
 *
 */
public class EventCanvasNode {

	private double x;
	private double y;
	private double width;
	private double height;

	protected double minHeight = 0;
	protected double minWidth = 0;

	protected EcnColor color = new EcnColor();

	private boolean visible = false;

	protected Canvas parentCanvas = null;

	public EventCanvasNode(Canvas parentCanvas) {
		this.setParentCanvas(parentCanvas);
	}

	public EventCanvasNode(Canvas parentCanvas, Point2D p1, Point2D p2) {
		this.setParentCanvas(parentCanvas);
		setDimensions(p1, p2);
	}

	/**
	 * Two corner points in any order become a top-left position plus a size. Y is set before the
	 * height because setHeight clips against the current y. For p1 (50, 80) and p2 (20, -10), the
	 * node gets x 20, width 30, y 0 and height 80.
	 */
	public void setDimensions(Point2D p1, Point2D p2) {
		// use bottom and top as p2 (mouse event on this canvas) could have origin
		// anywhere.
		if (p1.getX() <= p2.getX()) {
			this.setX(p1.getX());
			this.setWidth(p2.getX() - p1.getX());
		} else {
			this.setX(p2.getX());
			this.setWidth(p1.getX() - p2.getX());
		}

		if (p1.getY() <= p2.getY()) {
			this.setY(p1.getY());
			this.setHeight(p2.getY() - p1.getY());
		} else {
			// an end point above the canvas top stops the node at the top
			this.setY(Math.max(0, p2.getY()));
			this.setHeight(p1.getY() - Math.max(0, p2.getY()));
		}
	}

	public double getX() {
		return x;
	}

	/**
	 * The cast truncates toward zero, so 12.7 becomes 12 and -3.5 becomes -3; negative values are
	 * accepted.
	 */
	public void setX(double x) {
		// TODO limit to parent canvas
		this.x = (int) x;
	}

	public double getY() {
		return y;
	}

	/**
	 * A value outside 0 to the parent height is rejected: y keeps its old value and false is
	 * returned.
	 */
	public boolean setY(double y) {
		if (y >= 0 && y <= this.parentCanvas.heightProperty().get()) {
			this.y = (int) y;
			return true;
		} else
			return false;
	}

	public double getWidth() {
		return width;
	}

	/**
	 * A width smaller than minWidth is raised to it; unlike x, y and height, the width is not
	 * truncated.
	 */
	public void setWidth(double w) {
		if (w >= minWidth) {
			this.width = w;
		} else {
			this.width = minWidth;
		}
	}

	public double getHeight() {
		return height;
	}

	/**
	 * A negative height becomes 0, a height reaching past the canvas bottom is cut to end there,
	 * and the result is truncated; below minHeight it is raised to minHeight, which may then pass
	 * the bottom. With a 300-high canvas and y 250, a request of 100 gives 50.
	 */
	public void setHeight(double h) {
		if (h < 0)
			h = 0;
		if (h + this.getY() > this.parentCanvas.heightProperty().get()) {
			h = this.parentCanvas.heightProperty().get() - this.getY();
		}

		if (h >= minHeight) {
			this.height = (int) h;
		} else {
			this.height = minHeight;
		}

	}

	public double getLeft() {
		return this.getX();
	}

	public double getRight() {
		return this.getLeft() + this.getWidth();
	}

	@Deprecated
	public void draw(GraphicsContext gc, Color c, double alpha) {
	}

	public void draw(GraphicsContext gc) {
	}

	/**
	 * All four edges count as inside.
	 */
	public boolean isPointInArea(double x, double y) {
		if (x <= (getX() + getWidth()) && x >= getX() && y <= (getY() + getHeight()) && y >= getY()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPointInArea(Point2D p) {
		return isPointInArea(p.getX(), p.getY());
	}

	public Color getColor() {
		return color.color;
	}

	public void setColor(Color color) {
		this.color.color = color;
	}

	/**
	 * The current value is copied, and a listener keeps it up to date afterwards; each call adds
	 * another listener to the property.
	 */
	public void setColor(ObjectProperty<Color> opColor) {
		this.color.color = opColor.get();
		addColorChangeEvent(opColor, color);
	}

	protected void addColorChangeEvent(ObjectProperty<Color> opColor, final EcnColor color) {
		opColor.addListener(new ChangeListener<Color>() {

			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				color.color = newValue;
			}
		});
	}

	public double getAlpha() {
		return color.alpha;
	}

	public void setAlpha(double alpha) {
		this.color.alpha = alpha;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void rescaleInX(double factor) {
		this.setX(this.getX() * factor);
		this.setWidth(this.getWidth() * factor);
	}

	/**
	 * Scaling goes through the setters, so truncation and limits apply. If the scaled y falls
	 * outside the canvas, y stays put and the height is then clipped against that old y.
	 */
	public void rescaleInY(double factor) {
		this.setY(this.getY() * factor);
		this.setHeight(this.getHeight() * factor);
	}

	public Canvas getParentCanvas() {
		return parentCanvas;
	}

	public void setParentCanvas(Canvas parentCanvas) {
		this.parentCanvas = parentCanvas;
	}

	/*
	 * event handlers
	 */
	public void filter_DRAG_DETECTED(MouseEvent event) {
	}

	public void filter_MOUSE_CLICKED(MouseEvent event) {
	}

	public void filter_MOUSE_DRAGGED(MouseEvent event) {
	}

	public void filter_MOUSE_ENTERED(MouseEvent event) {
	}

	public void filter_MOUSE_EXITED(MouseEvent event) {
	}

	public void filter_MOUSE_MOVED(MouseEvent event) {
	}

	public void filter_MOUSE_PRESSED(MouseEvent event) {
	}

	public void filter_MOUSE_RELEASED(MouseEvent event) {
	}
}
