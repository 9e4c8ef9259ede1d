package application;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * A window whose recording can be saved from the main menu.
 */
public interface SaveAsInterface {
	void saveAllData();

	/**
	 * True while saving is NOT possible; the Save menu item's disable state is bound to it.
	 */
	ReadOnlyBooleanProperty canSave();
}
