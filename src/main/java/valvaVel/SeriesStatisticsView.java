/*
 * Lays out min, max, mean and rms statistics for 12V and 5V voltage, current and power. The
 * constructor first clears the supplied view nodes, then fills six of their grid containers, one
 * per measurement. Each StatisticsGroupLabels is tied to its grid and shown as three columns of
 * title, value and units across four rows.
 */
package valvaVel;

import javafx.scene.layout.GridPane;

public class SeriesStatisticsView {

    private SeriesStatisticsViewNodes viewNodes;

    public StatisticsGroupLabels powerTotal = new StatisticsGroupLabels();
    public StatisticsGroupLabels power12V = new StatisticsGroupLabels();
    public StatisticsGroupLabels power5V = new StatisticsGroupLabels();
    public StatisticsGroupLabels current12V = new StatisticsGroupLabels();
    public StatisticsGroupLabels current5V = new StatisticsGroupLabels();
    public StatisticsGroupLabels voltage12V = new StatisticsGroupLabels();
    public StatisticsGroupLabels voltage5V = new StatisticsGroupLabels();

    public SeriesStatisticsView(SeriesStatisticsViewNodes seriesStatisticsViewNodes) {

        viewNodes = seriesStatisticsViewNodes;

        clear();
        this.populateGrid(this.viewNodes.containerStatisticsTp12VVoltage, this.voltage12V);
        this.populateGrid(this.viewNodes.containerStatisticsTp5VVoltage, this.voltage5V);
        this.populateGrid(this.viewNodes.containerStatisticsTp12VCurrent, this.current12V);
        this.populateGrid(this.viewNodes.containerStatisticsTp5VCurrent, this.current5V);
        this.populateGrid(this.viewNodes.containerStatisticsTp12VPower, this.power12V);
        this.populateGrid(this.viewNodes.containerStatisticsTp5VPower, this.power5V);
    }

    private void populateGrid(GridPane grid, StatisticsGroupLabels sgl) {
        // The group keeps its grid so later code can reach the container from the labels.
        sgl.container = grid;
        // Column 0 holds titles, 1 values, 2 units; rows 0 to 3 are min, max, mean and rms in that
        // order.
        int col = 0;
        grid.add(sgl.min.title, col, 0);
        grid.add(sgl.max.title, col, 1);
        grid.add(sgl.mean.title, col, 2);
        grid.add(sgl.rms.title, col, 3);
        col++;
        grid.add(sgl.min.value, col, 0);
        grid.add(sgl.max.value, col, 1);
        grid.add(sgl.mean.value, col, 2);
        grid.add(sgl.rms.value, col, 3);
        col++;
        grid.add(sgl.min.units, col, 0);
        grid.add(sgl.max.units, col, 1);
        grid.add(sgl.mean.units, col, 2);
        grid.add(sgl.rms.units, col, 3);
    }

    public void clear() {
        // Does nothing when no node set was supplied.
        if (viewNodes != null) {
            viewNodes.clear();
        }
    }

}
