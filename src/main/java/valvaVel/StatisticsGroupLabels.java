package valvaVel;

import javafx.scene.layout.GridPane;

/**
 * The min, max, mean and RMS labels of one channel, and the grid that holds them.
 */
public class StatisticsGroupLabels {
	public StatisticsValueLabels min = new StatisticsValueLabels("Min");
	public StatisticsValueLabels max = new StatisticsValueLabels("Max");
	public StatisticsValueLabels mean = new StatisticsValueLabels("Mean");
	public StatisticsValueLabels rms = new StatisticsValueLabels("RMS");
	public GridPane container;
}
