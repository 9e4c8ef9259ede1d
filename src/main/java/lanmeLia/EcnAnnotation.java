/*
 * Draws one annotation on an event canvas as a vertical line, an optional icon over a hit box, and
 * its lines of text, and lets the user change it through mouse events and a context menu. The
 * visible record range given to setRange decides whether it draws at all, and isStartInRange also
 * sets visibility, which isActive then checks to ignore mouse events while off-screen. Colors come
 * from the annotation's user type when one is set and the shared user type list is non-empty;
 * otherwise they come from a two-entry list chosen by annotation type. The static annotations must
 * be set before any instance is built, since the chLine field initializer reads it. The static
 * batch save and restore calls let a caller save the graphics context once around many draws.
 */
package lanmeLia;

import annotations.Annotation;
import annotations.AnnotationData;
import annotations.AnnotationTypes;
import annotations.Annotations;

import belbeVel.ChLine;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * The EcnAnnotation class is a node in the event canvas node tree. 
 *
 *	This node will draw annotations that are visible on the canvas. 
 */
public class EcnAnnotation extends EventCanvasNode {

	/**
	 * Shared by every instance; read while constructing (chLine) and by the edit action and the
	 * edit-window check on mouse release.
	 */
	public static Annotations  annotations = null;
	private Annotation annotation = null;
	/**
	 * Hit box size in pixels; setIcon replaces both values with the icon's size, and they place
	 * the text and bound the mouse hit test.
	 */
	private int hitBoxHeight = 18;
	private int hitBoxWidth = 18;
	private Image icon = null;
	/**
	 * Visible record range from setRange; when both are zero, draw treats the range as unset and
	 * skips the annotation.
	 */
	private long minXRecNo;
	private long maxXRecNo;
	private boolean useTextOffset = false;
	private boolean showText = true;	// true - show the annotation text
	private boolean showIcon = false;	// true - show the anno icon
	private boolean showLine;			// true - draw the line on the event
	/**
	 * Converts a horizontal drag in pixels to records: with 10.0, a 5-pixel drag moves the start
	 * by 50 records.
	 */
	public DoubleProperty sourceZoomProperty = new SimpleDoubleProperty(0.0);	// the graphic zoom level

	private ContextMenu contextMenu;
	
	private CheckMenuItem mnuShowText;
	private CheckMenuItem mnuPositionLocked;	// true = dragging position locked
	
	/**
	 * Index 1 holds the color for COMMENT annotations and index 0 the color for every other type;
	 * both are empty until setColor fills them.
	 */
	private EcnColor colorList[] = new EcnColor[]{new EcnColor(), new EcnColor()};
	/**
	 * Taken from the static annotations when the instance is built, so that field must already be
	 * non-null.
	 */
	private ChLine chLine = annotations.chLine;
	
	public EcnAnnotation(Canvas parentCanvas ) {
		super(parentCanvas);

		
		contextMenu = new ContextMenu();
		MenuItem newItem = new MenuItem("Change Type");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				Annotation anno = getAnnotation();
				// Toggles between the two types, so any type other than ANNOTATION becomes
				// ANNOTATION; both branches clear the text field's user type.
				if(anno.getAnnotationType()==AnnotationTypes.ANNOTATION) {
					anno.setAnnotationType(AnnotationTypes.COMMENT);
					anno.getAnnotationTextField().setUserType(null);
				} else {
					anno.setAnnotationType(AnnotationTypes.ANNOTATION);
					anno.getAnnotationTextField().setUserType(null);
				}
			}
		});
		
		contextMenu.getItems().add(newItem);

		/*********/
		newItem = new MenuItem("Reset Position");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Only textOffset is reset; _draw uses the annotation's yPosition instead whenever
				// that is non-null.
				getAnnotation().textOffset = 0;
			}
		});
		contextMenu.getItems().add(newItem);

		/*********/
		mnuShowText = new CheckMenuItem("Show Text");
		mnuShowText.setSelected(true);
		mnuShowText.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				MenuItem menuItem = (MenuItem) e.getSource();
				// Reads the new check state from the menu item so the next draw shows or hides the
				// text.
				showText = ((CheckMenuItem)menuItem).isSelected();
				}
		});
		contextMenu.getItems().add(mnuShowText);
		
		/*********/
		newItem = new MenuItem("Edit Annotation");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				annotations.edit(getAnnotation());
			}
		});
		contextMenu.getItems().add(newItem);
		
		/*********/
		mnuPositionLocked = new CheckMenuItem("Position Locked");
		// Starts locked, so filter_DRAG_DETECTED leaves dragging off until the user unchecks this
		// item.
		mnuPositionLocked.setSelected(true);
		contextMenu.getItems().addAll(mnuPositionLocked);
		
		/*********/
		newItem = new MenuItem("Delete");
		newItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Once deleted, draw returns early and isActive makes every mouse handler ignore
				// this node.
				getAnnotation().setDeleted(true);
			}
		});
		contextMenu.getItems().add(newItem);
		
	}
	
	public void associateAnnotation(Annotation ano) {
		annotation = ano;
	}
	
	public Annotation getAnnotation() {
		return(annotation);
	}

	public void setRange(long minXRecNo, long maxXRecNo) {
		this.minXRecNo = minXRecNo;
		this.maxXRecNo = maxXRecNo;
	}
	
	// see if the annotation start is in range
	public boolean isStartInRange() {
		// Besides answering, this updates visibility, which isActive reads before handling any
		// mouse event.
		boolean retVal =  getAnnotation().isStartInRange(minXRecNo, maxXRecNo);
		setVisible(retVal);
		return(retVal);
	}

	public boolean isUseTextOffset() {
		return useTextOffset;
	}

	public void setUseTextOffset(boolean useTextOffset) {
		this.useTextOffset = useTextOffset;
	}

	public void setShowLine(boolean showLine) {
		this.showLine = showLine;
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
		mnuShowText.setSelected(showText);
	}
	

	public boolean getShowText() {
		return showText;
	}
	
	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}
	
	private boolean forceTextShow = false;
	private static Font defaultFont = new Font("Monospaced", 12);
	protected static SaveDrawData saveDrawData;
	
	/*
	 * Return the text color of the selected user type, or the annotation color, if no user type.
	 */
	public Color getTextColor(){
		// Without a user type, or with an empty shared list, the type color is used; a user type
		// with no stored text color first gets the current type color stored, so later calls
		// return that same value.
		String userType = annotation.getUserType();
		if(userType==null) {
			return (getColor());
		}
		if(AnnotationData.getInstance().userTypes.getUserTypeObjects().isEmpty()) {
			return (getColor());
		}
		
		String textColor = AnnotationData.getInstance().userTypes.getSpecificType((annotation.getUserType())).getTypeTextColor();
		if(textColor == null ) {
			textColor = chLine.colorToString(getColor());
			AnnotationData.getInstance().userTypes.getSpecificType((annotation.getUserType())).setTypeTextColor(textColor);
		}

		return (chLine.stringToColor(textColor));
	}
	
	public Color getAnnotationColor(){
		String userType = annotation.getUserType();
		if(userType==null) {
			return (getColor());
		}
		if(AnnotationData.getInstance().userTypes.getUserTypeObjects().isEmpty()) {
			return (getColor());
		}
		
		// Same fallback as getTextColor, but for the line and hit box color, storing the current
		// type color when the user type has none.
		String annoColor = AnnotationData.getInstance().userTypes.getSpecificType((userType)).getTypeColor();
		if(annoColor == null ) {
			annoColor = chLine.colorToString(getColor());
			AnnotationData.getInstance().userTypes.getSpecificType((annotation.getUserType())).setTypeColor(annoColor);
		}

		return (chLine.stringToColor(annoColor));
	}
	
	/**
	 * Return the color for the annotation type: the second color for comments, the first otherwise.
	 * @return the current color
	 */
	@Override
	public Color getColor() {
		if(annotation.getAnnotationType() == AnnotationTypes.COMMENT) {
			return(colorList[1].color);
		} else {
			return(colorList[0].color);
		}
	}
	
	/**
	 * Set a color from the list and follow its changes
	 * @param index - index of the color to set
	 * @param opColor - color property to take the color from
	 */
	public void setColor(int index, ObjectProperty<Color> opColor) {
		// Indexes of 2 or more are ignored; the entry takes the property's current color and is
		// then passed to addColorChangeEvent along with the property.
		if(index< colorList.length ) {
			colorList[index].color = opColor.get();
			addColorChangeEvent(opColor, colorList[index]);
		}
	}
	
	
	/**
	 * SaveDrawData
	 *	This class stores the graphics context settings before a batch of annotations is drawn,
	 *  so that they are saved and restored once for the whole batch instead of for each annotation.
	 */
	protected static class SaveDrawData {

		/**
		 * Snapshot of the graphics context settings that _draw changes, taken in the constructor
		 * and written back by restoreData.
		 */
		final Paint savePaint;
		final double saveAlpha;
		final BlendMode saveBlendMode;
		final Paint saveStrokeColor;
		final double saveLineWidth;
		final Font saveFont;
		final TextAlignment saveTextAlignment; 
		
		protected SaveDrawData(GraphicsContext gc) {
			savePaint = gc.getFill();
			saveAlpha = gc.getGlobalAlpha();
			saveBlendMode = gc.getGlobalBlendMode();
			saveStrokeColor = gc.getStroke();
			saveLineWidth = gc.getLineWidth();
			saveFont = gc.getFont();
			saveTextAlignment = gc.getTextAlign();
		}
		protected void restoreData(GraphicsContext gc) {
			gc.setTextAlign(saveTextAlignment);
			gc.setFont(saveFont);
			gc.setStroke(saveStrokeColor);
			gc.setLineWidth(saveLineWidth);
			gc.setGlobalBlendMode(saveBlendMode);
			gc.setFill(savePaint);
			gc.setGlobalAlpha(saveAlpha);
		}
	}

	/**
	 * While a snapshot is held, draw skips its own per-call save and restore; batchDrawRestoreData
	 * needs this call first and clears the snapshot afterwards.
	 */
	public static void batchDrawSaveData(GraphicsContext gc) {
		saveDrawData = new SaveDrawData(gc);
	}

	public static void batchDrawRestoreData(GraphicsContext gc) {
		saveDrawData.restoreData(gc);
		saveDrawData = null;
	}
	private static Font annoFont = Font.font(defaultFont.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, 13);	
	@Override
public void draw(GraphicsContext gc) {
		//Check if we should draw	
		Annotation thisAnnotation = getAnnotation();
		if(thisAnnotation==null) {
			return;
		}
		if(thisAnnotation.isDeleted()) {
			return;
		}
		// Zero for both bounds means setRange has not given a real range yet.
		if(minXRecNo==0 && maxXRecNo==0) {
			return;
		}
		
		if(!thisAnnotation.isStartInRange(minXRecNo, maxXRecNo)) {
			return;
		}
		// In batch mode the caller restores the context once; otherwise the same settings are
		// saved and restored around this single draw.
		if (saveDrawData != null) {
			_draw(gc);
		} else  {
	 		/* save the old context*/
	 		Paint savePaint = gc.getFill();
	 		double saveAlpha = gc.getGlobalAlpha();
	 		BlendMode saveBlendMode = gc.getGlobalBlendMode();
	 		Paint saveStrokeColor = gc.getStroke();
	 		double saveLineWidth = gc.getLineWidth();
	 		Font saveFont = gc.getFont();
	 		TextAlignment saveTextAlignment = gc.getTextAlign(); 
	 		_draw(gc);
	 		gc.setTextAlign(saveTextAlignment);
	 		gc.setFont(saveFont);
	 		gc.setStroke(saveStrokeColor);
	 		gc.setLineWidth(saveLineWidth);
	 		gc.setGlobalBlendMode(saveBlendMode);
	 		gc.setFill(savePaint);
	 		gc.setGlobalAlpha(saveAlpha);
 		}
	}
	
	private double drawHitboxX;
	private double drawHitboxY;

	/**
	 * Assumes the context has been saved by draw, since it changes fill, alpha, stroke, line
	 * width, font and text alignment without restoring them.
	 */
	private void _draw(GraphicsContext gc) {
		// Set the color and transparency for the line and hit box
		gc.setFill(getAnnotationColor());
		gc.setGlobalAlpha(0.7); 		
			
			// Calculate the position of the hit box (Y is the top)
		drawHitboxX = getX();
		
		// With text offset positioning, a stored yPosition wins over textOffset: yPosition 0.25 on
		// a 400-pixel canvas puts the box top at 300.
		if(isUseTextOffset()) {
		
			if(annotation.getyPosition()!= null) {
				drawHitboxY = 0 + ScreenPixelsFromBottom(annotation.getyPosition(), parentCanvas.getHeight());
			} else {
				drawHitboxY = 0 + (annotation.textOffset);
			}
		} else {
			drawHitboxY = 0;
		}
		
		double w = 2;  // border thickness
		// The line runs from the box top down one full canvas height, so it extends below the
		// canvas when the box is lowered.
		double h = gc.getCanvas().getHeight();  // use entire screen height
		
		gc.setStroke(getAnnotationColor());
		gc.setLineWidth(2);
		if(showLine) {
			gc.strokeLine(drawHitboxX, drawHitboxY, drawHitboxX, drawHitboxY+h);  // draw the line
		}
		// The filled box and icon are centred on the line horizontally and start 2 pixels above
		// the box top.
		if(showIcon && icon != null) {
			double drawHitboxX_half = drawHitboxX-(hitBoxWidth/2);
			gc.fillRect(drawHitboxX_half,  drawHitboxY-2, hitBoxHeight, hitBoxWidth);  // draw the filled hitbox
			gc.drawImage(icon,  drawHitboxX_half, drawHitboxY-2);	// draw the icon over the hitbox
		}
		
		if(showText) {
			gc.setFill(getTextColor());
			gc.setGlobalAlpha(1); 	
			gc.setFont(annoFont);
			gc.setLineWidth(1);
			gc.setTextAlign(TextAlignment.LEFT);
			double yOffset = 10;
			double yBase = drawHitboxY+hitBoxHeight;
			double drawHitboxXText = drawHitboxX+5;
			for(String s : (getAnnotation()).getText()) {
				gc.fillText(s,  drawHitboxXText, yBase+yOffset);
				if(yOffset>h) break;
				yOffset+=14;
			}
		}
	}
	 
	/* ************** */
	public Image getIcon() {
		return icon;
	}
	public void setIcon(Image icon) {
		// The hit box takes the icon's pixel size, truncated to whole pixels; the icon must be
		// non-null.
		this.hitBoxHeight = (int) icon.getHeight();
		this.hitBoxWidth = (int) icon.getWidth();
		this.icon = icon;
	}
	
	
	private boolean hasHitMe(int x, int y) {
		boolean retVal = false;
		// Uses the position from the last _draw, centred on the line: x 100 with width 18 hits
		// from 91 to 109.
		int hitX = (int) drawHitboxX - hitBoxWidth/2;
		int hitY = (int) drawHitboxY + 0;	// no edge offset above
		
		if(x >= hitX && x <= (hitX + hitBoxWidth)){
			if(y >=hitY && y<= (hitY + hitBoxHeight)){
				retVal = true;
			}
		}	
		return(retVal);
	}
	private boolean isActive() {
		if(!isVisible()) 					return(false);	// don't process off-screen anno's
		if(getAnnotation().isDeleted())		return(false); 
		return(true);
	}
	@Override
	public void filter_MOUSE_MOVED(MouseEvent event) {}
	@Override
	public void filter_MOUSE_CLICKED(MouseEvent event) {
		if(!isActive()) return;
		if(hasHitMe((int) event.getX(), (int) event.getY())) {
			// A double click on the box toggles the text through setShowText so the menu check
			// follows; any click on the box is consumed.
			if(event.getClickCount()==2) {
				setShowText(!getShowText());
			}			
		event.consume();
		}
	}
	
	@Override
	public void filter_MOUSE_PRESSED(MouseEvent event) {
		if(!isActive()) return;
		
		if(hasHitMe((int) event.getX(), (int) event.getY())) {
			// Presses on the box are consumed whatever the button, so other nodes do not see them.
			if(event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY)) {
				event.consume();
			}
		event.consume();
		}
	}
	
	@Override
	public void filter_MOUSE_RELEASED(MouseEvent event) {
		if(!isActive()) return;
		// Any release ends a drag and hides an open menu; a secondary or popup-trigger release on
		// the box then shows the menu at that screen point unless the edit window is open.
		isDragging = false;
		if(contextMenu.isShowing()) {
			contextMenu.hide();
		}
		if(hasHitMe((int) event.getX(), (int) event.getY())) {
			if(!annotations.isEditWindowShowing()) {
				if(event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY)) {
					Point2D pnt = getParentCanvas().localToScreen(event.getX(), event.getY());
					contextMenu.show(getParentCanvas(),  pnt.getX(), pnt.getY());
				}
			}
		event.consume();
		}
	}
	private long saveAnnoRecNumber=-1;
	private double saveTextOffset = -1;
	
	@Override
	public void filter_DRAG_DETECTED(MouseEvent event) {
		if(!isActive()) return;
		if(hasHitMe((int) event.getX(), (int) event.getY())) {
			// Dragging is allowed only when unlocked; the start record, offset and mouse point are
			// saved so each move is applied from the start rather than added up.
			isDragging = !mnuPositionLocked.isSelected();
			saveAnnoRecNumber=getAnnotation().getStartRecordNumber();
			saveTextOffset = getAnnotation().textOffset;	// If using textOffset positioning
			dragStartX = event.getX();
			dragStartY = event.getY();
			event.consume();
		}
	}
	
	private double dragStartX;
	private double dragStartY;
	private boolean isDragging = false;
	@Override
	public void filter_MOUSE_DRAGGED(MouseEvent event) {
		if(!isActive()) return;
		if(isDragging) {
			if(isUseTextOffset()) {
				// The offset is kept between 0 and canvas height minus hitBoxHeight and stored as
				// a fraction: height 400, box 18 and offset 390 give 382 and yPosition 0.045.
				double deltaY = event.getY() - dragStartY;
				getAnnotation().textOffset = saveTextOffset + deltaY;
				//Stay in the screen.
				if((getAnnotation().textOffset + hitBoxHeight) >= parentCanvas.getHeight()) {
					getAnnotation().textOffset = parentCanvas.getHeight() - hitBoxHeight;
				}
				if(getAnnotation().textOffset <0) getAnnotation().textOffset = 0;
				getAnnotation().setyPosition(convertToGraphPercent(getAnnotation().textOffset));
			}
			
			// The mouse x is kept at least half a box width inside each edge: width 800, box 18,
			// start 780 and mouse 820 give deltax 11, so the position is 791.
			double deltax = event.getX()-dragStartX;

			double halfWidth = hitBoxWidth/2;
			if(dragStartX +deltax <=  (halfWidth))
				deltax = halfWidth-dragStartX;
			if(dragStartX +deltax >=  parentCanvas.getWidth()-(halfWidth))
				deltax = parentCanvas.getWidth()+halfWidth-dragStartX -hitBoxWidth;// last parts is width of the box
			// Records moved are pixels times the zoom; a result outside 1 to maxXRecNo minus 1
			// leaves the start record unchanged.
			long newPos = (long) (saveAnnoRecNumber + (deltax * sourceZoomProperty.get()));
			if (newPos>=1 && newPos <maxXRecNo)
			getAnnotation().setStartRecordNumber(newPos);
			event.consume();
		}
	}

	/* **************** Coordinate calculations ********************** */
	// Convert the relative height percent (measured from the bottom) to a screen pixel position
	// measured from the top of the screen.
	public double ScreenPixelsFromBottom(double percent, double screenSize) {
		// Fraction measured from the bottom to pixels from the top: 0.25 of 400 gives 300.
		double PercentInPixels = screenSize * percent;
		PercentInPixels = screenSize - PercentInPixels;
		return PercentInPixels;
	}

	// Convert a screen pixel position measured from the top into the relative height
	// percent measured from the bottom.
	public double convertToGraphPercent(double currentPos) {
		// Inverse of ScreenPixelsFromBottom: pixel 300 on a 400-pixel canvas gives 0.25.
		double graphValue = (1.0- (currentPos / parentCanvas.getHeight()));
		return graphValue;
	}
	
}
