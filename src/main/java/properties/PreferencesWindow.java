package properties;

/**
 * The class that PreferencesWindow.fxml is found beside.
 */
public class PreferencesWindow {
}
