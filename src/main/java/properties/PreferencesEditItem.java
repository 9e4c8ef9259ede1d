package properties;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.layout.AnchorPane;

/**
 * Base for a preferences editor item. subItems allow nesting, and name starts empty.
 */
public abstract class PreferencesEditItem 
{
	protected String name = "";
	
	protected AnchorPane pane = null;
	
	public static final String rootNodeStr = "RootNode";
	
	protected List<PreferencesEditItem> subItems= new LinkedList<PreferencesEditItem>();
	
	
	
	public PreferencesEditItem()
	{
		// Field initializers run before the constructor body, so the list is already empty here.
		subItems.clear();
	}
	
	/**
	 * Save any variables that may be modified.
	 */
	public abstract void saveInitialValues();
	
	
	
	/**
	 * Restore previously saved values.
	 */
	public abstract void restoreInitialValues();

	/**
	 * 		OVERRIDE THIS METHOD AS NEEDED.
	 * 
	 * Preferences OK button pressed. Does nothing by default.
	 */
	public void onOKPressed(){}
	
	/**
	 * 		OVERRIDE THIS METHOD AS NEEDED.
	 * 
	 * Preferences Cancel button pressed. By default restores the initial values.
	 */
	public void onCancelPressed(){this.restoreInitialValues();}

	/**
	 * 		OVERRIDE THIS METHOD AS NEEDED.
	 * 
	 * Get the a reference to the GUI preferences item shown in the pane.
	 */
	public AnchorPane getEditPane() {return pane;}
	
	/**
	 * Set the pane returned by getEditPane(); if never set, getEditPane() returns null.
	 * @param pane
	 */
	public void setEditPane(AnchorPane pane){this.pane = pane;}

	/**
	 * A method that is pre-run prior to showing the pane. Generally we want a method where we might need to update subsequent fields of this pane at runtime.
	 */
	public abstract void onBeforeShow();
	
	/**
	 * closing a preference pane
	 */
	public abstract void onClose();
	
	/**
	 * Returns name as is, so an item whose name was never set shows as an empty string.
	 */
	@Override
	public String toString() {
		return name;
	}
}
