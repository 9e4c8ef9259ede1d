package application;
import ElraVio.FXChart2d;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {

    private FXChart2d timeline2dCanvas;

    @FXML
    private AnchorPane chartWin;

    ChartNavigationControls mainNavigation;

    /*
     * Keyboard handling: pans and resizes the highlighted data area of the chart
     * and keeps the navigation controls in step with it.
     */
    private void initKeyHandlers() {
        // Keyboard handlers
        EventHandler<InputEvent> keyFilter = new EventHandler<InputEvent>() {
            public void handle(InputEvent ev) {
                boolean syncNeeded = false, consume = false; // need to update main record and time controls
                // Any event other than a press, in practice a release of any key, ends the drag
                // state set below.
                if (ev.getEventType().getName().equals("KEY_PRESSED")) {
                    switch (((KeyEvent) ev).getCode()) {
                    case LEFT: case UP: case RIGHT: case DOWN: case A: case D: case S: case W:
                        timeline2dCanvas.setHighlightDataAreaDragging(true);
                        if (((KeyEvent) ev).getCode() == KeyCode.UP || ((KeyEvent) ev).getCode() == KeyCode.W) {
                            // Up/W moves by -10 and Down/S by +10 on the y axis; a key matches
                            // only one branch, so syncNeeded comes from that single pan.
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(0, -10.0);
                        }
                        if (((KeyEvent) ev).getCode() == KeyCode.DOWN || ((KeyEvent) ev).getCode() == KeyCode.S) {
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(0, +10.0);
                        }
                        if (((KeyEvent) ev).getCode() == KeyCode.LEFT || ((KeyEvent) ev).getCode() == KeyCode.A) {
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(-10, 0);
                        }    
                        if (((KeyEvent) ev).getCode() == KeyCode.RIGHT || ((KeyEvent) ev).getCode() == KeyCode.D) {
                            syncNeeded = timeline2dCanvas.panHighlightDataArea(10, 0);
                        }        
                        consume = true;
                        ev.consume(); // get rid of further messages
                        break;
                    case MINUS: case EQUALS: case ADD: case SUBTRACT: case PLUS:
                        timeline2dCanvas.setHighlightDataAreaDragging(true);
                        // With Ctrl held, the keys resize the height instead of the width, in
                        // steps of 5.0.
                        if (((KeyEvent) ev).isControlDown()) {
                            // EQUALS is accepted with PLUS and ADD so the unshifted "=" key grows
                            // the area too.
                            if (((KeyEvent) ev).getCode() == KeyCode.PLUS || ((KeyEvent) ev).getCode() == KeyCode.ADD || ((KeyEvent) ev).getCode() == KeyCode.EQUALS) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaYHeight(5.0);
                            }
                            if (((KeyEvent) ev).getCode() == KeyCode.MINUS || ((KeyEvent) ev).getCode() == KeyCode.SUBTRACT) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaYHeight(-5.0);
                            }                                        
                        } else {
                            if (((KeyEvent) ev).getCode() == KeyCode.PLUS || ((KeyEvent) ev).getCode() == KeyCode.ADD || ((KeyEvent) ev).getCode() == KeyCode.EQUALS) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaXWidth(5.0);
                            }
                            if (((KeyEvent) ev).getCode() == KeyCode.MINUS || ((KeyEvent) ev).getCode() == KeyCode.SUBTRACT) {
                                syncNeeded = true;
                                timeline2dCanvas.adjustHighlightDataAreaXWidth(-5.0);
                            }                                        
                        }
                        
                        consume = true;
                        break;
                    // Other keys are not consumed and leave the drag state unchanged.
                    default:
                        break;
                    }

                    // Index 0 and 1 of the returned range are passed on as the first and last
                    // record numbers.
                    if (syncNeeded) { // get current selected range of records and update controls
                        long[]recNoRange = timeline2dCanvas.getAreaHighlightRecordRange();
                        mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
                    }
                    if (consume) {
                        ev.consume(); // get rid of further messages
                    }
                } else {
                    timeline2dCanvas.setHighlightDataAreaDragging(false);
                }
            }
        };
        // The filter is registered on the capture phase, so consuming a key here keeps it from
        // reaching controls inside chartWin; the same handler also receives releases.
        chartWin.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        chartWin.addEventFilter(KeyEvent.KEY_RELEASED, keyFilter);
    }
}
