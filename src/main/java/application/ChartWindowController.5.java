package application;
import ElraVio.FXChart2d;
import telvaLio.ChYAxis;

import chartSeries.Chart2dSeries;

import lanmeLia.LanmeLia;

import belbeVel.ChartGestures;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;

public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {

    private FXChart2d mainChart2dCanvas;
    private FXChart2d timeline2dCanvas;

    ChartNavigationControls mainNavigation;
    ChartNavigationControls timelineNavigation;

    private ZoomUndoEntry timelineZoomUndoEntry = null; // tracks last view (pre zoom) - undo last
    private ZoomUndoEntry mainZoomUndoEntry = null;

    private double dragStartMainChartY = 0.0;
    private Point2D dragStartMainChartPoint = null;
    private Point2D dragEndMainChartPoint = null;

    private boolean pausedSaveState = false;
    private ZoomUndoList zoomUndoList = new ZoomUndoList(); // track zoom levels for undo
    private ContextMenu mainChart2dContextMenu = new ContextMenu();

    private volatile boolean updateTimelineHighlight = true;
    private volatile boolean suspendUpdateTimelineHighlight = false;


    private void initMainChartHandlers() {
        // listens for changes of the main chart start record
        mainNavigation.getChartLastUpdateStartRecNoProperty().addListener((obs, oldVal, newVal) -> {
            if (!suspendUpdateTimelineHighlight)
                updateTimelineHighlight = true;
            suspendUpdateTimelineHighlight = false;
        });

        mainChart2dCanvas.setDataCanvasMouseHandler(mouseEvent -> {
            if (mainChart2dContextMenu.isShowing()) {
                mainChart2dContextMenu.hide();
            }
            // The popup position and record number are stored on the chart before the menu opens.
            // ContextMenu.show needs screen coordinates, hence localToScreen.
            if (mouseEvent.isPopupTrigger() || mouseEvent.getButton().equals(MouseButton.SECONDARY)) {
                LanmeLia ec = mainChart2dCanvas.getMouseEventArea();
                mainChart2dCanvas.popupX = mouseEvent.getX();
                mainChart2dCanvas.popupY = mouseEvent.getY();
                mainChart2dCanvas.popupRecNo = mainChart2dCanvas.xToRecNumber(mainChart2dCanvas.popupX);
                Point2D pnt = ec.localToScreen(mouseEvent.getX(), mouseEvent.getY());
                mainChart2dContextMenu.show(ec, pnt.getX(), pnt.getY());
            }
            // double clicked main chart - update timeline chart
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 2) {
                    double x = mouseEvent.getX();
                    double clickRecNo = mainChart2dCanvas.xToRecNumber(x);
                    // The timeline is paused before it is recentred, so auto update does not move
                    // it away from the clicked record.
                    timelineNavigation.setPaused(true);                // pause timeline (no auto update)
                    timelineNavigation.setChartCentreRecNo((long) clickRecNo); // update timeline control points
                    double y = mouseEvent.getY();
                } else {
                    // not double clicked
                    mainChart2dCanvas.handledByLanmeLia(mouseEvent);
                }
            }
        });

        // drag to highlight an area in the main chart

        mainChart2dCanvas.setDataAreaOnMouseDragged(mouseEvent -> {
            // Dragging draws only after a press has recorded a start point.
            if (dragStartMainChartPoint != null) {
                dragEndMainChartPoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());
                mainChart2dCanvas.highlightDataAreaRegionDraw(dragStartMainChartPoint, dragEndMainChartPoint, false);
            }
            if (!mainNavigation.isPaused()) return;
        });

        mainChart2dCanvas.setDataAreaOnMouseReleased(mouseEvent -> {
            // The corners are normalised so that start is top-left and end is bottom-right. A drag
            // from (300,200) to (100,50) becomes start (100,50) and end (300,200).
            if (ChartGestures.isChartDragZoom(dragStartMainChartPoint, dragEndMainChartPoint)) {
                double minx, maxx, miny, maxy;
                if (dragStartMainChartPoint.getX() > dragEndMainChartPoint.getX()) {
                    minx = dragEndMainChartPoint.getX();
                    maxx = dragStartMainChartPoint.getX();
                } else {
                    maxx = dragEndMainChartPoint.getX();
                    minx = dragStartMainChartPoint.getX();
                }
                if (dragStartMainChartPoint.getY() > dragEndMainChartPoint.getY()) {
                    miny = dragEndMainChartPoint.getY();
                    maxy = dragStartMainChartPoint.getY();
                } else {
                    maxy = dragEndMainChartPoint.getY();
                    miny = dragStartMainChartPoint.getY();
                }
                dragStartMainChartPoint = new Point2D(minx, miny);
                dragEndMainChartPoint = new Point2D(maxx, maxy);
                // The first zoom records a full-reset entry holding the unzoomed range and zoom
                // level, so undo can return to it.
                if (zoomUndoList.size() == 0)
                    zoomUndoList.addFullReset(mainNavigation.getChartLastUpdateStartRecNo(), mainNavigation.getChartLastUpdateEndRecNo(), mainNavigation.getZoomLevel());

                zoomArea(dragStartMainChartPoint, dragEndMainChartPoint);
            }
            // The drag points are cleared on every release, even when the gesture was not a zoom,
            // so the next drag starts fresh.
            dragStartMainChartPoint = null;
            dragEndMainChartPoint = null;
            mainChart2dCanvas.highlightDataAreaRegionClear();
        });

        mainChart2dCanvas.setDataAreaOnMousePressed(mouseEvent -> {
            double x = mouseEvent.getX();
            dragStartMainChartY = mouseEvent.getY();
            dragStartMainChartPoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());
            if (!mainNavigation.isPaused()) return;

        });

        mainChart2dCanvas.setDataAreaOnScroll(event -> {
                    boolean done = false;
                    // Scroll gestures act only while the main chart is paused. Ctrl zooms X and
                    // Shift zooms Y; both can apply to one event. With neither key, the event
                    // pans, and a negative deltaY pans left.
                    if (!mainNavigation.isPaused()) return;
                    // control key == stretch x axis
                    if (event.isControlDown()) {
                        scrollZoomInX(event, false);
                        done = true;
                    }
                    if (event.isShiftDown()) {
                        scrollZoomInY(event, true);
                        done = true;
                    }
                    // pan left/right
                    if (!done) {
                        double deltaY = event.getDeltaY();
                        if (deltaY < 0) mainNavigation.doPanLeft();
                        else mainNavigation.doPanRight();
                    }
                }
        );
    }

    /**
     * Ten percent of the highlight's current height is split between its north and south edges in
     * proportion to the mouse position. The edge nearer the mouse moves less, so the zoom stays
     * centred on the pointer. For example, with a height of 200 px and the mouse at 0.25, nDelta
     * is 5 and sDelta is 15.
     */
    private void scrollZoomInY(ScrollEvent event, boolean useDeltaX) {
        double mouseY = event.getY();
        Point2D pts[] = timeline2dCanvas.getAreaHighlightStartEndPoints();
        double areaheight = pts[1].getY() - pts[0].getY();                     // get current height in pixels
        double relativePos = mouseY / mainChart2dCanvas.getDataAreaHeight();    // position of mouse in chart (0.0 - 1.0)
        double nDelta = areaheight * 0.1 * (relativePos);
        double sDelta = areaheight * 0.1 - nDelta;

        double delta;
        if (useDeltaX) delta = event.getDeltaX();
        else delta = event.getDeltaY();
        // The Y zoom switches the main chart to raw axis values and clears forceMinZero before the
        // highlight edges are moved.
        mainChart2dCanvas.setAxisUseRawValues(true);
        mainChart2dCanvas.setForceMinZero(false);
        if (delta < 0) {
            // zoom in
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(0, -nDelta, Cursor.N_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(0, sDelta, Cursor.S_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        } else {
            // zoom out
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(0, nDelta, Cursor.N_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(0, -sDelta, Cursor.S_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        }
    }

    /**
     * This is the horizontal version of scrollZoomInY: ten percent of the highlight width is split
     * between the west and east edges. With a width of 400 px and the mouse at 0.5, each edge
     * moves 20 px.
     */
    private void scrollZoomInX(ScrollEvent event, boolean useDeltaX) {
        double mouseX = event.getX();
        Point2D pts[] = timeline2dCanvas.getAreaHighlightStartEndPoints();
        double areaWidth = pts[1].getX() - pts[0].getX();                     // get current width in pixels
        double relativePos = mouseX / mainChart2dCanvas.getDataAreaWidth();    // position of mouse in chart (0.0 - 1.0)
        double wDelta = areaWidth * 0.1 * (relativePos);
        double eDelta = areaWidth * 0.1 - wDelta;

        double delta;
        if (useDeltaX) delta = event.getDeltaX();
        else delta = event.getDeltaY();
        if (delta < 0) {
            // zoom in
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(-wDelta, 0, Cursor.W_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(eDelta, 0, Cursor.E_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        } else {
            // zoom out
            timeline2dCanvas.setHighlightDataAreaDragging(true);
            timeline2dCanvas.actionHighlightDataArea(wDelta, 0, Cursor.W_RESIZE);
            timeline2dCanvas.actionHighlightDataArea(-eDelta, 0, Cursor.E_RESIZE);
            timeline2dCanvas.setHighlightDataAreaDragging(false);
        }
    }

    /**
     * A full-reset entry restores the axis scaling, the navigation state and the paused state
     * saved at the first zoom. It also copies the entry into both undo slots. Any other entry only
     * restores the record range and refits the highlight height.
     */
    private void resetZoomArea(ZoomUndoEntry zue) {
        if (zue.fullReset) {
            mainChart2dCanvas.releaseAxesScale();
            mainNavigation.setDragZoomActive(false);
            mainNavigation.setStartRecZoom(zue.startRec, zue.zoom);
            mainNavigation.setPaused(pausedSaveState);
            timeline2dCanvas.maximiseHighlightDataAreaYHeight();
            timelineZoomUndoEntry = new ZoomUndoEntry(zue);
            mainZoomUndoEntry = new ZoomUndoEntry(zue);
            timeline2dCanvas.bracketHighlightZone(zue.zoom, zue.startRec, zue.endRec);
        } else {
            mainNavigation.setStartEndRec(zue.startRec, zue.endRec);
            ChYAxis[] matchedSeriesAxes = findCommonAxis();
            if (matchedSeriesAxes[0] != null && matchedSeriesAxes[1] != null) {
                // map the main chart axis range onto the timeline axis to size the highlight
                double yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMax);
                double yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMin);
                timeline2dCanvas.adjustHighlightDataAreaYHeightByRatio(yRatioAtMin,yRatioAtMax);
            }
        }
    }

    private void zoomArea(Point2D dragStartMainChartPoint, Point2D dragEndMainChartPoint) {
        // Screen y grows downward, so after normalisation the end point is the lower edge; it is
        // passed before the start point.
        mainChart2dCanvas.lockAxesScaleFromChartPos(dragEndMainChartPoint.getY(), dragStartMainChartPoint.getY());
        long startRec = mainChart2dCanvas.xToRecNumber(dragStartMainChartPoint.getX());
        long endRec = mainChart2dCanvas.xToRecNumber(dragEndMainChartPoint.getX());
        zoomUndoList.addRecNumbers(startRec, endRec);
        // -1 means no shared series was found, and the timeline highlight height is then left
        // unchanged.
        double yRatioAtMin = -1;
        double yRatioAtMax = -1;
        ChYAxis[] matchedSeriesAxes = findCommonAxis();
        if (matchedSeriesAxes[0] != null && matchedSeriesAxes[1]!=null) {
            // map the main chart axis range onto the timeline axis to size the highlight
            yRatioAtMax = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMax);
            yRatioAtMin = matchedSeriesAxes[1].getYAsRatioAt(matchedSeriesAxes[0].dataMin);
        }
        zoomArea(startRec, endRec, yRatioAtMin, yRatioAtMax);
    }

    // zoom into selected area of main chart
    private void zoomArea(long startRec, long endRec, double yRatioAtMin, double yRatioAtMax) {
        if (!mainNavigation.isDragZoomActive()) {
            pausedSaveState = mainNavigation.isPaused();
        }
        mainNavigation.setDragZoomActive(true);
        mainNavigation.setPaused(true);
        mainNavigation.setStartEndRec(startRec, endRec);
        if (yRatioAtMin != -1 && yRatioAtMax != -1)
            timeline2dCanvas.adjustHighlightDataAreaYHeightByRatio(yRatioAtMin, yRatioAtMax);
    }

    /**
     * This pairs the main chart axis and the timeline axis whose enabled series share the same
     * group and name. The scan does not stop at a match, so the last match wins. Both elements
     * stay null when nothing matches.
     */
    private ChYAxis[] findCommonAxis() {
        ChYAxis[] retVal = new ChYAxis[2];
        retVal[1] = null;  // timeline
        retVal[0] = null;  // mainchart
        // list all Y axis in main chart
        for (ChYAxis mainCAxis : mainChart2dCanvas.yAxisList.yAxisList) {
            // list all series in Y axis
            for (Chart2dSeries mainCSeries : mainCAxis.seriesList) {
                if (mainCSeries.getChanelInfoRecord().isEnabled()) {
                    // list all Y axis timeline chart
                    for (ChYAxis timelineCAxis : timeline2dCanvas.yAxisList.yAxisList) {
                        // list all series in Y axis (timeline chart)
                        for (Chart2dSeries timelineCSeries : timelineCAxis.seriesList) {
                            if (timelineCSeries.getChanelInfoRecord().isEnabled()) {
                                // check for same group and name
                                if (timelineCSeries.getChanelInfoRecord().group.equals(mainCSeries.getChanelInfoRecord().group)) {
                                    if (timelineCSeries.getChanelInfoRecord().name.equals(mainCSeries.getChanelInfoRecord().name)) {
                                        retVal[0] = mainCAxis;      // found match in main chart
                                        retVal[1] = timelineCAxis;  // found match in timeline chart
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }
}
