/*
 * FXML controller for a window of six statistics grids: voltage, current and power, each for a 12V
 * and a 5V column. init must run before show, hide, isShowing or toFront, which all use the stage
 * it stores, and show and hide keep isShowingProperty in step. assign builds a
 * SeriesStatisticsView over the six grids on first use, then gives a series' channel record the
 * label set that matches its group and name.
 */
package ElraVio;

import chartSeries.Chart2dSeries;

import valvaVel.SeriesStatisticsView;
import valvaVel.SeriesStatisticsViewNodes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class StatsWindowController {

    @FXML
    private AnchorPane mainPane;
    @FXML
    private GridPane gridMain;
    /**
     * Retitled with the channel name whenever a 3v3 or 5v channel is assigned, so it shows
     * whichever of those came last.
     */
    @FXML
    private Label lb5VLColumnHeader;

    // --- stats grid panes ---
    @FXML
    private GridPane gridVolt12v;
    @FXML
    private GridPane gridVolt5v;
    @FXML
    private GridPane gridCurr12v;
    @FXML
    private GridPane gridCurr5v;
    @FXML
    private GridPane gridPow12v;
    @FXML
    private GridPane gridPow5v;

    // ---- internal data
    private Stage myStage = null;
    /**
     * Changes only in show and hide, whereas isShowing asks the stage directly, so the two can
     * differ if the stage is shown or hidden elsewhere.
     */
    public BooleanProperty isShowingProperty = new SimpleBooleanProperty();

    /**
     * Null until the first assign, and again after clearAssignments.
     */
    private SeriesStatisticsView seriesStatisticsView = null;

    public GridPane getVolt12v() {
        return gridVolt12v;
    }

    public GridPane getVolt5v() {
        return gridVolt5v;
    }

    public GridPane getCurr12v() {
        return gridCurr12v;
    }

    public GridPane getCurr5v() {
        return gridCurr5v;
    }

    public GridPane getPow12v() {
        return gridPow12v;
    }

    public GridPane getPow5v() {
        return gridPow5v;
    }

    public double getPrefWidth() {
        return mainPane.getBoundsInLocal().getWidth();
    }


    public void init(Stage statsWindow, boolean show) {
        myStage = statsWindow;
        if (show) {
            show();
        } else {
            hide();
        }
    }

    public boolean isShowing() {
        return myStage.isShowing();
    }

    public void show() {
        myStage.show();
        // Set after the stage is shown, while hide clears it before hiding, so listeners see true
        // only while the window is up.
        isShowingProperty.set(true);
    }

    public void hide() {
        isShowingProperty.set(false);
        myStage.hide();
    }

    public void toFront() {
        myStage.toFront();
    }

    public void close() {
        // Only hides; the stage stays usable, so show can bring the window back.
        hide();
    }

    public void clearAssignments() {
        if (seriesStatisticsView != null) {
            seriesStatisticsView.clear();
            // Dropping the view makes the next assign build a new one over the same grids.
            seriesStatisticsView = null;
        }
    }

    //---
    //-- called to assign the series data point statistics method and inject it into the series stats properties from which the
    //---  grid row labels will display current values.
    //---
    public void assign(Chart2dSeries cSer) {
        // -- only values in the voltage, current and power groups are to be shown...
        if (seriesStatisticsView == null ) initSSView();
        // Group matching ignores case; a series in any other group gets no labels, though it still
        // triggers building the view.
        if (cSer.getChanelInfoRecord().group.equalsIgnoreCase("voltage")) setVoltageGroup(cSer);
        if (cSer.getChanelInfoRecord().group.equalsIgnoreCase("current")) setCurrentGroup(cSer);
        if (cSer.getChanelInfoRecord().group.equalsIgnoreCase("power")) setPowerGroup(cSer);
    }
    private void initSSView() {
        SeriesStatisticsViewNodes ssvn = new SeriesStatisticsViewNodes();
        ssvn.containerStatisticsTp12VVoltage = getVolt12v();
        ssvn.containerStatisticsTp5VVoltage = getVolt5v();
        ssvn.containerStatisticsTp12VCurrent = getCurr12v();
        ssvn.containerStatisticsTp5VCurrent = getCurr5v();
        ssvn.containerStatisticsTp12VPower = getPow12v();
        ssvn.containerStatisticsTp5VPower = getPow5v();

        seriesStatisticsView = new SeriesStatisticsView(ssvn);

    }

    private void setPowerGroup(Chart2dSeries cSer) {
        // 3v3 and 5v both take the 5V label set and header, so when both are assigned the later
        // one holds that column. Names other than 3v3, 5v and 12v are ignored.
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3")) {
            cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
            lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
        }
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v")){
            cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power5V);
            lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
        }            
        // 12v takes the 12V labels and leaves the header alone.
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v")) cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.power12V);
    }

    /**
     * Same name mapping as setPowerGroup, onto the current label sets.
     */
    private void setCurrentGroup(Chart2dSeries cSer) {
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3")) {
            cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
            lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
        }
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v")) {
            cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current5V);
            lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
        }
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v")) cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.current12V);
    }

    /**
     * Same name mapping, onto the voltage label sets.
     */
    private void setVoltageGroup(Chart2dSeries cSer) {
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("3v3")) {
            cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
            lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
        }
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("5v")) {
            cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage5V);
            lb5VLColumnHeader.setText(cSer.getChanelInfoRecord().name);
        }
        if (cSer.getChanelInfoRecord().name.equalsIgnoreCase("12v")) cSer.getChanelInfoRecord().setSeriesStatisticsViewLabels(seriesStatisticsView.voltage12V);
    }

}
