package cmdGUI;

/**
 * The command a control runs, from the GUI or from another thread.
 */
public interface cmdGUICommand {
	int execute();
}
