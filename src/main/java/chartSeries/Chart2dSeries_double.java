/*
 * A series whose y values come from a double buffer. It takes y min/max from the buffer's stats,
 * recomputing them when needed, fills the statistics holder, and converts raw values to chart
 * coordinates through DataToChart.
 */
package chartSeries;

import dataSource.BufferDataStats;
import dataSource.SourceDataBuffer_double;

import belbeVel.ChLine;

import javafx.scene.paint.Color;

public class Chart2dSeries_double extends Chart2dSeries {

    public SourceDataBuffer_double yData;
    public double[] mappedData;

    public Chart2dSeries_double(int capacity) {
        this.pointCount = 0;
        this.capacity = capacity;
        // Starts with an empty buffer of the given capacity (id -1L) and a random line colour with
        // black as the second colour.
        setyData(new SourceDataBuffer_double(-1L, capacity));
        setLineDef(new ChLine(Color.color(Math.random(), Math.random(), Math.random()), Color.BLACK));
    }

    public void setyData(SourceDataBuffer_double yData) {
        this.yData = yData;
        // Clearing minMax means stats from the old buffer are not served until calcYMinMax runs
        // again.
        minMax = null;
    }

    public SourceDataBuffer_double getyData() {
        return yData;
    }

    @Override
    public void calcYMinMax() {
        // Stats that exist and are not preset are used as they are. Otherwise stats are created if
        // absent, or reused, and recomputed over validDataLen values unless already marked
        // complete.
        if ((getyData().bufferDataStats != null) && (!getyData().bufferDataStats.isPreSet)) {
            minMax = getyData().bufferDataStats;
        } else {

            //create stats if the buffer has none
            if (getyData().bufferDataStats == null) {
                minMax = new BufferDataStats();
            } else {
                minMax = getyData().bufferDataStats;
            }
            //if not up to date
            if (!minMax.isCalcComplete()) {
                //ensure cleared data
                minMax.clearStats();
                if (getyData().zoomLevel > 4) {
                    minMax.calcStats(getyData().data, getyData().validDataLen);
                } else {
                    minMax.calcStats(getyData().data, getyData().validDataLen);
                }
                // Later calls skip the recompute until something clears this flag on the shared
                // stats object.
                minMax.setCalcComplete(true);
            }
        }
    }

    public void calcStatistics() {
        // Passes first index 0 and last index validDataLen - 1, so an empty buffer gives an end of
        // -1.
        seriesStatistics.calcFromData(getyData().data, 0, getyData().validDataLen - 1);
    }

    public void setStats(BufferDataStats bufferDataStats) {
        seriesStatistics.setStats(bufferDataStats);
    }

    public void createMappedData(DataToChart dataToChart) {
        // Maps every slot of the buffer array, not only validDataLen, so mappedData matches the
        // buffer length. getMappedData needs this to have run first.
        mappedData = new double[yData.data.length];
        for (int i = 0; i < mappedData.length; i++) {
            mappedData[i] = dataToChart.mapData(yData.data[i]);
        }
    }

    public double getMappedData(int idx) {
        return mappedData[idx];
    }

    /**
     * ensures new mapping is created
     */
    public void invalidateDataMap() {
        if (getyData() != null) {
            getyData().dataToChart = null;
        }
    }
}
