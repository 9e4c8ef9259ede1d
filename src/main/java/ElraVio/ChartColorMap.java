/*
 * Keeps a string-keyed table of ChLine entries for chart elements (axis, background, grid,
 * dataBackground, annotations, comments, series01 to series06) and signals changes by incrementing
 * an observable integer. Each set method for the default, dark and light palettes clears the table
 * and rebuilds those twelve keys. Each matching reset method only calls setNormalColor on existing
 * entries, so a set method must run first. put, setColorMap and the set and reset methods bump the
 * counter, while clear and generateColorFor change the table silently.
 */
package ElraVio;

import belbeVel.ChLine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlTransient;

public class ChartColorMap {

    /**
     * Values are shared ChLine objects, so anyone holding an entry sees the setNormalColor changes
     * the reset methods make.
     */
    private Map<String, ChLine> colorMap = new HashMap<>();
    /**
     * The number itself carries no meaning; listeners react to each increment. copyChangeProperty
     * can swap the object, so listeners must attach to the one currently held.
     */
    public IntegerProperty colorMapChangedProperty = new SimpleIntegerProperty();

    //-- called when the colorMap has changed
    private void setUpdated() {
        // At Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE, which still counts as a change.
        colorMapChangedProperty.set(colorMapChangedProperty.get() + 1);             // bump change property value

    }
    

    private void REMsetDefaultColors() {
    }
    /**
     * Clearing first drops keys left by an earlier palette or by generateColorFor. Writing to the
     * map directly gives one notification at the end rather than twelve.
     */
    public void setDefaultColors() {
        colorMap.clear();
        colorMap.put("axis", 
                new ChLine(Color.WHITESMOKE, Color.WHITESMOKE)); //#F5F5F5
        colorMap.put("background", 
                new ChLine(Color.BLACK.darker().darker(), Color.BLACK.darker().darker()));
        colorMap.put("grid", 
                new ChLine(Color.DARKGRAY,  Color.DARKGRAY));
        colorMap.put("dataBackground", 
                new ChLine(Color.BLACK, Color.BLACK, .2));
        colorMap.put("annotations", 
                new ChLine(Color.RED, Color.RED)); //#ff0000
        colorMap.put("comments", 
                new ChLine(Color.YELLOW, Color.YELLOW));
        colorMap.put("series01", 
                new ChLine(Color.RED, Color.RED)); //#ff0000
        colorMap.put("series02", 
                new ChLine(Color.PALEVIOLETRED, Color.PALEVIOLETRED)); //#DB7093
        colorMap.put("series03", 
                new ChLine(Color.MEDIUMPURPLE, Color.MEDIUMPURPLE)); //#9370DB
        colorMap.put("series04", 
                new ChLine(Color.BLUE, Color.BLUE)); //#0000ff
        colorMap.put("series05", 
                new ChLine(Color.DEEPSKYBLUE ,  Color.DEEPSKYBLUE)); //#00BFfF
        colorMap.put("series06", 
                new ChLine(Color.CYAN,  Color.CYAN)); //00ffff
        setUpdated();
    }
    /**
     * A missing key makes get return null and throws NullPointerException part-way, after earlier
     * entries have changed and before setUpdated runs. Keys added by put or generateColorFor keep
     * their colors.
     */
    public void resetDefaultColors() {
        colorMap.get("axis").setNormalColor(Color.WHITESMOKE); //#F5F5F5
        colorMap.get("background").setNormalColor(Color.BLACK.darker().darker());
        colorMap.get("grid").setNormalColor(Color.DARKGRAY);
        colorMap.get("dataBackground").setNormalColor(Color.BLACK);
        colorMap.get("annotations").setNormalColor(Color.RED); //#ff0000
        colorMap.get("comments").setNormalColor(Color.YELLOW);
        colorMap.get("series01").setNormalColor(Color.RED); //#ff0000
        colorMap.get("series02").setNormalColor(Color.PALEVIOLETRED); //#DB7093
        colorMap.get("series03").setNormalColor(Color.MEDIUMPURPLE); //#9370DB
        colorMap.get("series04").setNormalColor(Color.BLUE); //#0000ff
        colorMap.get("series05").setNormalColor(Color.DEEPSKYBLUE); //#00BFfF
        colorMap.get("series06").setNormalColor( Color.CYAN); //00ffff
       
        setUpdated();
    }

    /**
     * Same keys as the default palette; only axis, background, grid and dataBackground get
     * different first colors.
     */
    public void setDarkThemeColors() {
        colorMap.clear();
        colorMap.put("axis", 
                new ChLine(Color.web("#8ddaf6"), Color.WHITESMOKE));
        colorMap.put("background", 
                new ChLine(Color.web("#292929"), Color.BLACK.darker().darker()));
        colorMap.put("grid", 
                new ChLine(Color.web("#e6e6fa"), Color.DARKGRAY));
        colorMap.put("dataBackground", 
                new ChLine(Color.web("#1790c3"), Color.BLACK, .2));
        colorMap.put("annotations", 
                new ChLine(Color.RED, Color.RED)); //#ff0000
        colorMap.put("comments", 
                new ChLine(Color.YELLOW, Color.YELLOW));
        colorMap.put("series01", 
                new ChLine(Color.RED, Color.RED)); //#ff0000
        colorMap.put("series02", 
                new ChLine(Color.PALEVIOLETRED, Color.PALEVIOLETRED)); //#DB7093
        colorMap.put("series03", 
                new ChLine(Color.MEDIUMPURPLE, Color.MEDIUMPURPLE)); //#9370DB
        colorMap.put("series04", 
                new ChLine(Color.BLUE, Color.BLUE)); //#0000ff
        colorMap.put("series05", 
                new ChLine(Color.DEEPSKYBLUE ,  Color.DEEPSKYBLUE)); //#00BFfF
        colorMap.put("series06", 
                new ChLine(Color.CYAN,  Color.CYAN)); //00ffff
        setUpdated();
    }
    public void resetDarkThemeColors() {
        colorMap.get("axis").setNormalColor(Color.web("#8ddaf6"));
        colorMap.get("background").setNormalColor(Color.web("#292929"));
        colorMap.get("grid").setNormalColor(Color.web("#e6e6fa"));
        colorMap.get("dataBackground").setNormalColor(Color.web("#1790c3"));
        colorMap.get("annotations").setNormalColor(Color.RED); //#ff0000
        colorMap.get("comments").setNormalColor(Color.YELLOW);
        colorMap.get("series01").setNormalColor(Color.RED); //#ff0000
        colorMap.get("series02").setNormalColor(Color.PALEVIOLETRED); //#DB7093
        colorMap.get("series03").setNormalColor(Color.MEDIUMPURPLE); //#9370DB
        colorMap.get("series04").setNormalColor(Color.BLUE); //#0000ff
        colorMap.get("series05").setNormalColor(Color.DEEPSKYBLUE); //#00BFfF
        colorMap.get("series06").setNormalColor( Color.CYAN); //00ffff
       
        setUpdated();
    }
    
    public void setLightThemeColors() {
        colorMap.clear();
        colorMap.put("axis", 
                new ChLine(Color.web("#000000"), Color.WHITESMOKE));
        colorMap.put("background", 
                new ChLine(Color.web("#ffffff"), Color.BLACK.darker().darker()));
        colorMap.put("grid", 
                new ChLine(Color.web("#a8e2ff"), Color.DARKGRAY));
        colorMap.put("dataBackground", 
                new ChLine(Color.web("#a5a5a5"), Color.BLACK, .2));
        colorMap.put("annotations", 
                new ChLine(Color.RED, Color.RED)); //#ff0000
        colorMap.put("comments", 
                new ChLine(Color.YELLOW, Color.YELLOW));
        colorMap.put("series01", 
                new ChLine(Color.RED, Color.RED)); //#ff0000
        colorMap.put("series02", 
                new ChLine(Color.PALEVIOLETRED, Color.PALEVIOLETRED)); //#DB7093
        colorMap.put("series03", 
                new ChLine(Color.MEDIUMPURPLE, Color.MEDIUMPURPLE)); //#9370DB
        colorMap.put("series04", 
                new ChLine(Color.BLUE, Color.BLUE)); //#0000ff
        colorMap.put("series05", 
                new ChLine(Color.DEEPSKYBLUE ,  Color.DEEPSKYBLUE)); //#00BFfF
        colorMap.put("series06", 
                new ChLine(Color.CYAN,  Color.CYAN)); //00ffff
        setUpdated();
    }
    /**
     * Color.web parses each string at call time and throws IllegalArgumentException on one it
     * cannot read.
     */
    public void resetLightThemeColors() {
        colorMap.get("axis").setNormalColor(Color.web("#000000"));
        colorMap.get("background").setNormalColor(Color.web("#ffffff"));
        colorMap.get("grid").setNormalColor(Color.web("#a8e2ff"));
        colorMap.get("dataBackground").setNormalColor(Color.web("#f2f2f2"));
        colorMap.get("annotations").setNormalColor(Color.web("b31a1a"));
        colorMap.get("comments").setNormalColor(Color.YELLOW);
        colorMap.get("series01").setNormalColor(Color.RED); //#ff0000
        colorMap.get("series02").setNormalColor(Color.PALEVIOLETRED); //#DB7093
        colorMap.get("series03").setNormalColor(Color.MEDIUMPURPLE); //#9370DB
        colorMap.get("series04").setNormalColor(Color.BLUE); //#0000ff
        colorMap.get("series05").setNormalColor(Color.DEEPSKYBLUE); //#00BFfF
        colorMap.get("series06").setNormalColor( Color.CYAN); //00ffff
       
        setUpdated();
    }

    //------------------
    // generate get set
    @XmlTransient // removes color map from serialization of this class...
    public Map<String, ChLine> getColorMap() {
        // Returns the live map, so edits made through it bypass setUpdated; the annotation above
        // keeps it out of JAXB binding.
        return colorMap;
    }

    public void setColorMap(Map<String, ChLine> colorMap) {
        // Adopts the caller's map by reference; a null map makes every later wrapper call throw
        // NullPointerException.
        this.colorMap = colorMap;
        setUpdated();
    }

    //---------------
    //  map wrapper methods
    public boolean containsKey(String key) {
        return colorMap.containsKey(key);
    }

    public ChLine get(String key) {
        return colorMap.get(key);
    }

    public Set<String> keySet() {
        return colorMap.keySet();
    }

    public void clear() {
        // No setUpdated here, so listeners learn of the emptied table only at the next call that
        // bumps the counter.
        colorMap.clear();
    }

    public void put(String key, ChLine chLine) {
        colorMap.put(key, chLine);
        setUpdated();
    }

    /**
     * Stores the derived color under key, replacing any entry there, and returns it without
     * bumping the counter. With baseNumber 4, colorShift is 1 and colorNumber is 400, so red is
     * 400 % 256 = 144, green is 800 % 256 = 32 and blue is 0; lifting green and blue gives
     * rgb(144, 96, 64).
     */
    public ChLine generateColorFor(String key, int baseNumber) {
        // colorShift rotates the multipliers 0, 1 and 2 across the channels, so one channel always
        // starts at 0 before the lift below.
        int colorShift = baseNumber % 3;
        int colorNumber = baseNumber * 100;

        int red   = (colorNumber * colorShift          ) % 256;
        int green = (colorNumber * ((colorShift + 1) % 3)) % 256;
        int blue  = (colorNumber * ((colorShift + 2) % 3)) % 256;

        // For non-negative input, red ends in 127..255 and green and blue in 64..255. A negative
        // baseNumber, or one above about 21 million where baseNumber * 100 overflows, can leave a
        // channel negative, and Color.rgb then throws IllegalArgumentException.
        if (red   < 127) red   +=127;
        if (green < 127) green += 64;
        if (blue  < 127) blue  += 64;

        Color genColor = Color.rgb(red, green, blue);

        ChLine retVal = new ChLine(genColor, genColor);
        colorMap.put(key, retVal);

        return retVal;
    }

    public void copyChangeProperty(ChartColorMap cm) {
        // Both objects then increment one shared property, so listeners on cm also see this map's
        // changes, and listeners on this object's former property hear nothing more.
        this.colorMapChangedProperty = cm.colorMapChangedProperty; 
    }
   
}
