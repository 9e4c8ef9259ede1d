/*
 * Holds the layout and unit scaling of a chart axis: a bounding box placed left, right or below a
 * plot, line and font settings, and the unit text shown after values are scaled by powers of 1000.
 * setBaseUnits splits a unit string into an SI prefix and unit and resets the scaling.
 * setScaleOrder then moves along the prefix table and sets the matching factor.
 */
package telvaLio;

import BrireBex.YWidget;

import belbeVel.ChFont;
import belbeVel.ChLine;

import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

public class ChAxis{
	public		double dataMin;
	public		double dataMax;
	double scaleIncrement;
	int widthPadding = 10;

	private		BoundingBox boundingBox;
	static		double defaultZ = 0;
	static		double defaultDepth = 1;
	/**
	 * Prefixes in steps of 1000; each index further along means units 1000 times smaller.
	 */
	private static String unitOrders[] =  {"","m","u","n","p"};
	private int baseUnitOrdersIdx = 0;

	private String groupName;
	private String baseUnits;
	private String baseUnitSI;
	private String baseUnitOrder;
	private String scaledUnits;
	private double scaleFactor = 1;
	TextAlignment textAlignment;
	VPos vPos;

	protected 	boolean highlight = false;

	private		ChLine lineDef = new ChLine(Color.WHITESMOKE, Color.WHITESMOKE.invert());
	ChFont prefFontDef = new ChFont(8d,10d, "Monospaced", Color.WHITE, Color.WHITE.invert());
	ChFont largeFontDef = new ChFont(8d,12d, "Monospaced", Color.WHITE, Color.WHITE.invert());


	protected 		boolean noLabels;

	public ChAxis(){
		textAlignment = TextAlignment.RIGHT;
		vPos = VPos.CENTER;
	}

	public  void	setBoundsLeft		(double x, double y, double w, double h)  {
		// Without labels the box is only the padding wide, whatever w is.
		if(noLabels) setBoundingBox(new BoundingBox (x,y, defaultZ,				0 + widthPadding ,h, defaultDepth));
		else		setBoundingBox(new BoundingBox (x,y, defaultZ,				     w + widthPadding ,h, defaultDepth));
	}
	public  void setBoundsRight		(double x, double y, double w, double h)   {
		// Moves x left so the box ends at the given x, e.g. x=500, w=40 gives a box from 450 to
		// 500 with the padding of 10.
		x = x - w - widthPadding;
		if(noLabels) setBoundingBox(new BoundingBox (x,y, defaultZ, 				0 + widthPadding,h, defaultDepth));
		else		setBoundingBox(new BoundingBox (x,y, defaultZ, 					  w + widthPadding,h, defaultDepth));
	}
	public  void setBoundsBottom		(double x, double y, double w, double h) {
		if(noLabels) setBoundingBox(new BoundingBox (x,y, defaultZ, 				0 + widthPadding,h, defaultDepth));
		else		setBoundingBox(new BoundingBox (x,y, defaultZ, 					  w + widthPadding,h, defaultDepth));
	}
	public  void drawLabels (GraphicsContext gc) {}
	public  void drawData  (GraphicsContext gc, double xOffset, double yOffset) {}
	public  void draw  (GraphicsContext gcLabels,GraphicsContext gcData, double dataXOffset, double dataYOffset) {}
	public  void calcMinMax(){};

	public boolean isHighlight() {return highlight;}
	public void setHighlight(boolean highlight) {this.highlight = highlight;}

	public String getBaseUnits() {
		return baseUnits;
	}
	public void setBaseUnits(String baseUnits) {
		// Two characters starting with a known prefix are read as prefix plus SI unit, e.g. "mV"
		// gives "m" and "V"; anything else, such as "Hz", keeps the whole string with no prefix.
		if(baseUnits.length() == 2 && java.util.Arrays.asList(unitOrders).contains(baseUnits.substring(0,1).toLowerCase())) {
			baseUnitOrder = baseUnits.substring(0,1).toLowerCase();
			// The unit part is upper-cased, so "mv" also yields "m" and "V".
			baseUnitSI = baseUnits.substring(1).toUpperCase();
		}else {
			baseUnitOrder = "";
			baseUnitSI = baseUnits;
		}
		this.baseUnits = baseUnits;
		// Resets scaleFactor to 1; the scaledUnits set by this call are overwritten at the end
		// once the new prefix index is known.
		setScaleOrder(0);
		baseUnitOrdersIdx = -1;
		for(int i=0; i < unitOrders.length; i++) {
			if (baseUnitOrder.equals(unitOrders[i])){
				baseUnitOrdersIdx = i;
				break;
			}
		}
		scaledUnits = baseUnitOrder + baseUnitSI;

	}

	public double getScaleFactor() {
		return scaleFactor;
	}
	public void setScaleOrder(int order) {
		// Order 1 gives a factor of 0.001 and moves one prefix back, e.g. base "mV" (index 1)
		// shows as "V"; order -1 gives 1000 and "uV". An index outside the table shows "NA", e.g.
		// order 1 on plain "V".
		this.scaleFactor =  Math.pow(1000, order * -1);
		int unitOrderIdx = baseUnitOrdersIdx - order;
		if( unitOrderIdx < 0 || unitOrderIdx >= unitOrders.length) scaledUnits = "NA";
		else scaledUnits = unitOrders[unitOrderIdx] + baseUnitSI;
	}
	private String getScaledUnits() {
		return scaledUnits;
	}

	public void drawLabels(GraphicsContext gc, List <YWidget> yWidgets) {
	}

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public ChLine getLineDef() {
		return lineDef;
	}
	public void setLineDef(ChLine lineDef) {
		this.lineDef = lineDef;
	}
	public BoundingBox getBoundingBox() {
		return boundingBox;
	}
	public void setBoundingBox(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

}
