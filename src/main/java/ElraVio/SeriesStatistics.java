/*
 * Computes count, min, max, mean and RMS for a slice of a double array, or copies them from a
 * BufferDataStats, and pushes the results into JavaFX properties for display. calcFromData and
 * setStats both end with setValuesToProperties; clear only resets the plain fields.
 */
package ElraVio;

import dataSource.BufferDataStats;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * Holds series statistics values and mirrors them into properties.
 *
 */
public class SeriesStatistics {
    private long count;
    private double min;
    private double max;
    private double mean;
    private double median;
    private double sDevU;
    private double sDevC;
    private double rms;

    private LongProperty countProperty = new SimpleLongProperty(0);
    private DoubleProperty minProperty = new SimpleDoubleProperty(0);
    private DoubleProperty maxProperty = new SimpleDoubleProperty(0);
    private DoubleProperty meanProperty = new SimpleDoubleProperty(0);
    private DoubleProperty medianProperty = new SimpleDoubleProperty(0);
    private DoubleProperty rmsProperty = new SimpleDoubleProperty(0);
    
    //-- called to reset stats values to their default values
    public void clear() {
        // clear stats data
        this.count = 0;
        // These sentinels reach the properties only when calcFromData finds no sample.
        // -Double.MIN_VALUE is the negative of the smallest positive double, a value just below
        // zero.
        this.min = Double.MAX_VALUE;
        this.max = -Double.MIN_VALUE;
        this.mean = 0;
        this.median = 0;
        this.sDevU = 0;
        this.sDevC = 0;
        this.rms = 0;
    }
     
     
     //---
     //--- computes count, min, max, mean and rms over data[startIdx..endIdx]
     //---
     public void calcFromData(double[] data, int startIdx, int endIdx){
         clear();
         // startIdx must lie before the array's end and before endIdx, so startIdx equal to endIdx
         // yields no stats even though one sample exists. A negative startIdx passes this test and
         // throws at the read below.
         if ((data.length - startIdx) > 0 && startIdx < endIdx) { // at least there is one data sample to do stats on...
            double firstValue = data[startIdx];
            double total = firstValue;
            int idx = startIdx;
            double totalSq = Math.pow(firstValue, 2 );
            count = 1;
            min = firstValue;
            max = firstValue;
            // The pre-increment skips the first sample, already counted above. endIdx is inclusive
            // and clipped to the array, so data of length 5 with startIdx 1 and endIdx 10 covers
            // indices 1 to 4, giving count 4.
            while (++idx <= endIdx && idx < data.length) {
                double value = data[idx];
                count++;
                total += value;
                totalSq += Math.pow(value, 2);
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            median = (max - min) / 2 ; // half the range, not a true median
            mean = total / count;
            // RMS is the square root of the mean square: for samples 3 and 4, totalSq 25 over
            // count 2 gives sqrt(12.5), about 3.54, while mean is 3.5.
            rms = Math.sqrt(totalSq/count);
         }
         setValuesToProperties();
    }
    
    //  set the values held by this object to the properties found in this object.
    public void setValuesToProperties() {
        // The setters accept any property, including null, so each write is guarded.
        if (countProperty != null) countProperty.set(count);
        if (minProperty != null) minProperty.set(min);
        if (maxProperty != null) maxProperty.set(max);
        if (meanProperty != null) meanProperty.set(mean);
        if (rmsProperty != null) rmsProperty.set(rms);
    }
    //------------
    // generate get set methods
    public LongProperty getCountProperty() {
        return countProperty;
    }

    public void setCountProperty(LongProperty countProperty) {
        // Replacing a property object leaves listeners bound to the old one without further
        // updates.
        this.countProperty = countProperty;
    }

    public DoubleProperty getMinProperty() {
        return minProperty;
    }

    public void setMinProperty(DoubleProperty minProperty) {
        this.minProperty = minProperty;
    }

    public DoubleProperty getMaxProperty() {
        return maxProperty;
    }

    public void setMaxProperty(DoubleProperty maxProperty) {
        this.maxProperty = maxProperty;
    }

    public DoubleProperty getMeanProperty() {
        return meanProperty;
    }

    public void setMeanProperty(DoubleProperty meanProperty) {
        this.meanProperty = meanProperty;
    }

    public DoubleProperty getMedianProperty() {
        return medianProperty;
    }

    public void setMedianProperty(DoubleProperty medianProperty) {
        this.medianProperty = medianProperty;
    }

    public DoubleProperty getRmsProperty() {
        return rmsProperty;
    }

    public void setRmsProperty(DoubleProperty rmsProperty) {
        this.rmsProperty = rmsProperty;
    }

    // called by external process to set this objects stats values -- 
    public void setStats(BufferDataStats bufferDataStats) {
        // A null argument changes nothing; otherwise max comes from the calculatedMax field.
        if (bufferDataStats != null) {
            count = bufferDataStats.getCount();

            min = bufferDataStats.min;
            max = bufferDataStats.calculatedMax;
            mean = bufferDataStats.getMean();
            rms = bufferDataStats.getRMS();
            setValuesToProperties();
        }
    }
    
}
