/*
 * A right-pointing triangular marker placed at the inner chart rectangle's left edge plus a fixed
 * offset and dragged only vertically. beginDrag must run before doDrag, since doDrag measures from
 * the scene y and translation it records. The vertical position lives in translateY, clamped to
 * [0, height] while dragging and rescaled proportionally by boundsChange when the chart is
 * resized.
 */
package BrireBex;

import belbeVel.Chart2dInnerRect;

import javafx.beans.property.ObjectProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

public class YWidget extends Polygon {
	
	private static final double shapeWidth = 10d;
	private static final double shapeHeight = 10d;
	private double offset;
	private double orgSceneY;
	private double orgTranslateY;
	private Chart2dInnerRect lastIrect;
	
	public YWidget(Chart2dInnerRect irect, double YOffset, double y) {
		
		lastIrect = irect;
		offset = YOffset;
		setLayoutX(lastIrect.left + offset);
		setLayoutY(y);
		// Vertices (0,0), (0,10) and (10,5): a triangle pointing right.
		this.getPoints().addAll(new Double[] {
				0d, 0d,
				0d, shapeHeight,
				shapeWidth, getHalfHeight()
		});
		
	}
	
	public static double getWidth() {
		return shapeWidth;
	}
	
	public static double getHeight() {
		return shapeHeight;
	}
	
	public static double getHalfWidth() {
		return shapeWidth / 2d;
	}
	
	public static double getHalfHeight() {
		return shapeHeight / 2d;
	}

	public void beginDrag(MouseEvent event) {
		orgSceneY = event.getSceneY();
		// The event source must be a Shape, or the cast throws.
		orgTranslateY = ((Shape) (event.getSource())).getTranslateY();
	}

	public void doDrag(MouseEvent event, Chart2dInnerRect crec) {
		
		if (crec == null) {
			return;
		}
			
		// Measured from the drag start, not the last event: starting at scene y 100 with translate
		// 20, a pointer at 130 gives 50 before clamping.
		double offsetY = event.getSceneY() - orgSceneY;
		double newTranslateY = orgTranslateY + offsetY;
		
		if (newTranslateY < 0.0) {
			newTranslateY = 0.0;
		} else if (newTranslateY > crec.height) {
			newTranslateY = crec.height;
		}

		((Shape) (event.getSource())).setTranslateY(newTranslateY);
		
	}

	public void boundsChange(Chart2dInnerRect newIrect) {
		// if the bounds change, then reposition the shape on the X axis, scale its Y position
		// to the new height, and set last Irect to new rect
		if (newIrect != lastIrect) {
			setLayoutX(newIrect.left + offset);
			// Keeps the same fraction of the height: translate 50 in height 200 becomes 75 in
			// height 300.
			setTranslateY(getTranslateY() * newIrect.height / lastIrect.height);
			lastIrect = newIrect;
		}
	}
	
	public void setColor(ObjectProperty<Color> opColor) {
		// Unbound first because setting a bound fill throws.
		if (this.fillProperty().isBound()) {
			this.fillProperty().unbind();
		}
		this.setFill(opColor.get());
		this.fillProperty().bind(opColor);
	}
	
	public Color getColor() {
		return (Color) this.fillProperty().get();
	}
	
}
