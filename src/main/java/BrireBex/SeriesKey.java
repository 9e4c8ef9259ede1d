/*
 * Builds one legend entry: a rounded colour swatch and a "name unit" label in a FlowPane, with a
 * one-pixel strikethrough rectangle layered over them in an AnchorPane. The swatch fill follows
 * mKeyColour, which setKeyColour binds to an outside colour property. A listener keeps the label
 * and strikethrough fill equal to the supplied colour property. The strikethrough is visible
 * exactly while the enabled property is false, and that property starts true.
 */
package BrireBex;

import belbeVel.ChFont;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class SeriesKey {
	
	private AnchorPane apContainer = new AnchorPane();
	private FlowPane fpKey = new FlowPane();
	private Rectangle keyColour = new Rectangle();
	private Text txtKeyText = new Text();
	private Rectangle rectStrikethrough = new Rectangle();
	private StringProperty mChannelName;
	private StringProperty mChannelUnit;
	
	private ObjectProperty<Color> mKeyColour;
	private BooleanProperty enabledProperty;
	
	// Takes in an object property for color in order to be bindable to the owning chart object
	private ObjectProperty<Color> opTextColor;
	
	public SeriesKey(ObjectProperty<Color> colorProperty, String chName, String chUnit, double boxHeight) {

		opTextColor = colorProperty;
		ChFont font = new ChFont(8d, 12d, "Monospaced", Color.WHITE, Color.WHITE.invert());
		
		mChannelName = new SimpleStringProperty(chName);
		mChannelUnit = new SimpleStringProperty(chUnit);
		
		// Starts white until setKeyColour binds it to a real colour.
		mKeyColour = new SimpleObjectProperty<Color>(this, "key_color", Color.WHITE);
		setEnabledProperty(new SimpleBooleanProperty(true));
		
		// Makes a pill shape: with boxHeight 12 the swatch is 12 wide and 6 high, with arcs of 6
		// so the ends are fully round.
		keyColour.setWidth(boxHeight);
		keyColour.setHeight(boxHeight / 2);
		keyColour.setArcWidth(boxHeight / 2);
		keyColour.setArcHeight(boxHeight / 2d);
		keyColour.setTranslateY(-1);
		keyColour.fillProperty().bind(mKeyColour);
		
		txtKeyText.setFont(Font.font(font.fontFamily, FontWeight.NORMAL, FontPosture.REGULAR, font.size));
		// Bound, so setChannelName and setUnit update the label themselves, e.g. "Speed" and
		// "km/h" give "Speed km/h".
		txtKeyText.textProperty().bind(Bindings.concat(mChannelName, " ", mChannelUnit));
		
		fpKey.setVgap(0);
		fpKey.setHgap(2d);
		fpKey.setAlignment(Pos.CENTER);
		// Wrap length is swatch width plus label width plus the 2 pixel hgap, just enough to keep
		// swatch and label on one line.
		fpKey.setPrefWrapLength(keyColour.getWidth() + txtKeyText.getLayoutBounds().getWidth() + 2d);
		fpKey.getChildren().add(0, keyColour);
		fpKey.getChildren().add(1, txtKeyText);
		
		rectStrikethrough.setHeight(1d);
		// Tracks the FlowPane width so the line spans both swatch and label.
		rectStrikethrough.widthProperty().bind(fpKey.widthProperty());
		rectStrikethrough.setX(0);
		// Places the line near mid-height, e.g. boxHeight 12 gives y 3.
		rectStrikethrough.setY((boxHeight / 2) - 3d);
		rectStrikethrough.visibleProperty().bind(getEnabledProperty().not());
		// Applied directly because the listener below only reacts to later changes.
		setTextColour(opTextColor.get());
		this.opTextColor.addListener(new ChangeListener<Color>() {

			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				setTextColour(newValue);
			}
			
		});
		
		apContainer.getChildren().add(fpKey);
		apContainer.getChildren().add(rectStrikethrough);
		AnchorPane.setLeftAnchor(fpKey, 2d);


	}
	
	public void setChannelName(String newName) {
		mChannelName.set(newName);
		// The bound label has already changed by this point, so its layout bounds give the new
		// width to wrap at.
		fpKey.setPrefWrapLength(keyColour.getWidth() + txtKeyText.getLayoutBounds().getWidth() + 2d);
	}
	
	public void setUnit(String newUnit) {
		mChannelUnit.set(newUnit);
		fpKey.setPrefWrapLength(keyColour.getWidth() + txtKeyText.getLayoutBounds().getWidth() + 2d);
	}
	
	public void setFont(ChFont newFont, FontWeight weight, FontPosture posture) {
		txtKeyText.setFont(Font.font(newFont.fontFamily, weight, posture, newFont.size));
	}
	
	private void setTextColour(Color newColour) {
		txtKeyText.setFill(newColour);
		rectStrikethrough.setFill(newColour);
	}
	
	/**
	 * The property is unbound first because a bound JavaFX property throws if set is called on it.
	 */
	public void setKeyColour(ObjectProperty<Color> newColour) {
		if (mKeyColour.isBound()) mKeyColour.unbind();
		mKeyColour.set(newColour.get());
		mKeyColour.bind(newColour);
		
	}
	
	/**
	 * The Boolean is unboxed by set, so passing null throws.
	 */
	public void setEnabled(Boolean enabled) {
		getEnabledProperty().set(enabled);
	}
	
	public Boolean getEnabled() {
		return getEnabledProperty().getValue();
	}
	
	public String getChannelName() {
		return mChannelName.get();
	}
	
	public Node getNode() {
		return apContainer;
	}

	public void toggleEnabled() {
		setEnabled(!getEnabled());		
	}

	public BooleanProperty getEnabledProperty() {
		return enabledProperty;
	}

	/**
	 * Called only from the constructor, so the strikethrough binding there always refers to this
	 * same property.
	 */
	private void setEnabledProperty(BooleanProperty enabledProperty) {
		this.enabledProperty = enabledProperty;
	}
	
}
