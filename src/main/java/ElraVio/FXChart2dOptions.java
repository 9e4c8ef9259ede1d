/*
 * Carries one chart's display switches, its x-axis number format and references to collaborating
 * controllers, with defaults set by the constructor. Annotations can only be replaced through
 * setAnnotations, which toggles a boolean property so that observers learn of the change.
 */
package ElraVio;

import quataLio.StatsGridController;

import annotations.Annotations;

import application.ChartNavigationControls;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.image.Image;

public class FXChart2dOptions {
    // --- chart options ---
    public boolean labels;
    public boolean xAxisBottom;
    public boolean fullXAxisLabels;
    public boolean midXAxisLabel;
    public boolean calcStatistics;
    public boolean dragGesture;
    public boolean dragNavigation;
    public NumberFormat xAxisTimeFormat;
    
    private Annotations annotations;
    public BooleanProperty annotationsChangeToggle;
    
    public Image annotationIcon;

    public ChartNavigationControls navigationControls;
    
    public boolean truncRecNumber;
    
    public StatsWindowController statsController;
    
    public Map<String, Boolean> channelEnabled = new HashMap<>();
    
    public StatsGridController statsGridController;
    
    
    public FXChart2dOptions() {
        labels = true;
        xAxisBottom = true;
        fullXAxisLabels = true;
        midXAxisLabel = false;
        calcStatistics = false;
        dragGesture = false;
        dragNavigation = false;
        // Uses the default locale's general-purpose number format.
        xAxisTimeFormat = NumberFormat.getInstance();
        annotations = null;
        annotationsChangeToggle = new SimpleBooleanProperty();
    }
    
    public Annotations getAnnotations() {
        return annotations;
    }

    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
        // Flipping rather than setting true changes the value on every call, so listeners fire
        // even when the same object or null is passed again.
        annotationsChangeToggle.set(!annotationsChangeToggle.get());
    }
}
