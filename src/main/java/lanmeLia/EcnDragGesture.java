package lanmeLia;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;

/**
 * The rectangle drawn while the user drags a zoom area on the chart.
 */
public class EcnDragGesture extends EventCanvasNode {

	public EcnDragGesture(Canvas parentCanvas, Point2D p1, Point2D p2) {
		super(parentCanvas, p1, p2);
	}

	/**
	 * Draws with its own alpha, then restores the context's fill and alpha.
	 */
	@Override
	public void draw(GraphicsContext gc) {
		Paint savePaint = gc.getFill();
		double saveAlpha = gc.getGlobalAlpha();

		gc.setFill(color.color);
		gc.setGlobalAlpha(color.alpha);
		gc.fillRect(getX(), getY(), getWidth(), getHeight());

		gc.setFill(savePaint);
		gc.setGlobalAlpha(saveAlpha);
	}
}
