/*
 * Starts the JavaFX platform once per JVM and runs tasks on its thread. call blocks the test
 * thread until the task ends. A failure inside the task comes back from CompletableFuture.get
 * wrapped in an ExecutionException, and a task that takes over thirty seconds gives a
 * TimeoutException. waitFor polls a condition from the calling thread.
 */
package testsupport;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;

/**
 * Runs code on the JavaFX thread of the headless toolkit.
 */
public class Fx {

	private static boolean started = false;

	public static synchronized void start() {
		if (!started) {
			try {
				Platform.startup(() -> { });
			} catch (IllegalStateException alreadyRunning) {
				// started by another test class
			}
			// Keeps the platform running after its last window closes, so later tests can still
			// post work to it.
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	public static <T> T call(Callable<T> task) throws Exception {
		start();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				// Catching Throwable passes assertion errors inside the task back to the caller,
				// rather than leaving get waiting until its timeout.
				result.complete(task.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void run(Runnable task) throws Exception {
		call(() -> {
			task.run();
			return null;
		});
	}

	/** Polls until the condition holds, for up to twenty seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition that never held fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
