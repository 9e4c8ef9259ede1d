/*
 * Keeps a caption map, a style map and a volatile state. setState stores the state at once and
 * posts a task that writes the matching caption and style to the field.
 */
package cmdGUI;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.scene.control.TextField;

/**
 * A status field with a caption and a style per state; the state changes at once, the field
 * follows on the JavaFX thread.
 */
public class cmdGUITextField extends cmdGUIBase {

	private TextField textField = null;
	private final Map<Integer, String> captions = new HashMap<Integer, String>();
	private final Map<Integer, String> styles = new HashMap<Integer, String>();
	/**
	 * Being volatile, a new state is seen by other threads before the field shows it.
	 */
	private volatile int state = 0;

	public cmdGUITextField(ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQueue) {
		super(guiUpdateQueue);
	}

	public void setTextField(TextField textField) {
		this.textField = textField;
	}

	public TextField getTextField() {
		return textField;
	}

	public void setCaptionForState(int state, String caption) {
		captions.put(state, caption);
	}

	public void setStyleForState(int state, String style) {
		styles.put(state, style);
	}

	public void setState(int state) {
		this.state = state;
		// The task captures the argument, so each queued update shows its own state.
		postUpdate(() -> {
			if (textField != null) {
				// A state with no entry empties the text or style.
				textField.setText(captions.getOrDefault(state, ""));
				textField.setStyle(styles.getOrDefault(state, ""));
			}
		});
	}

	public int getState() {
		return state;
	}
}
