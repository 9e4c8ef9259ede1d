package valvaVel;

import javafx.scene.layout.GridPane;

/**
 * The grids that the statistics labels of each output and quantity go into.
 */
public class SeriesStatisticsViewNodes {
	public GridPane containerStatisticsTp12VVoltage;
	public GridPane containerStatisticsTp5VVoltage;
	public GridPane containerStatisticsTp12VCurrent;
	public GridPane containerStatisticsTp5VCurrent;
	public GridPane containerStatisticsTp12VPower;
	public GridPane containerStatisticsTp5VPower;

	/**
	 * Removes the labels added to each grid before.
	 */
	public void clear() {
		for (GridPane grid : new GridPane[] { containerStatisticsTp12VVoltage, containerStatisticsTp5VVoltage,
				containerStatisticsTp12VCurrent, containerStatisticsTp5VCurrent, containerStatisticsTp12VPower,
				containerStatisticsTp5VPower }) {
			if (grid != null) {
				grid.getChildren().clear();
			}
		}
	}
}
