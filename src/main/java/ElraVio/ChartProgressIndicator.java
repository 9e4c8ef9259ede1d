package ElraVio;

import javafx.scene.control.ProgressIndicator;

/**
 * A spinning indicator over a chart while its data is awaited. Arming starts the wait; each frame
 * tickles it, and once the wait passes the delay it shows. Disarming hides it.
 */
public class ChartProgressIndicator extends ProgressIndicator {

	private static final long showDelayNs = 500_000_000L;

	private volatile boolean show = false;
	private volatile long armedAt = -1;

	public ChartProgressIndicator() {
		super(ProgressIndicator.INDETERMINATE_PROGRESS);
		setStyle("-fx-progress-color: darkblue;");
		setMouseTransparent(true);
		setVisible(false);
	}

	public void showProgressIndicator() {
		show = true;
		setVisible(true);
	}

	public boolean isShowProgressIndicator() {
		return show;
	}

	public void promote(double size, double x, double y) {
		setMinSize(size, size);
		setPrefSize(size, size);
		setMaxSize(size, size);
		relocate(x, y);
		setVisible(true);
		toFront();
	}

	public void armProgressIndicator() {
		if (armedAt < 0) {
			armedAt = System.nanoTime();
		}
	}

	public void tickleProgressIndicator() {
		if (armedAt >= 0 && System.nanoTime() - armedAt > showDelayNs) {
			show = true;
		}
	}

	public void disarmProgressIndicator() {
		armedAt = -1;
		show = false;
		setVisible(false);
	}
}
