package properties;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * The preferences window: a tree of pages, the selected page's pane, OK and Cancel. Each page
 * writes its changes at once; Cancel puts back the values of the pages shown since the window
 * opened.
 */
public class PreferencesWindowController {

	@FXML private TreeView<PreferencesEditItem> tvItems;
	@FXML private AnchorPane apEditPane;
	@FXML private Button btnOK;
	@FXML private Button btnCancel;

	private Stage stage;
	private final TreeItem<PreferencesEditItem> root = new TreeItem<PreferencesEditItem>();
	private final Set<PreferencesEditItem> shownItems = new LinkedHashSet<PreferencesEditItem>();

	public void initialise(Stage stage) {
		this.stage = stage;
		tvItems.setRoot(root);
		tvItems.setShowRoot(false);
		tvItems.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
			if (newItem != null) {
				showItem(newItem.getValue());
			}
		});
		btnOK.setOnAction(e -> {
			for (PreferencesEditItem item : shownItems) {
				item.onOKPressed();
			}
			close();
		});
		btnCancel.setOnAction(e -> cancel());
		stage.setOnCloseRequest(e -> cancel());
	}

	/**
	 * Adds a page and its sub-pages once; a page already in the tree is left as it is.
	 */
	public void addPreferenceItem(PreferencesEditItem item) {
		for (TreeItem<PreferencesEditItem> treeItem : root.getChildren()) {
			if (treeItem.getValue() == item) {
				return;
			}
		}
		root.getChildren().add(treeItemFor(item));
	}

	private TreeItem<PreferencesEditItem> treeItemFor(PreferencesEditItem item) {
		TreeItem<PreferencesEditItem> treeItem = new TreeItem<PreferencesEditItem>(item);
		treeItem.setExpanded(true);
		for (PreferencesEditItem subItem : item.subItems) {
			treeItem.getChildren().add(treeItemFor(subItem));
		}
		return treeItem;
	}

	private void showItem(PreferencesEditItem item) {
		if (shownItems.add(item)) {
			item.onBeforeShow();
		}
		apEditPane.getChildren().setAll(item.getEditPane());
		AnchorPane.setTopAnchor(item.getEditPane(), 0.0);
		AnchorPane.setLeftAnchor(item.getEditPane(), 0.0);
		AnchorPane.setRightAnchor(item.getEditPane(), 0.0);
		AnchorPane.setBottomAnchor(item.getEditPane(), 0.0);
	}

	public void show() {
		shownItems.clear();
		tvItems.getSelectionModel().clearSelection();
		tvItems.getSelectionModel().select(0);
		stage.show();
		stage.toFront();
	}

	private void cancel() {
		for (PreferencesEditItem item : shownItems) {
			item.onCancelPressed();
		}
		close();
	}

	private void close() {
		for (PreferencesEditItem item : shownItems) {
			item.onClose();
		}
		shownItems.clear();
		stage.hide();
	}
}
