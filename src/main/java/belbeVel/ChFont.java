package belbeVel;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A chart font: its family, its size and the larger size of captions, with the normal and
 * highlight colours.
 */
public class ChFont {
	public String fontFamily;
	public double size;
	private double maxSize;
	public Color normalColor;
	public Color highlightColor;

	public ChFont(double size, double maxSize, String fontFamily, Color normalColor, Color highlightColor) {
		this.size = size;
		this.maxSize = maxSize;
		this.fontFamily = fontFamily;
		this.normalColor = normalColor;
		this.highlightColor = highlightColor;
	}

	public double getMaxSize() {
		return maxSize;
	}

	/**
	 * Text measures of a font.
	 */
	public static class Metrics {
		private final Text text = new Text();

		public Metrics(Font font) {
			text.setFont(font);
		}

		public double getLineHeight() {
			text.setText("");
			return text.getLayoutBounds().getHeight();
		}

		public double computeStringWidth(String str) {
			text.setText(str);
			return text.getLayoutBounds().getWidth();
		}
	}
}
