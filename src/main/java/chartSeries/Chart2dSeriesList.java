/*
 * ArrayList of double series: addSeries skips any series already present (by equals), and
 * setSeriesCapacity passes one capacity to every member.
 */
package chartSeries;

import java.util.ArrayList;

public class Chart2dSeriesList extends ArrayList<Chart2dSeries_double> {

    public double[] yMinMax = new double[2];

    public void addSeries(Chart2dSeries_double series) {
        if (!contains(series)) {
            add(series);
        }
    }

    public void setSeriesCapacity(int capacity) {
        for (Chart2dSeries_double series : this) {
            series.setCapacity(capacity);
        }
    }

}
