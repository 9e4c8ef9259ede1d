package cmdGUI;

import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;

/**
 * A control that other threads can drive: its state changes at once, and the updates of the
 * JavaFX control go through the update queue, which the window's timer runs on the JavaFX thread.
 * The queue may be null until a window hands it in.
 */
public abstract class cmdGUIBase {

	private ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQueue;

	public cmdGUIBase(ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQueue) {
		this.guiUpdateQueue = guiUpdateQueue;
	}

	public void setGuiUpdateQueue(ConcurrentLinkedQueue<cmdGUIThreadUpdateCall> guiUpdateQueue) {
		this.guiUpdateQueue = guiUpdateQueue;
	}

	/**
	 * Queues the update, so updates from all threads run in the order they were made; without a
	 * queue it runs on the JavaFX thread.
	 */
	protected void postUpdate(cmdGUIThreadUpdateCall update) {
		if (guiUpdateQueue != null) {
			guiUpdateQueue.add(update);
		} else if (Platform.isFxApplicationThread()) {
			update.execute();
		} else {
			Platform.runLater(update::execute);
		}
	}
}
