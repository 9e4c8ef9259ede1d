/*
 * Keeps the chart's y axes together with the legend groups shown in a key bar. Each labelled axis
 * group gets one GroupKeys node, and each series on it gets a SeriesKey whose enabled state is
 * bound both ways to the series' channel record. Group names match ignoring case, and ignored
 * groups are stored in lower case. A new labelled group needs setKeyHBar called first, since its
 * node goes into that bar. addSeriesAndKeyTo creates keys only for groups that addAxis has already
 * added. Most other methods apply one setting or scale action to every axis in turn.
 */
package telvaLio;

import ElraVio.ChartColorMap;

import BrireBex.GroupKeys;
import BrireBex.SeriesKey;

import chartSeries.Chart2dSeries;
import chartSeries.Chart2dSeries_double;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * Class holds list of Axes for assigned series with same y value scale;
 *
 */
public class YAxisList {

    /**
     * A copy-on-write list, so each loop over the axes iterates a snapshot even if axes are added
     * or removed meanwhile.
     */
    public List<ChYAxis> yAxisList = new CopyOnWriteArrayList<>();
    private List<String> ignoreGroup = new ArrayList<>();
    public List<GroupKeys> groupKeysList = new ArrayList<>();
    private HBox keyHBar;
    /**
     * True only while clearList empties the lists.
     */
    public AtomicBoolean locked = new AtomicBoolean(false);
    private ChartColorMap chartColorMap;

    public YAxisList(ChartColorMap colorMap) {
        chartColorMap = colorMap;
    }

    public void addAxis(ChYAxis yAxis, boolean noLabels, IntegerProperty fullRedrawNeededProperty) {
        // The axis is always stored; noLabels only skips making a legend group.
        yAxisList.add(yAxis);
        if(noLabels) return;
        // check if key exists
        boolean found = false;
        //find group
        for(GroupKeys gks: groupKeysList) {
            if (gks.getGroupName().compareToIgnoreCase(yAxis.getGroupName()) == 0) {
                found = true;
                break;
            }
        }
        if (!found) {
            //add group
            GroupKeys group = new GroupKeys(chartColorMap.get("axis").getNormalColorProperty(), yAxis.getGroupName());
            groupKeysList.add(group);
            getKeyHBar().getChildren().add(group.getNode());
            // Only the axis that created the group is flagged for a label redraw. The counter goes
            // up by 1 so its listeners fire on every group change.
            group.groupStateChangedProperty.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    yAxis.redrawLabelsNeeded.set(true);
                    if(fullRedrawNeededProperty != null)
                        fullRedrawNeededProperty.set(fullRedrawNeededProperty.get() + 1);
                }
            });
        }
    }

    public boolean getIsEnabledByKey(String groupName, String channelName) {
        // Returns true when the group or channel key is missing. The loop does not stop at a
        // match, so if several groups match ignoring case, the last one decides.
        boolean retVal = true;//if no key
        //find group
        for(GroupKeys gks: groupKeysList) {
            if (gks.getGroupName().compareToIgnoreCase(groupName) == 0) {
                boolean found = false;
                for(SeriesKey sk: gks.mKeys) {
                    if (sk.getChannelName().compareToIgnoreCase(channelName) == 0) {
                        found = true;
                        retVal = sk.getEnabled();
                        break;
                    }
                }
                if(!found ) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }


    public void clearList() {
        locked.set(true);
        // ignoreGroup is kept. Dropping the key bar means the next labelled addAxis needs a new
        // bar.
        yAxisList.clear();
        groupKeysList.clear();
        setKeyHBar(null);
        locked.set(false);
    }

    public void addSeriesAndKeyTo(ChYAxis yAxis, Chart2dSeries_double ser, boolean initialEnabledState) {
        // The series joins the axis even when no group matches, in which case no key is made. Its
        // channel record must be non-null.
        yAxis.addSeries(ser);
        //find group
        for(GroupKeys gks: groupKeysList) {
            if (gks.getGroupName().compareToIgnoreCase(yAxis.getGroupName()) == 0) {
                boolean found = false;
                SeriesKey channelKey = null;
                for(SeriesKey sk: gks.mKeys) {
                    if (sk.getChannelName().compareToIgnoreCase(ser.getChanelInfoRecord().name) == 0) {
                        found = true;
                        channelKey = sk;
                        break;
                    }
                }
                // A key is reused when the channel name matches ignoring case. A new one takes the
                // series line colour and the record's current enabled state.
                if(!found ) {
                    //add key
                    channelKey = new SeriesKey(chartColorMap.get("axis").getNormalColorProperty(), ser.getChanelInfoRecord().name, "", 20.0);
                    channelKey.setKeyColour(ser.getLineDef().getNormalColorProperty());

                    channelKey.setEnabled(ser.getChanelInfoRecord().isEnabled());
                    gks.addSeries(channelKey);
                }
                channelKey.getNode().setOnMouseClicked(null);
                ser.linkedSeriesKey = channelKey;
                // In a JavaFX bidirectional bind the caller first takes the other property's
                // value. A reused key therefore pushes its existing state onto the record, while a
                // new key already equals it.
                ser.getChanelInfoRecord().getEnabledProperty().bindBidirectional(channelKey.getEnabledProperty());
                channelKey.getNode().setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent t) {
                        // Reads linkedSeriesKey at click time, so the key linked at that moment is
                        // toggled.
                        ser.linkedSeriesKey.toggleEnabled();
                    }
                });
            }
        }
    }

    public void addIgnoreGroup(String group) {
        // Stored in lower case so isIgnore matches any case; repeats are skipped.
        if (!ignoreGroup.contains(group.toLowerCase())) {
            ignoreGroup.add(group.toLowerCase());
        }
    }

    public void removeIgnoreGroup(String group) {
        if (ignoreGroup.contains(group.toLowerCase())) {
            ignoreGroup.remove(group.toLowerCase());
        }
    }

    /**
     * Names are stored and looked up in lower case, so any case matches.
     */
    public boolean isIgnore(String group) {
        return ignoreGroup.contains(group.toLowerCase());
    }

    public void removeFromList(int idx) {
        // The axis is told it is removed before it leaves the list. An index outside the list
        // throws.
        yAxisList.get(idx).removed();
        yAxisList.remove(idx);
    }

    public void lockAxesScaleFromChartPos(double minYChartPos, double maxYChartPos) {
        for(ChYAxis axis : yAxisList) {
            axis.lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
        }
    }

    public void setUseRawValues(boolean rawValues) {
        for(ChYAxis axis : yAxisList) {
            axis.setUseRawValues(rawValues);
        }
    }

    public void setYScaleMinMax(ArrayList<ChAxisNamedDoublePair> scaleData) {
        for(ChAxisNamedDoublePair ndp : scaleData) {
            // Group names match exactly here, case-sensitive, unlike the key lookups. Every
            // matching axis is locked to dataPair[0] and dataPair[1].
            for (ChYAxis axis : yAxisList) {
                if (ndp.groupName.equals(axis.getGroupName())) {
                    axis.lockAxesScaleFromLimits(ndp.dataPair[0], ndp.dataPair[1]);
                }
            }
        }
    }

    public ArrayList<ChAxisNamedDoublePair> getScaleValuePairsAt(double minYChartPos, double maxYChartPos) {
        // One pair per axis in list order, in the shape setYScaleMinMax accepts.
        ArrayList<ChAxisNamedDoublePair> retVal = new ArrayList<>();
        for(ChYAxis axis : yAxisList) {
            String groupName = axis.getGroupName();
            double[] data = axis.getScaleValuePairAt(minYChartPos, maxYChartPos);
            retVal.add(new ChAxisNamedDoublePair(groupName, data));
        }
        return retVal;
    }

    public void releaseAxesScale() {
        for(ChYAxis axis : yAxisList) {
            axis.releaseAxesScale();
        }
    }

    // time per count of the first series found on any axis
    public long getTimePerCountuS() {
        // Returned only when no axis holds a series. Each series found is cast to the double type.
        long retVal = Long.MIN_VALUE;
        for(ChYAxis axis : yAxisList) {
            for(Chart2dSeries series : axis.seriesList) {
                return ((Chart2dSeries_double)series).yData.timePerCountuS;
            }
        }
        return retVal;
    }

    public void setForceMinZero(boolean force) {
        for(ChYAxis axis : yAxisList) {
            axis.forceMinZero = force;
        }
    }

    public void setMaxHold(boolean maxHold) {
        for(ChYAxis axis : yAxisList) {
            axis.maxHold = maxHold;
        }
    }

    public int getMaxSeriesCount() {
        // Largest series count on any one axis; 0 when there are no axes.
        int retVal = 0;
        for(ChYAxis axis : yAxisList) {
            retVal = Math.max(retVal, axis.getSeriesCount());
        }
        return retVal;
    }


    public void scrollZoomInY(double relativePos, double zoomRelative) {
        for(ChYAxis axis : yAxisList) {
            axis.lockAxesScaleFromRelative(relativePos, zoomRelative);
        }
    }

    public void scrollZoomInYByYPosition(double minYChartPos, double maxYChartPos) {
        // Clears forceMinZero on every axis first, so the locked lower bound may be above zero.
        setForceMinZero(false);
        lockAxesScaleFromChartPos(minYChartPos, maxYChartPos);
    }

    public HBox getKeyHBar() {
        return keyHBar;
    }

    public void setKeyHBar(HBox keyHBar) {
        this.keyHBar = keyHBar;
    }

}
