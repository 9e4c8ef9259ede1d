package cmdGUI;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * A button with a state (0 stopped, 1 running) that shows a graphic per state and runs its
 * command when pressed or fired from another thread. A state without a graphic of its own shows
 * the button's original graphic.
 */
public class cmdGUIButton extends cmdGUIBase {

	private Button button = null;
	private Node defaultGraphic = null;
	private final Map<Integer, Node> stateImages = new HashMap<Integer, Node>();
	private final IntegerProperty stateProperty = new SimpleIntegerProperty(0);
	private volatile boolean disable = false;
	private cmdGUICommand cmdOnAction = null;

	public cmdGUIButton(ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQueue) {
		super(guiUpdateQueue);
	}

	public void setButtonAndProperties(Button button) {
		this.button = button;
		defaultGraphic = button.getGraphic();
		button.setDisable(disable);
	}

	public void setImageForState(int state, Node image) {
		stateImages.put(state, image);
	}

	public void setState(int state) {
		stateProperty.set(state);
		postUpdate(() -> {
			if (button != null) {
				button.setGraphic(stateImages.getOrDefault(state, defaultGraphic));
			}
		});
	}

	public int getState() {
		return stateProperty.get();
	}

	public IntegerProperty getStateProperty() {
		return stateProperty;
	}

	public void setCmdOnAction(cmdGUICommand cmdOnAction) {
		this.cmdOnAction = cmdOnAction;
	}

	/**
	 * Runs the command on the calling thread.
	 */
	public void fireCmdAction() {
		if (cmdOnAction != null) {
			cmdOnAction.execute();
		}
	}

	public void setGUIOnAction(EventHandler<ActionEvent> handler) {
		button.setOnAction(handler);
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
		postUpdate(() -> {
			if (button != null) {
				button.setDisable(disable);
			}
		});
	}
}
