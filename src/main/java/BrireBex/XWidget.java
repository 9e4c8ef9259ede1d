package BrireBex;

import belbeVel.Chart2dInnerRect;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

/**
 * A marker dragged along X inside the chart's inner rect. It can be linked to a second widget that
 * is kept at linkedOffset from this one.
 */
public class XWidget extends Polygon {
	
	public static final double shapeWidth = 10d;
	public static final double shapeHeight = 10d;
	private double offset;
	private double orgSceneX;
	private double orgTranslateX;
	private Chart2dInnerRect lastIrect;
	private boolean isDragging = false;
	private boolean allowDragging = true;
	private XWidget linkedWidget = null;
	private double linkedOffset = 0d;
	
	public DoubleProperty draggedPositionProperty = new SimpleDoubleProperty();
	public DoubleProperty draggedLinkedPositionProperty = new SimpleDoubleProperty();
	
	private LongProperty calculatedRecNumberProperty = new SimpleLongProperty(0l);
	
	public XWidget(Chart2dInnerRect irect, double XOffset, double YOffset) {
		
		lastIrect = irect;
		offset = XOffset;
		// layoutX anchors the marker to the rect's left edge plus offset; translateX is the
		// position within the rect.
		setLayoutX(lastIrect.left + offset);
		if (YOffset >= 0.0d) {
			setLayoutY(YOffset);
		}
		else {
			// vertical pos will be fixed, so offset from top border by the shape height (-1 for borders)
			setLayoutY(lastIrect.top - shapeHeight - 1d);
		}
		
		// The in-range outline is a downward triangle: (0,0), (10,0), (5,10).
		inRangeShape = new Double[] {0d, 0d, shapeWidth, 0d, getHalfWidth(), shapeHeight};
		LHSShape = new Double[] {0d, getHalfHeight(), shapeWidth, shapeHeight, shapeWidth, getHalfHeight(), 20d, shapeHeight, 20d, 0d, shapeWidth, getHalfHeight(), shapeWidth, 0d, 0d, getHalfHeight()};
		RHSShape = new Double[] {-shapeWidth, 0d, 0d, getHalfHeight(), 0d, 0d, shapeWidth, getHalfHeight(), 0d, shapeHeight, 0d, getHalfHeight(), -shapeWidth, shapeHeight, -shapeWidth, 0d};
		
		setInRangeShape();
		
	}
	
	private final Double[] inRangeShape;
	private final Double[] LHSShape;
	private final Double[] RHSShape;
	
	private void setInRangeShape() {
		getPoints().clear();
		getPoints().addAll(inRangeShape);
	}
	
	private void setLHSShape() {
		getPoints().clear();
		getPoints().addAll(LHSShape);
	}

	private void setRHSShape() {
		getPoints().clear();
		getPoints().addAll(RHSShape);
	}
	
	private void _setPosition(double pos) {
		setTranslateX(pos);
	}
	
	/**
	 * Returns false only while dragging with an out-of-range target; otherwise this widget moves.
	 */
	public boolean setPosition(double pos) {
		
		if (isDragging()) {
			if (!validateNewPosition(pos)) {
				return false;
			}
		}
		
		// If we're either not dragging, or we are and the new pos is valid, then...
		_setPosition(pos);
		if (linkedWidget != null) {
			// The linked widget is moved directly, without its own validation or its own link, so
			// mutually linked widgets do not call each other back.
			linkedWidget.setLinkedPosition(pos + linkedOffset);
		}
		
		return true;
		
	}
	
	/*
	 * This should only ever be called when isDragging is true
	 */
	private boolean validateNewPosition(double pos) {
		
		// just make sure the pos (and the linked pos, if any) is within the lower and upper bounds of the chart
		boolean retVal = false;
		
		synchronized(lastIrect) {
			// The accepted range is [0, width], the range a drag is clamped to. For example, with
			// width 500, both 0 and 500 are accepted.
			if (pos >= 0.0 && pos <= lastIrect.width) {
				if (linkedWidget != null) {
					double pos2 = pos + linkedOffset;
					if (pos2 > 0.0 && pos2 < lastIrect.width) {
						retVal = true;
					}
				}
				else {
					retVal = true;
				}
			}
		}
		
		return retVal;
		
	}
	
	private void setLinkedPosition(double pos) {
		_setPosition(pos);
	}
	
	public double getPosition() {
		return getTranslateX();
	}
	
	public double getWidth() {
		return shapeWidth;
	}
	
	public double getHeight() {
		return shapeHeight;
	}
	
	public double getHalfWidth() {
		return shapeWidth / 2d;
	}
	
	public double getHalfHeight() {
		return shapeHeight / 2d;
	}

	public void beginDrag(MouseEvent event) {
		if (allowDragging) {
			orgSceneX = event.getSceneX();
			// Takes the start translation from the event source, not from this object.
			orgTranslateX = ((Shape) (event.getSource())).getTranslateX();
		}
	}

	public void doDrag(double newSceneX, Chart2dInnerRect irect) {
		
		if (irect == null) {
			return;
		}
		
		if (!allowDragging) {
			return;
		}
			
		// New position = translation at press + scene movement, clamped to [0, width]. For
		// example, pressed at scene 300 with translation 40, now at 350, gives 90.
		double offsetX = newSceneX - orgSceneX;
		double newTranslateX = orgTranslateX + offsetX;
		
		if (newTranslateX < 0.0) {
			newTranslateX = 0.0;
		} else if (newTranslateX > irect.width) {
			newTranslateX = irect.width;
		}
		
		setDragPosition(newTranslateX);
		
	}
	
	/*
	 * Only call this for a dragging operation.
	 */
	private void setDragPosition(double pos) {
		
		if (setPosition(pos)) {
			
			// If this was a drag event, then update the relevant controls of data
			
			draggedPositionProperty.set(getPosition());
			
			if (linkedWidget != null) {
				
				// Reports the left of the pair. For example, positions 120 and 80 report 80.
				double linkedLeftPos = Double.min(getPosition(), linkedWidget.getPosition());
				draggedLinkedPositionProperty.set(linkedLeftPos);
				
			}
			
		}
		
	}

	public void boundsChange(Chart2dInnerRect newIrect) {
		// if the bounds change, then reposition the shape on the X axis, and set last Irect to new rect
		// -- Y limits will be dealt with by drag bounds test
		if (newIrect != lastIrect) {
			synchronized(lastIrect) {
				setLayoutX(newIrect.left + offset);
				lastIrect = newIrect;
			}
		}
	}

	public boolean isDragging() {
		return isDragging;
	}

	public void setDragging(boolean isDragging) {
		this.isDragging = isDragging;
	}

	public XWidget getLinkedWidget() {
		return linkedWidget;
	}

	public void setLinkedWidget(XWidget cursorB) {
		this.linkedWidget = cursorB;
	}

	public double getLinkedOffset() {
		return linkedOffset;
	}

	public void setLinkedOffset(double linkedOffset) {
		this.linkedOffset = linkedOffset;
		// Re-applies the current position so the linked widget jumps to the new offset. While
		// dragging, this can be refused.
		setPosition(getPosition());
	}
	
	public boolean isParked() {
		// Position 0 means parked, and a parked widget is never reported out of bounds.
		if (getPosition() == 0.0d) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private boolean inBounds = true;
	
	public boolean isInBounds() {
		return this.inBounds;
	}
	
	public void setToLHS() {
		// Uses 1 rather than 0 so the widget is not taken as parked on the next test.
		setPosition(1.0d);
		setLHSShape();
	}
	
	public void setToRHS() {
		setPosition(lastIrect.width);
		setRHSShape();
	}
	
	/**
	 * The range check is inclusive at both ends. Out of range moves the marker to that edge with
	 * an arrow shape; returning in range restores the triangle but does not move the marker back.
	 */
	public boolean testInBounds(long minXRecNo, long maxXRecNo) {
		
		long calculatedRecNumber = getCalculatedRecNumber();
			
		// Out of bounds only if not parked and the record number lies outside the visible range
		if (!isParked() && (calculatedRecNumber < minXRecNo || calculatedRecNumber > maxXRecNo)) {
			this.inBounds = false;
			// If it's off the LHS then set to the LHS and change shape, likewise for the RHS
			if (calculatedRecNumber < minXRecNo) {
				setToLHS();
			}
			else if (calculatedRecNumber > maxXRecNo) {
				setToRHS();
			}
		}
		// back in bounds
		else {
			setInRangeShape();
			this.inBounds = true;
		}
		
		return this.inBounds;
	}

	public long getCalculatedRecNumber() {
		return calculatedRecNumberProperty.get();
	}

	public void setCalculatedRecNumber(long calculatedRecNumber) {
		this.calculatedRecNumberProperty.set(calculatedRecNumber);
	}
	
	public LongProperty getCalculatedRecNumberProperty() {
		return calculatedRecNumberProperty;
	}
	
	public void setColor(ObjectProperty<Color> opColor) {
		// Unbinds first because setting a bound fill throws.
		if (this.fillProperty().isBound()) {
			this.fillProperty().unbind();
		}
		this.setFill(opColor.get());
		this.fillProperty().bind(opColor);
	}
	
	public Color getColor() {
		// Throws ClassCastException if the fill is not a Color.
		return (Color) this.fillProperty().get();
	}
	
}
