/*
 * A TableColumn that also stores per-column settings: a save key, its check-box tree item,
 * scalable units and an observable units format record. The class only holds these values, apart
 * from setHeaderUnitsContextMenu, which puts an empty context menu on the column.
 */
package quataLio;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.UnitsFormatRecord;

public class StatsGridTableColumn<S, T> extends TableColumn<S, T> {

	private  String saveKey;
	private  CheckBoxTreeItem<String> baseTreeItem;
	private  ScalableUnits scalableUnits;
	/**
	 * Current units format for this column; null until someone sets it.
	 */
	public ObjectProperty<UnitsFormatRecord>unitsFormatRecordProperty = new SimpleObjectProperty();

	public StatsGridTableColumn(String header) {
		super(header);
	}

	public void setSaveKey(String key) {
		saveKey = key;
	}

	public String getSaveKey(){
		return saveKey;
	}

	public void setTreeViewNode(CheckBoxTreeItem<String> treeItem) {
		baseTreeItem = treeItem;
	}

	public CheckBoxTreeItem<String> getTreeViewNode(){
		return baseTreeItem;
	}

	/**
	 * Replaces any existing context menu on the column with a new, empty one.
	 */
	public void setHeaderUnitsContextMenu() {

		ContextMenu cm = new ContextMenu();

		super.setContextMenu(cm);

	}

	public ScalableUnits getScalableUnits() {
		return scalableUnits;
	}

	public void setScalableUnits(ScalableUnits scalableUnits) {
		this.scalableUnits = scalableUnits;
	}

}
