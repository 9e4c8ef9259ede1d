/*
 * Builds one legend row for a group of chart series. The row is a FlowPane whose first child is
 * the capitalised group title, followed by each added SeriesKey's node in the order the keys were
 * added. A listener keeps the title's fill equal to the supplied colour property. Each added key
 * gets a listener on its enabled property that bumps groupStateChangedProperty, so one listener on
 * the group hears a toggle of any of its series.
 */
package BrireBex;

import belbeVel.ChFont;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class GroupKeys {

	public List<SeriesKey> mKeys;
	private ChFont mFont;
	private FontWeight weight;
	private FontPosture posture;
	private FlowPane mController;
	private Text txtGroupTitle;
	private ObjectProperty<Color> opColor;
	
	/**
	 * A change counter, not a count of anything: it goes up by one on every enabled toggle of an
	 * added series, so observers should react to the change and ignore the value.
	 */
	public IntegerProperty groupStateChangedProperty = new SimpleIntegerProperty();
	
	// Takes in an object property for color in order to be bindable to the owning chart object
	public GroupKeys(ObjectProperty<Color> colorProperty, String groupName) {
		
		mKeys = new ArrayList<SeriesKey>();
		
		// Hook into the chart colour so the title follows it
		opColor = colorProperty;
		opColor.addListener(new ChangeListener<Color>() {

			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				setTextColour(newValue);
			}
			
		});
		mFont = new ChFont(8d, 12d, "Monospaced", Color.WHITE, Color.WHITE.invert());
		weight = FontWeight.EXTRA_BOLD;
		posture = FontPosture.REGULAR;
		
		mController = new FlowPane();
		mController.setHgap(6);
		mController.setTranslateY(4d);
		
		// Capitalises only the first character, e.g. "temps" becomes "Temps"; an empty or null
		// name throws here.
		txtGroupTitle = new Text(groupName.substring(0, 1).toUpperCase() + groupName.substring(1));
		txtGroupTitle.setFont(Font.font(mFont.fontFamily, weight, posture, mFont.size));
		txtGroupTitle.setFill(mFont.normalColor);
		// Applied directly because the listener above only fires on later changes; this also
		// replaces the fill set from the font on the line before.
		setTextColour(colorProperty.get());
		
		// Index 0 keeps the title ahead of every series node appended later.
		mController.getChildren().add(0, txtGroupTitle);
		
	}
	
	// Add series with a listener hooked up to the enabled property
	public void addSeries(SeriesKey newKey) {
		newKey.setFont(mFont, weight, posture);
		mKeys.add(newKey);
		// The current child count is the append position, so the key lands after the title and all
		// earlier keys.
		int lastIndex = mController.getChildren().size();
		mController.getChildren().add(lastIndex, newKey.getNode());
		newKey.getEnabledProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				groupStateChangedProperty.set(groupStateChangedProperty.get() + 1);
			}
			
		});
	}
	
	public void removeSeries(SeriesKey keyToRemove) {
		// Removes from both the list and the pane; a key that was never added leaves both
		// unchanged.
		mKeys.remove(keyToRemove);
		mController.getChildren().remove(keyToRemove.getNode());
	}
	
	public void setText(String text) {
		txtGroupTitle.setText(text);
	}
	
	private void setTextColour(Color colour) {
		txtGroupTitle.setFill(colour);
	}
	
	/**
	 * Only weight and posture are stored; newFont's family and size are not kept in mFont, so keys
	 * added later by addSeries still get mFont's family and size with the new weight and posture.
	 */
	public void setFont(ChFont newFont, FontWeight weight, FontPosture posture) {
		this.weight = weight;
		this.posture = posture;
		txtGroupTitle.setFont(Font.font(newFont.fontFamily, weight, posture, newFont.size));
		for (SeriesKey key : mKeys) {
			key.setFont(newFont, weight, posture);
		}
	}
	
	/**
	 * Case-insensitive match on channel name; the first match in insertion order wins, and null is
	 * returned when none matches.
	 */
	public SeriesKey getSeriesKey(String keyName) {
		for (SeriesKey key : mKeys) {
			if (key.getChannelName().equalsIgnoreCase(keyName)) {
				return key;
			}
		}
		return null;
	}
	
	/**
	 * Returns the title text, which is capitalised and may have been replaced by setText.
	 */
	public String getGroupName() {
		return txtGroupTitle.getText();
	}
	
	public Node getNode() {
		return mController;
	}
	
}
