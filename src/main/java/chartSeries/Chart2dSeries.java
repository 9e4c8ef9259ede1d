/*
 * Holds the state every chart series shares: the x buffer, the channel record it plots, a
 * statistics holder, point count, capacity, cached y min/max and line colours. Subclasses override
 * calcYMinMax to fill minMax, and getMinMax returns null until that has run. When a series key is
 * already linked, assigning a channel record binds the record's enabled property to the key both
 * ways.
 */
package chartSeries;

import Channels.ChannelInfoRecord;

import ElraVio.SeriesStatistics;

import BrireBex.SeriesKey;

import dataSource.BufferDataStats;
import dataSource.SourceDataBuffer;

import belbeVel.ChLine;

import javafx.scene.paint.Color;

/**
 *
 * Base series where all common properties reside
 *
 */
public class Chart2dSeries {

    public SourceDataBuffer xData;
    /**
     * Volatile, so a record set on one thread is seen by reads on other threads.
     */
    protected volatile ChannelInfoRecord chanelInfoRecord = null;
    private boolean calcStatistics = false;
    public SeriesStatistics seriesStatistics = new SeriesStatistics();
    protected int pointCount = 0;
    protected int capacity = 1024;
    protected BufferDataStats minMax = null;
    /**
     * Default line colour with its inverse as the second colour; the double subclass replaces this
     * in its constructor.
     */
    private ChLine lineDef = new ChLine(Color.WHITESMOKE, Color.WHITESMOKE.invert());
    public SeriesKey linkedSeriesKey;

    public void setCapacity(int capacity) {

    }

    public int getCapacity() {
        return capacity;
    }

    public void calcYMinMax() {
    }

    public BufferDataStats getMinMax() {
        return minMax;
    }

    /**
     * @return the calcStatistics
     */
    public boolean isCalcStatistics() {
        return calcStatistics;
    }

    /**
     * @param calcStatistics the calcStatistics to set
     */
    public void setCalcStatistics(boolean calcStatistics) {
        // Besides storing the flag, this detaches the series from its channel record if that
        // record reports being assigned.
        this.calcStatistics = calcStatistics;
        if (chanelInfoRecord != null) {
            if (chanelInfoRecord.isAssigned()) {
                chanelInfoRecord.unAssignSeries();
            }
        }
    }

    /**
     * Returns range divided by the offset from min. For example, min 0, max 10 and value 5 give 10
     * / 5 = 2. A value equal to min divides by zero and gives infinity. minMax must be set by
     * calcYMinMax first.
     */
    public double getYAsRatioAt(double value) {
        double range = minMax.max - minMax.min;
        double y = value - minMax.min;
        return range / y;
    }

    /**
     * @return the chanelInfoRecord
     */
    public ChannelInfoRecord getChanelInfoRecord() {
        return chanelInfoRecord;
    }

    /**
     * @param chanelInfoRecord the chanelInfoRecord to set
     */
    public void setChanelInfoRecord(ChannelInfoRecord chanelInfoRecord) {
        this.chanelInfoRecord = chanelInfoRecord;
        // The record must be non-null when a key is linked. A key linked earlier gets bound here,
        // so both enabled properties stay in step.
        if (linkedSeriesKey != null) {
            chanelInfoRecord.getEnabledProperty().bindBidirectional(linkedSeriesKey.getEnabledProperty());
        }
    }

    /**
     * @return the lineDef
     */
    public ChLine getLineDef() {
        return lineDef;
    }

    /**
     * @param lineDef the lineDef to set
     */
    public void setLineDef(ChLine lineDef) {
        this.lineDef = lineDef;
    }

}
