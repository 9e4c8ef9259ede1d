/*
 * Holds the drawing style of one chart line: a normal and a highlight colour kept in observable
 * JavaFX properties, opacity, stroke width, an optional dash pattern and an alias. For JAXB the
 * colours travel as space-separated strings through color1 and color2, and the dashes through
 * lineStyle, while the Color getters, property getters and alias are marked transient. The
 * highlight getter never hands back null while a normal colour is set, because it falls back to
 * the normal colour.
 */
package belbeVel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {
				"alpha",
				"color1",
				"color2",
				"lineStyle",
				"width"
				})
public class ChLine {
	
	private double[] dashes = null;
	private Color color = Color.ALICEBLUE;
	private ObjectProperty <Color> normalColorProperty = new SimpleObjectProperty<Color>(Color.ALICEBLUE);
	private ObjectProperty <Color> highlightColorProperty = new SimpleObjectProperty<Color>(Color.ALICEBLUE);
	private double alpha = 1.0;
	private double width = 1.5;

	@XmlTransient
	public StringProperty aliasProperty = new SimpleStringProperty("");


	public ChLine(){
		setNormalColor(Color.WHITE);
		setHighlightColor(getNormalColor());
		setAlpha(1.0);
	}
	public ChLine (Color normal, Color highlight){
		setNormalColor(normal);
		setHighlightColor(highlight);
		setAlpha(1.0);
	}
	public ChLine (Color normal, Color highlight, double alpha){
		setNormalColor(normal);
		setHighlightColor(highlight);
		setAlpha(alpha);
	}
	// The highlight defaults to the inverse of the normal colour, and alpha keeps its field
	// default of 1.0; a null normal colour throws from invert().
	public ChLine (Color normal){
		setNormalColor(normal);
		setHighlightColor(normal.invert());
	}

	public Color getColor(boolean highlight) {
		return highlight ? getHighlightColor() : getNormalColor();
	}
	
	@XmlTransient
	public Color getNormalColor() {
		return normalColorProperty.get();
	}
	public void setNormalColor(Color normal) {
		normalColorProperty.set(normal);
	}
	public Color xgetHighlightColor() {
		return getHighlightColor()==null ? getNormalColor() : getHighlightColor();
	}
	public void xsetHighlightColor(Color highlight) {
		setHighlightColor(highlight);
	}
	public double getAlpha() {
		return alpha;
	}
	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}
	public double getWidth() {
		return width;
	}
	public void setWidth(double width) {
		this.width = width;
	}
	@XmlTransient
	public double[] getDashes() {
		return dashes;
	}
	public void setDashes(double[] dashes) {
		this.dashes = dashes;
	}
	@XmlTransient
	public Color getHighlightColor() {
		// Falls back to the normal colour when the highlight property holds null, so
		// getColor(true), getColor2 and copyTo see a colour whenever a normal colour is set.
		return highlightColorProperty.get()==null ? getNormalColor() : highlightColorProperty.get();
	}
	public void setHighlightColor(Color highlightColor) {
		this.highlightColorProperty.set(highlightColor);
	}


	public String getColor1() {
		return colorToString (getNormalColor());
	}
	public void setColor1(String colorStr) {
		setNormalColor(stringToColor(colorStr));
	}
	public String getColor2() {
		return colorToString (getHighlightColor());
	}
	public void setColor2(String colorStr) {
		setHighlightColor(stringToColor(colorStr));
	}


	// Parses space-separated numbers into the dash array, e.g. "4 2" gives {4.0, 2.0}, and null or
	// empty clears the dashes. A token that is not a number, including the empty token left by two
	// adjacent spaces, leaves the previous dashes unchanged.
	public void setLineStyle (String s) {
		if ((s == null) || s.isEmpty()) {
			dashes = null;
			return;
		}
		try {
			String [] tokens = s.split(" ");
			double d[] = new double[tokens.length];

			for (int i=0; i < tokens.length ; i++){
				d[i] = Double.valueOf (tokens[i]);
			}
			dashes = d;
		}catch (NumberFormatException e){ //Ignore Invalid
		}
	}

	// Writes {4.0, 2.0} as "4.0 2.0" and null dashes as an empty string, which setLineStyle turns
	// back into null.
	public String getLineStyle(){
		String s = "";
		if (dashes != null) {
			for (double d: dashes){
				// Space separated so setLineStyle can read it back
				if (!s.isEmpty()) s+=" ";
				s+=Double.toString (d);
			}
		}
		return s;
	}


	// The dash array is assigned by reference, so both lines share the same array afterwards. The
	// highlight is read through getHighlightColor, so a null highlight reaches the target as this
	// line's normal colour.
	public void copyTo(ChLine chl) {
		chl.alpha = this.alpha;
		chl.dashes = this.dashes;
		chl.setHighlightColor(this.getHighlightColor());
		chl.setNormalColor(this.getNormalColor());
		chl.width = this.width;
		chl.setAlias(this.getAlias());
	}

	// Writes red, green, blue and opacity, each in the 0 to 1 range, separated by single spaces;
	// white gives "1.0 1.0 1.0 1.0", the form stringToColor reads back.
	public String colorToString (Color c) {
		return Double.toString (c.getRed()) + " " +
				Double.toString (c.getGreen()) + " " +
				Double.toString (c.getBlue()) + " " +
				Double.toString (c.getOpacity());

	}

	// Expects the four tokens written by colorToString, in that order. A token that is not a
	// number yields ALICEBLUE rather than an exception.
	public Color stringToColor (String s) {
		try {
			String [] tokens = s.split(" ");
			double red = Double.parseDouble(tokens[0]);
			double green = Double.parseDouble(tokens[1]);
			double blue = Double.parseDouble(tokens[2]);
			double opacity = Double.parseDouble(tokens[3]);
			Color c = new Color (red, green, blue, opacity);
			return c;
		} catch (NumberFormatException e) {
			return Color.ALICEBLUE;
		}
	}

	@XmlTransient
	public String getAlias() {
		return aliasProperty.get();
	}
	public void setAlias(String alias) {
		this.aliasProperty.set (alias);
	}
	@XmlTransient
	public ObjectProperty<Color> getNormalColorProperty() {
		return normalColorProperty;
	}
	// Replaces the property object itself, not its value, so listeners or bindings on the previous
	// property no longer see changes made through setNormalColor.
	public void setNormalColorProperty(ObjectProperty<Color> normalColorProperty) {
		this.normalColorProperty = normalColorProperty;
	}
	@XmlTransient
	public ObjectProperty<Color> getHighlightColorProperty() {
		return highlightColorProperty;
	}
	public void setHighlightColorProperty(ObjectProperty<Color> highlightColorProperty) {
		this.highlightColorProperty = highlightColorProperty;
	}

}
