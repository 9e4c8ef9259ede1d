/*
 * Holds a color and an alpha; EcnAnnotation reads and replaces the color.
 */
package lanmeLia;

import javafx.scene.paint.Color;

public class EcnColor {
	protected Color color;
	protected double alpha;

	public EcnColor() {}
	public EcnColor(Color color, double alpha) {
		this.color = color;
		this.alpha = alpha;
	}
}
