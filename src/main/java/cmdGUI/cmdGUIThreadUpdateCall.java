package cmdGUI;

/**
 * An update of a control, run on the JavaFX thread.
 */
public interface cmdGUIThreadUpdateCall {
	void execute();
}
