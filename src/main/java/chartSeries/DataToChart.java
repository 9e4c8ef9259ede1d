/*
 * Converts data values to vertical chart coordinates from a nice scale. Values are divided by the
 * scale factor, then flipped so the scale max lands at 0 and the min at chartHeight. The copy
 * constructor and isEqual let callers check whether size, limits or scale factor changed before
 * rebuilding a mapping.
 */
package chartSeries;

import belbeVel.NiceScale;

public class DataToChart {

    double rangeMin;
    final double rangeMax;
    final double range;
    final double factor;
    final double dashRange;
    final double scaleFactor;
    final double chartHeight;
    final NiceScale niceScale;
    final double chartWidth;

    public DataToChart(NiceScale niceScale, double chartWidth, double chartHeight) {
        this.niceScale = niceScale;
        this.chartWidth = chartWidth;
        this.chartHeight = chartHeight;
        rangeMax = niceScale.getNiceMax();
        rangeMin = niceScale.getNiceMin();
        range = rangeMax - rangeMin;
        // Pixels per data unit; range 100 and height 200 give 2.
        factor = chartHeight / range;
        dashRange = range;
        scaleFactor = niceScale.scaleFactor;
    }


    public DataToChart( DataToChart dtc) {
        this.niceScale = dtc.niceScale;
        this.chartWidth = dtc.chartWidth;
        this.chartHeight = dtc.chartHeight;
        rangeMax = dtc.rangeMax;
        rangeMin = dtc.rangeMin;
        range = dtc.range;
        factor = dtc.factor;
        dashRange = dtc.dashRange;
        scaleFactor = dtc.scaleFactor;
    }


    public boolean isEqual(DataToChart dtc) {
        if (dtc == null) {
            return false;
        }
        boolean retVal = false;
        retVal = chartWidth == dtc.chartWidth && chartHeight == dtc.chartHeight && rangeMin == dtc.rangeMin
                && rangeMax == dtc.rangeMax && scaleFactor == dtc.scaleFactor;
        if (retVal == false) {
            return false;
        }

        return retVal;
    }

    public double mapData(double data) {
        // NaN and infinite samples map to NaN rather than to a coordinate.
        if (Double.isFinite(data) == false) {
            return Double.NaN;
        }
        data = data / scaleFactor;
        // With min 0, max 100, height 200 and scaleFactor 1, data 25 gives (100 - 25) * 2 = 150,
        // 100 gives 0 and 0 gives 200.
        double retVal = (dashRange - (data - rangeMin)) * factor;
        return retVal;
    }


    public double[] mappedData = null;

    public void createMappedData(double[] data) {
        // Fills this object's own array, one entry per input value, in the same order.
        mappedData = new double[data.length];
        for (int i = 0; i < mappedData.length; i++) {
            mappedData[i] = mapData(data[i]);
        }
    }


}
