package belbeVel;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.Pane;

/**
 * A canvas whose size its owner sets or binds to a pane; it neither adds itself to the pane nor
 * sizes itself. Subclasses draw in draw().
 */
public class ResizableCanvas extends Canvas {

	protected final Pane parentPane;

	/**
	 * The pane may be null.
	 */
	public ResizableCanvas(Pane parentPane) {
		this.parentPane = parentPane;
	}

	protected void draw() {
	}
}
