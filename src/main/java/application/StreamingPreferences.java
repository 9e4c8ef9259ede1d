package application;

/**
 * Marks a window that takes streaming preferences.
 */
public interface StreamingPreferences {
}
