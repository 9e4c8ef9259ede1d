package valvaVel;

import javafx.scene.control.Label;

/**
 * The title, value and units labels of one statistic.
 */
public class StatisticsValueLabels {
	public Label title;
	public Label value = new Label();
	public Label units = new Label();
	/**
	 * String.format pattern of the scaled value.
	 */
	public String format = "%.3f";
	/**
	 * True when the units go into the units label.
	 */
	public boolean hasUnits = true;

	public StatisticsValueLabels(String title) {
		this.title = new Label(title);
	}
}
