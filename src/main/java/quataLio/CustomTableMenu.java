/*
 * Builds a popover that takes the place of a JavaFX table's column menu button, where the user
 * shows or hides columns through a check-box tree and through per-channel and per-statistic check
 * boxes. Columns are registered with addColumn: the key's colon-separated parts become a path in
 * the tree, parts 1 and 2 create shared channel and statistic check boxes, and each leaf is bound
 * both ways to its column's visible property. The constructor builds the popover and its
 * listeners, so it must run before columns are added, and attachTableMenu needs the table's skin
 * to exist. The popover is one static field, so every header handler and forceClose act on the
 * popover made by the latest constructor call. Statistic choices are kept in a working settings
 * object until the Save button writes them to the application's settings.
 */
package quataLio;

import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

import properties.AppProperties;
import properties.StatsGridProperties;

/**
 * Class contains procedures for building the expansion tree.
 * 
 */
public class CustomTableMenu {
	/**
	 * Static, so each constructor call replaces it, and all header handlers, forceClose and
	 * isShowing then use the newest popover.
	 */
	static PopOver											popOver;
	/**
	 * Root of the column tree: addColumn hangs each key path under it, and the setSelectedTree
	 * methods search it by depth.
	 */
	final CheckBoxTreeItem<String>			columnTreeViewRootItem	= new CheckBoxTreeItem<>("Columns");
	final TreeView<String>							columnTreeView					= new TreeView<>(columnTreeViewRootItem);
	final CheckBoxTreeItem<String>			channelTreeViewRootItem	= new CheckBoxTreeItem<>("Channel");
	final TreeView<String>							channelTreeView					= new TreeView<>(columnTreeViewRootItem);
	final CheckBoxTreeItem<String>			statsTreeViewRootItem		= new CheckBoxTreeItem<>("Statistics");
	final TreeView<String>							statsTreeView						= new TreeView<>(columnTreeViewRootItem);

	private TableView<?>								baseTable;
	/**
	 * Guards attachTableMenu so the header is resized and its handler installed only once per
	 * instance.
	 */
	private boolean											tableMenuAttached				= false;
	private double											headerHeight;
	/**
	 * Working set of statistic visibilities: the statistics check boxes fill and update it, and
	 * only the Save button writes it into the application settings.
	 */
	private StatsGridProperties					copyDefaultStatsGridProperties;
	/**
	 * Channel name to its shared check box; adding or removing an entry adds or removes the box in
	 * the By Channel pane through the listener set up in createAccordianContextPopOver.
	 */
	private ObservableMap<String, CheckBox>	groupMap												= FXCollections.<String, CheckBox> observableHashMap();
	/**
	 * Statistic name to its shared check box; entries appear in the By Statistic pane and take
	 * their first state from the working settings object.
	 */
	private ObservableMap<String, CheckBox>	statisticsMap										= FXCollections.<String, CheckBox> observableHashMap();

	/**
	 * Constructor to add the main table menu to a TableView (only base tableView)
	 * @param tableView table to manage
	 * @param headerHeight height of the table header
	 */
	public CustomTableMenu(TableView tableView, double headerHeight) {
		// Must come first, because the statistics map listener installed with the popover reads
		// and writes this object as soon as the first statistic column is added.
		copyDefaultSettings();
		this.baseTable = tableView;
		baseTable.setTableMenuButtonVisible(true);
		this.headerHeight = headerHeight;
		// From here on the popover and its map listeners exist, so addColumn can be called any
		// time after construction.
		popOver = createAccordianContextPopOver(baseTable);

		// Checking or unchecking the Columns root pushes the value to each top-level item; their
		// own listeners from addColumn carry it down to the leaves, which are bound to column
		// visibility.
		columnTreeViewRootItem.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				for (TreeItem<String> treeItem : columnTreeViewRootItem.getChildren()) {
					CheckBoxTreeItem<String> cti = (CheckBoxTreeItem<String>) treeItem;
					cti.setSelected(newValue);
				}
			}
		});
	}


	private void copyDefaultSettings() {
		// The check-box listeners edit this new object; the application's instance changes only
		// when the Save button passes it to setFrom.
		copyDefaultStatsGridProperties = new StatsGridProperties(AppProperties.getInstance().getStatsGridProperties());

	}


	/**
	 * attach the table menu to the tableView
	 */
	public void attachTableMenu() {
		if (tableMenuAttached == true) return;
		tableMenuAttached = true;
		// If the skin has not been created yet, getSkin returns null and the getChildren call
		// throws.
		TableViewSkin<?> tableSkin = (TableViewSkin<?>) baseTable.getSkin();
		ObservableList<Node> children = tableSkin.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			if (node instanceof TableHeaderRow) {
				TableHeaderRow tableHeaderRow = (TableHeaderRow) node;
				// Setting min, max and pref to headerHeight pins the header row to exactly that
				// height, which the popover's Y offset below also uses.
				tableHeaderRow.setMaxHeight(headerHeight);
				tableHeaderRow.setMinHeight(headerHeight);
				tableHeaderRow.setPrefHeight(headerHeight);

				for (Node child : tableHeaderRow.getChildren()) {
					// The style class marks the built-in column menu button in the header; its
					// mouse-pressed handler is replaced so a press toggles this popover.
					if (child.getStyleClass().contains("show-hide-columns-button")) {
						child.setOnMousePressed(event -> {
							// A press while the popover is open only closes it, giving toggle
							// behaviour; the event is not consumed on this path.
							if (popOver.isShowing()) {
								forceClose();
								return;
							}
							popOver.setAnchorY(0);
							popOver.show(baseTable);
							popOver.setX(popOver.getX() + 10);
							// Worked example: for a 400 px table with a 30 px header the popover
							// moves up by 200 - 30 = 170 px from where show placed it, and 10 px
							// to the right.
							popOver.setY(popOver.getY() - baseTable.getHeight() / 2 + headerHeight);
							// Consuming the press keeps it from bubbling to handlers on parent
							// nodes.
							event.consume();
						});

					}
				}
			}
		}

	}


	/**
	 * Gives another table the same menu button but, unlike attachTableMenu, rebuilds the column
	 * tree from that table's own columns on each press; the table's skin must already exist.
	 */
	public void addCustomTableMenu(TableView tableView) {
		// add a custom menu.
		tableView.setTableMenuButtonVisible(true);
		setCustomContextMenu(tableView);

	}


	private void setCustomContextMenu(TableView table) {
		TableViewSkin<?> tableSkin = (TableViewSkin<?>) table.getSkin();
		ObservableList<Node> children = tableSkin.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			if (node instanceof TableHeaderRow) {
				TableHeaderRow tableHeaderRow = (TableHeaderRow) node;
				// The header keeps its current laid-out height as its preferred height instead of
				// taking a fixed value.
				double defaultHeight = tableHeaderRow.getHeight();
				tableHeaderRow.setPrefHeight(defaultHeight);
				for (Node child : tableHeaderRow.getChildren()) {
					if (child.getStyleClass().contains("show-hide-columns-button")) {
						child.setOnMousePressed(event -> {
							if (popOver.isShowing()) {
								forceClose();
								return;
							}
							// The tree is cleared and refilled from the table's columns each time
							// the popover opens, so columns added or removed since the last press
							// show up.
							populateTree(table, columnTreeViewRootItem);
							popOver.setAnchorY(0);
							popOver.show(table);
							// No header offset and no X shift here: a 400 px table moves the
							// popover up by 200 px.
							popOver.setY(popOver.getY() - table.getHeight() / 2);
							event.consume();
						});

					}
				}
			}
		}

	}


	/**
	 * Can be called before any instance exists and does nothing when the popover is already
	 * hidden.
	 */
	public static void forceClose() {
		if (popOver != null && popOver.isShowing()) {
			popOver.hide();
		}
	}

	/**
	 * No null check here, so at least one instance must have been constructed first.
	 */
	public static boolean isShowing() {
		return popOver.isShowing();
	}

	// create a plain vertical layout for the treeview
	@SuppressWarnings("unused")
	private PopOver createContextPopOver(TableView table) {
		columnTreeViewRootItem.setExpanded(true);
		columnTreeViewRootItem.setSelected(true);

		columnTreeView.setEditable(false);
		columnTreeView.setPadding(new Insets(10, 0, 0, 10));
		columnTreeView.setCellFactory(CheckBoxTreeCell.<String> forTreeView());
		columnTreeView.setRoot(columnTreeViewRootItem);
		columnTreeView.setShowRoot(true);

		// Add tree to the context menu
		VBox root = new VBox();
		root.getChildren().add(columnTreeView);

		PopOver popOver = new PopOver(root);
		popOver.setAnimated(false);
		popOver.setAutoHide(false);

		/*
		 * Hide Pop Over on losing focus
		 */
		popOver.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue == false) {
					forceClose();
				}
			}
		});
		return popOver;
	}

	/**
	 * CheckBoxTreeCell.forTreeView draws each item with a check box tied to the CheckBoxTreeItem's
	 * selected property, so toggling a box changes the item and any column bound to it.
	 */
	private void setTreeViewDefaults(TreeView<String> tv) {
		tv.setEditable(false);
		tv.setPadding(new Insets(10, 0, 0, 10));
		tv.setCellFactory(CheckBoxTreeCell.<String> forTreeView());
		tv.setShowRoot(true);

	}

	// create the multilevel view (accordian style)
	private PopOver createAccordianContextPopOver(TableView table) {
		// Create the columns tree
		columnTreeViewRootItem.setExpanded(true);
		columnTreeViewRootItem.setSelected(true);
		setTreeViewDefaults(columnTreeView);
		columnTreeView.setRoot(columnTreeViewRootItem);

		TitledPane columnPane = new TitledPane("By Column", columnTreeView);
		columnPane.setAnimated(false);

		// Create group pane
		final VBox vbGroup = new VBox();
		// Keeps the By Channel pane in step with groupMap; a put that replaces a value reports
		// both an addition and a removal, so the new box is added and the old one removed.
		groupMap.addListener(new MapChangeListener<String, CheckBox>() {
			@Override
			public void onChanged(Change<? extends String, ? extends CheckBox> change) {

				if (change.wasAdded()) {
					vbGroup.getChildren().add(change.getValueAdded());
				}
				if (change.wasRemoved()) {
					vbGroup.getChildren().remove(change.getValueRemoved());
				}
			}
		});

		TitledPane groupPane = new TitledPane("By Channel", vbGroup);
		groupPane.setAnimated(false);

		// the statistics pane will use action the set the statistics which are shown.
		final VBox vbStatiscits = new VBox();
		Button btnMakeDefault = new Button("Save as Default View Setting");
		// The Save button goes in first, so it stays at the top of the pane, and clear leaves it
		// in place because it is not in statisticsMap.
		vbStatiscits.getChildren().add(btnMakeDefault);
		VBox.setMargin(btnMakeDefault, new Insets(0, 0, 10, 0));

		btnMakeDefault.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Copies the working selection into the application's stats grid settings; until
				// this runs, check-box changes do not reach those settings.
				AppProperties.getInstance().getStatsGridProperties().setFrom(copyDefaultStatsGridProperties);
			}
		});

		statisticsMap.addListener(new MapChangeListener<String, CheckBox>() {
			@Override
			public void onChanged(Change<? extends String, ? extends CheckBox> change) {

				if (change.wasAdded()) {
					CheckBox cb = change.getValueAdded();
					// The check box text is the statistic name and serves as the key in the
					// settings' statistics map.
					final String key = cb.getText();
					// Set the initial value
					if (copyDefaultStatsGridProperties.getStatistics().containsKey(key)) {
						// A saved value overrides the true default set in updateStatisticsMap;
						// this set fires that box's own listener, which updates matching tree
						// items, and updateStatisticsMap then returns the saved value. Example: a
						// stored false for Mean makes the first Mean column start hidden.
						cb.setSelected(copyDefaultStatsGridProperties.getStatistics().get(key));
					} else {
						// A statistic not yet in the settings is recorded with the box's current
						// state, which is true for boxes made by updateStatisticsMap.
						copyDefaultStatsGridProperties.getStatistics().put(key, cb.isSelected());
					}
					// Update the ref map when we change the state
					cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
							// This listener is added after the initial value is applied, so
							// loading a saved value does not write it back; later user toggles do.
							copyDefaultStatsGridProperties.getStatistics().put(key, newValue);
						}
					});
					vbStatiscits.getChildren().add(change.getValueAdded());
				}
				if (change.wasRemoved()) {
					vbStatiscits.getChildren().remove(change.getValueRemoved());
				}
			}
		});

		TitledPane statisticsPane = new TitledPane("By Statisctic", vbStatiscits);
		statisticsPane.setAnimated(false);

		// Create the expanded menu
		final Accordion root = new Accordion();
		root.getPanes().addAll(columnPane, groupPane, statisticsPane);
		// The column tree pane starts open; an Accordion shows at most one expanded pane at a
		// time.
		root.setExpandedPane(columnPane);

		PopOver popOver = new PopOver(root);
		popOver.setAnimated(false);
		// Automatic hiding is off; the focus listener below closes the popover instead.
		popOver.setAutoHide(false);

		/*
		 * Hide Pop Over on losing focus
		 */
		popOver.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Losing focus closes the popover, so clicking elsewhere dismisses it.
				if (newValue == false) {
					forceClose();
				}
			}
		});
		return popOver;
	}

	private PopOver createAccordianContextPopOverFullTree(TableView table) {
		// Create the columns tree
		columnTreeViewRootItem.setExpanded(true);
		columnTreeViewRootItem.setSelected(true);
		setTreeViewDefaults(columnTreeView);
		columnTreeView.setRoot(columnTreeViewRootItem);

		TitledPane columnPane = new TitledPane("By " + columnTreeViewRootItem.getValue(), columnTreeView);
		columnPane.setAnimated(false);

		// Create the channel pane
		channelTreeViewRootItem.setExpanded(true);
		channelTreeViewRootItem.setSelected(true);
		setTreeViewDefaults(channelTreeView);
		channelTreeView.setRoot(channelTreeViewRootItem);

		// Create group pane

		TitledPane groupPane = new TitledPane("By " + channelTreeViewRootItem.getValue(), channelTreeView);
		groupPane.setAnimated(false);

		// the statistics pane will use action the set the statistics which are shown.
		final VBox vbStatiscits = new VBox();
		Button btnMakeDefault = new Button("Save as Default View Setting");
		vbStatiscits.getChildren().add(btnMakeDefault);
		VBox.setMargin(btnMakeDefault, new Insets(0, 0, 10, 0));

		btnMakeDefault.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				AppProperties.getInstance().getStatsGridProperties().setFrom(copyDefaultStatsGridProperties);
			}
		});

		statsTreeViewRootItem.setExpanded(true);
		statsTreeViewRootItem.setSelected(true);
		setTreeViewDefaults(statsTreeView);
		statsTreeView.setRoot(statsTreeViewRootItem);

		vbStatiscits.getChildren().add(statsTreeView);
		TitledPane statisticsPane = new TitledPane("By " + statsTreeViewRootItem.getValue(), vbStatiscits);
		statisticsPane.setAnimated(false);

		// Create the expanded menu
		final Accordion root = new Accordion();
		root.getPanes().addAll(columnPane, groupPane, statisticsPane);
		root.setExpandedPane(columnPane);

		PopOver popOver = new PopOver(root);
		popOver.setAnimated(false);
		popOver.setAutoHide(false);

		/*
		 * Hide Pop Over on losing focus
		 */
		popOver.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue == false) {
					forceClose();
				}
			}
		});

		double margins = 50;
		columnTreeView.maxWidthProperty().bind(popOver.widthProperty().subtract(margins));
		channelTreeView.maxWidthProperty().bind(popOver.widthProperty().subtract(margins));
		statsTreeView.maxWidthProperty().bind(popOver.widthProperty().subtract(margins));
		return popOver;
	}

	/**
	 * Put the table columns into the tree; the parts of the save key split at : are used as the tree levels
	 * @param table table whose columns are put into the tree
	 * @param treeViewRootItem root item of the tree to fill
	 * @return the last leaf entry added
	 */
	private CheckBoxTreeItem<String> populateTree(TableView table, CheckBoxTreeItem<String> treeViewRootItem) {
		// Stays null when the table has no columns, in which case the method returns null.
		CheckBoxTreeItem<String> root = null;
		treeViewRootItem.getChildren().clear();

		for (Object obj : table.getColumns()) {
			@SuppressWarnings("unchecked")
			StatsGridTableColumn<?, ?> tableColumn = (StatsGridTableColumn<?, ?>) obj;
			// Example: save keys Table:Ch1:Mean and Table:Ch1:Max give Table, then Ch1, then Mean
			// and Max, with Table and Ch1 shared.
			String[] parts = tableColumn.getSaveKey().split(":");
			root = treeViewRootItem;
			for (String s : parts) {
				boolean fnd = false;
				for (TreeItem<String> ri : root.getChildren()) {
					// The first child with matching text is reused, and the walk continues beneath
					// it.
					if (ri.getValue().equals(s)) {
						root = (CheckBoxTreeItem<String>) ri;
						fnd = true;
						break;
					}
				}
				if (fnd == false) {
					CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s);
					// Each item created here, not only the leaf, is bound both ways to the
					// visibility of the column that created it; an item reused by a later column
					// keeps that first binding.
					checkBoxTreeItem.selectedProperty().bindBidirectional(tableColumn.visibleProperty());
					root.getChildren().add(checkBoxTreeItem);
					root = checkBoxTreeItem;

				}
			}
		}
		// Returns the end of the last column's path, whether found or created.
		return root;
	}

	/**
	 * Adds one column along its key path and returns the leaf item, which removeColumn accepts to
	 * take it out again. Part 1 of the key names the channel and part 2 the statistic, counting
	 * from 0; a key with one part joins neither.
	 */
	public CheckBoxTreeItem<String> addColumn(TableColumn<Map<String, CellDataBase>, CellDataBase> tc, String key) {
		CheckBoxTreeItem<String> root = null;
		String[] parts = key.split(":");
		final String leaf = parts[parts.length - 1];
		boolean isGroupMember = false;
		boolean groupDefaultVisible = true;
		boolean isStatisticsMember = false;
		boolean statisticsDefaultVisible = true;
		String groupName = null;
		String statsName = null;

		if (parts.length > 1) {
			groupName = parts[1];
			isGroupMember = true;
			// Runs before the tree walk so the channel check box exists and its state is known
			// before any item is made.
			groupDefaultVisible = updateGroupMap(groupName);
		}
		if (parts.length > 2) {
			statsName = parts[2];
			isStatisticsMember = true;
			// Returns the shared statistic box's state, which for a new name already reflects a
			// saved default; e.g. Table:Ch1:Mean after the user unchecked Mean gives false, so the
			// new column starts hidden.
			statisticsDefaultVisible = updateStatisticsMap(statsName);
		}

		root = columnTreeViewRootItem;
		boolean fnd;
		for (String s : parts) {
			fnd = false;
			for (TreeItem<String> ri : root.getChildren()) {
				// There is no break here, so when several children share the text the walk
				// continues under the last one.
				if (ri.getValue().equals(s)) {
					root = (CheckBoxTreeItem<String>) ri;
					fnd = true;
				}
			}
			if (fnd == false) {
				final CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s);
				// New items start checked; only the leaf's state can be overridden below.
				checkBoxTreeItem.setSelected(true);

				// The test compares text, so any part equal to the last part, such as the first A
				// in A:A, takes the leaf branch and is bound to the column.
				if (s.equals(leaf)) {
					// Basic state is the statsistics selector
					if (isStatisticsMember) {
						// The column is set before binding because bindBidirectional first copies
						// the column's visible value into the item; setting both keeps them equal
						// either way.
						tc.visibleProperty().set(statisticsDefaultVisible);
						checkBoxTreeItem.selectedProperty().set(statisticsDefaultVisible);
					}
					// Follow the checkbox
					checkBoxTreeItem.selectedProperty().bindBidirectional(tc.visibleProperty());

					// Sync the statistics selector with the group selector
					if (isGroupMember) {
						// Always set up the group map first !!!
						CheckBoxTreeItem<String> parent = (CheckBoxTreeItem<String>) checkBoxTreeItem.getParent();
						if (parent != null) {
							parent.setSelected(groupDefaultVisible);
						}
					}
				} else {
					// Create a listener to change the state of the child elements
					checkBoxTreeItem.selectedProperty().addListener(new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
							// Each inner item pushes its new state to its direct children, and
							// inner children repeat it, so unchecking Ch1 hides every column below
							// it.
							for (TreeItem<String> treeItem : checkBoxTreeItem.getChildren()) {
								CheckBoxTreeItem<String> cti = (CheckBoxTreeItem<String>) treeItem;
								cti.setSelected(newValue);
							}

						}
					});
				}
				root.getChildren().add(checkBoxTreeItem);
				root = checkBoxTreeItem;
			}
		}
		// Return the leaf
		return root;
	}

	private void addFieldToMap(ObservableMap<String, CheckBox> map, String keyStr, boolean isSelected) {
		if (!map.containsKey(keyStr)) {
			CheckBox cb = new CheckBox(keyStr);
			cb.setSelected(isSelected);
		} else {
			map.get(keyStr).setSelected(isSelected);
		}

	}

	/**
	 * Gets or makes the shared check box for one statistic and returns its state. A new box starts
	 * true and gets its listener before being put in the map, so when the map listener applies a
	 * saved default, the change already reaches the tree.
	 */
	private boolean updateStatisticsMap(String keyStr) {
		final CheckBox cb;
		if (!statisticsMap.containsKey(keyStr)) {
			cb = new CheckBox(keyStr);
			// Force the default for statistics column to true
			cb.setSelected(true);
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					setSelectedTreeStatistic(keyStr, newValue);
				}
			});
			statisticsMap.put(keyStr, cb);
		} else {
			cb = statisticsMap.get(keyStr);
		}
		// For an existing name this returns the user's current choice, so later columns of that
		// statistic follow it.
		return cb.isSelected();
	}

	/**
	 * add the element to the group select map
	 * @param keyStr field key
	 * @param isSelected default value for the checkbox
	 */
	public void addFieldToGroupsMap(String keyStr, boolean isSelected) {
		addFieldToMap(groupMap, keyStr, isSelected);
	}

	/**
	 * Same pattern as updateStatisticsMap for channel names, but no saved default is applied, so a
	 * new channel box returns true.
	 */
	private boolean updateGroupMap(String keyStr) {
		final CheckBox cb;
		if (!groupMap.containsKey(keyStr)) {
			cb = new CheckBox(keyStr);
			// Force the default for groups to true
			cb.setSelected(true);
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Unchecking a channel box unchecks every second-level tree item with that
					// name, in all top-level branches.
					setSelectedTreeChannel(keyStr, newValue);
				}
			});
			groupMap.put(keyStr, cb);
		} else {
			cb = groupMap.get(keyStr);
		}
		return cb.isSelected();
	}

	/**
	 * Will be used if the statistics selection will change
	 * @param keyStr
	 * @param newValue new value to apply
	 */
	protected void setSelectedTreeStatistic(String keyStr, boolean newValue) {
		// Only third-level items are compared, matching part 2 of the key; e.g. Mean under
		// Table:Ch1 and under Table:Ch2 both change, while a Mean at another depth is left alone.
		CheckBoxTreeItem<String> root = columnTreeViewRootItem;
		// Search through the whole tree
		for (TreeItem<String> rr : root.getChildren()) {
			for (TreeItem<String> rc : rr.getChildren()) {
				for (TreeItem<String> rs : rc.getChildren()) {
					if (rs.getValue().equals(keyStr)) {
						((CheckBoxTreeItem<String>) rs).setSelected(newValue);
					}
				}

			}
		}
	}

	/**
	 * Will be used if the channel selection will change
	 * @param keyStr field key
	 * @param newValue new value to apply
	 */
	protected void setSelectedTreeChannel(String keyStr, boolean newValue) {
		// Only second-level items are compared, matching part 1 of the key, e.g. Ch1 in
		// Table:Ch1:Mean; setting one fires its listener from addColumn, which carries the value
		// to its leaves and so to column visibility.
		CheckBoxTreeItem<String> root = columnTreeViewRootItem;
		for (TreeItem<String> rr : root.getChildren()) {
			for (TreeItem<String> rc : rr.getChildren()) {
				if (rc.getValue().equals(keyStr)) {
					((CheckBoxTreeItem<String>) rc).setSelected(newValue);
				}
			}
		}
	}

	// delete a path in the tree, also removing the parents that hold no other child
	public void removeColumn(CheckBoxTreeItem<String> cti) {

		List<CheckBoxTreeItem<String>> nodes = new ArrayList<CheckBoxTreeItem<String>>();
		// Any exception is discarded; e.g. an item already removed has no parent, so the removal
		// throws and the call ends with no change.
		try {
			// A leaf should exist
			if (cti == null) return;

			// Example: removing Mean from Table:Ch1:Mean, where Ch1 also holds Max, removes only
			// Mean; if Ch1 held only Mean and Table only Ch1, all three go.
			nodes.add(cti);
			cti = (CheckBoxTreeItem<String>) cti.getParent();
			// The Columns root is never queued, so it remains even when the last column is
			// removed.
			while (cti != null && !cti.equals(columnTreeViewRootItem)) {
				// An ancestor is queued for removal only when it holds at most one child; the first
				// one that holds more is kept, and so are those above it.
				if (cti.getChildren().size() <= 1) {
					nodes.add(cti);
				} else break;
				cti = (CheckBoxTreeItem<String>) cti.getParent();
			}
			// Removal runs leaf first, and each item's parent is still attached until its own turn
			// comes.
			for (CheckBoxTreeItem<String> ci : nodes) {
				ci.getParent().getChildren().remove(ci);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the tree and both maps; the map listeners take the check boxes out of their panes,
	 * and the working settings object keeps the statistics it has recorded.
	 */
	public void clear() {
		columnTreeViewRootItem.getChildren().clear();
		statisticsMap.clear();
		groupMap.clear();

	}

}
