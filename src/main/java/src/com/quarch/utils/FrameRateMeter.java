/*
 * Each call starts a new AnimationTimer that counts pulses. Once a second or more has passed, it
 * stores frames per second in frameRate and opens a new window.
 */
package src.com.quarch.utils;

import javafx.animation.AnimationTimer;

/**
 * Measures the JavaFX frame rate over the last second of pulses.
 */
public class FrameRateMeter {

	private static volatile double frameRate = 0;

	public static void startFrameRateMeter() {
		new AnimationTimer() {
			private long windowStart = 0;
			private int frames = 0;

			@Override
			public void handle(long now) {
				if (windowStart == 0) {
					windowStart = now;
				}
				frames++;
				if (now - windowStart >= 1000000000L) {
					// E.g. 60 frames over 1.0e9 ns gives 60.0.
					frameRate = frames * 1e9 / (now - windowStart);
					frames = 0;
					windowStart = now;
				}
			}
		}.start();
	}
}
