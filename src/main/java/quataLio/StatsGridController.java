/*
 * Shows a live table of per-region channel statistics (min, max, mean, RMS) for a recorded stream,
 * with one row per region: a dataset-start row, one row per annotation whose type is ANNOTATION,
 * and a dataset-end row. mainInit wires the menus and starts a per-frame timer, and it must run
 * before init, which builds the columns, rows and listeners and starts a background read thread.
 * Changes to regions and annotations queue region cells on statsReadRequestQ. The worker fetches
 * buffer stats, and the read-complete listener copies them into the row's value cells. Channel
 * additions and removals are queued as DisplayCommands and applied by the timer on the FX thread;
 * clear undoes init so it can run again.
 */
package quataLio;

import Channels.ChannelInfoRecord;

import annotations.Annotation;
import annotations.AnnotationTypes;
import annotations.Annotations;

import csvUtils.CSVIOif;
import csvUtils.CSVOptions;
import csvUtils.CSVSave;

import dataSource.BufferDataStats;
import dataSource.DeviceChannels;
import dataSource.SourceDataBufferList;
import dataSource.SourceDataBufferListErrorCode;
import dataSource.SourceDataBuffer_double;
import dataSource.StreamSource;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import properties.AppProperties;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.UnitsFormatRecord;

public class StatsGridController implements CSVIOif {
	/**
	 * Channel groups whose lower-cased name starts with this are left out of the initial columns,
	 * so a group such as "Status Flags" gets no columns.
	 */
	private static final String ignoreGroup = "status";

	@FXML
	private BorderPane bpaneMain;
	@FXML
	private TableView<Map<String, CellDataBase>> tvMainGrid;
	@FXML
	private MenuItem miExportToCSV;
	@FXML
	private MenuItem miRefresh;
	@FXML
	private MenuItem miClose;
	@FXML
	private MenuItem miCopy;
	@FXML
	private Label lblRowRegion;
	@FXML
	private HBox hbProgressField;
	@FXML
	private ProgressBar progressBar;
	@FXML
	private Label lbProgressText;

	/**
	 * Backing list for the table; each row maps a column save key to its cell, with the region
	 * cell under "Region". Structural changes are made while holding its monitor.
	 */
	ObservableList<Map<String, CellDataBase>> gridDataList = FXCollections.observableArrayList();
	/**
	 * Starts true so nothing is applied or queued before init finishes. While set, the timer
	 * leaves column commands queued and queueReadRequest drops requests.
	 */
	AtomicBoolean suspendUpdates = new AtomicBoolean(true);

	StatsGridWindow statsGridWindow = null;
	DeviceChannels deviceChannels;
	Annotations annotations;
	private ObservableList<Annotation> annotationList;

	private final String regionString = "Region";
	private final String regionStringStart = "Start";
	private final String regionStringEnd = "End";
	private final String regionStringText = "Text";

	/**
	 * Maps a "group name" key, e.g. "Power 12V", to the stat fields whose columns were created for
	 * that channel.
	 */
	private Map<String, List<String>> channelTrackingMap = new HashMap<>();
	/**
	 * Set to a region's start record number when its row is double-clicked, so code outside this
	 * class can follow the user's choice.
	 */
	public LongProperty userSelectedRecordNumber = new SimpleLongProperty(0);

	RecordNumberFormat recordNumberFormat = new RecordNumberFormat(0);

	private StreamSource streamSource;
	private StatsDataView dataView;
	private DataRange dataRange = null;
	private BooleanProperty showProgressProperty = new SimpleBooleanProperty(false);

	private ListChangeListener<Annotation> annotationListListener;
	private ListChangeListener<ChannelInfoRecord> deviceChannelsListener;

	private AnimationTimer displayUpdateTimer;
	/**
	 * Filled by the deviceChannels listener on whatever thread changes the list, and drained only
	 * by the display timer on the FX thread, so column edits happen on the UI thread.
	 */
	private Queue<DisplayCommand> tableCommandQ = new LinkedBlockingQueue<>();

	/**
	 * One queued column change for a channel: delete true removes the channel's four stat columns
	 * and false adds them.
	 */
	public class DisplayCommand {
		public DisplayCommand(boolean delete, ChannelInfoRecord cir) {
			this.delete = delete;
			this.cir = cir;
		}

		public boolean delete;
		public ChannelInfoRecord cir;
	}

	private CustomTableMenu customTableMenu;
	private CSVOptions csvOptions = new CSVOptions();
	/**
	 * Set by data-read listeners and cleared by the timer with getAndSet, so several reads
	 * finishing within one frame cause a single sort and refresh.
	 */
	private AtomicBoolean requestTableRefresh = new AtomicBoolean(false);
	private RegionGroup regionGroup = new RegionGroup();
	final Clipboard clipboard = Clipboard.getSystemClipboard();
	final ClipboardContent content = new ClipboardContent();
	/**
	 * Every region cell that has been added as a row; clear walks it to unbind and remove them
	 * all.
	 */
	List<RegionCellData> trackRegionCellData = new ArrayList<>();
	/**
	 * Kept so clear can detach it from the data view's lastRecordProperty.
	 */
	ChangeListener<Number> endRcdLastRecordPropertyListener = null;
	int debugCount = 0;

	/**
	 * Must run before init, because createColumns and clear both use customTableMenu, which is
	 * created here.
	 */
	public void mainInit() {
		initTable();

		customTableMenu = new CustomTableMenu(tvMainGrid, 60.0);

		initProgressIndicator();

		lblRowRegion.setText("");

		miRefresh.setOnAction(event -> fullRefresh());

		miExportToCSV.setOnAction(event -> exportToCSV());

		miCopy.setText("Copy\tCtrl+");
		miCopy.setOnAction(event -> copyToClipboard());

		miClose.setOnAction(event -> statsGridWindow.stage.close());

		// Runs once per rendered frame on the FX thread. It is the only place queued column
		// commands and coalesced refresh requests are applied, and it mirrors the worker's
		// progress flag and text into the progress box.
		displayUpdateTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				lbProgressText.setText(recentProgressText);
				DisplayCommand dc;
				// The suspend flag is checked before each poll, so commands stay queued while
				// updates are suspended; clear also empties the queue.
				while (!suspendUpdates.get() && (dc = tableCommandQ.poll()) != null) {
					if (dc.delete)
						deleteFromGrid(dc.cir);
					else
						addToGrid(dc.cir);
				}
				if (requestTableRefresh.getAndSet(false)) {
					refreshTable();
				}
				hbProgressField.visibleProperty().set(showProgressProperty.get());
				if (hbProgressField.visibleProperty().get()) {
					lbProgressText.setText(recentProgressText);
				}
			}
		};

		displayUpdateTimer.start();
	}

	/**
	 * Uses the application-wide CSV delimiter and line terminator rather than the export dialog's
	 * options, and replaces the whole clipboard with the text.
	 */
	private void copyToClipboard() {
		StringBuilder sb = new StringBuilder();
		clipboard.clear();
		csvSaveToStringBuilder(sb, AppProperties.getInstance().getCsvOptions().getDelimiter(), AppProperties.getInstance().getCsvOptions().getLineTerminator());
		content.clear();
		content.putString(sb.toString());
		clipboard.setContent(content);
	}

	/**
	 * CSVSave is given the shared csvOptions and its canceled flag is read afterwards; on success
	 * the table is written through the CSVIOif methods and the row snapshot is released. Write
	 * errors are only printed.
	 */
	private void exportToCSV() {
		new CSVSave(statsGridWindow, csvOptions);
		if (!csvOptions.canceled) {
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvOptions.csvFile))) {
				csvSaveToFile(writer, csvOptions.getDelimiter(), csvOptions.getLineTerminator());
				writer.close();
				csvTidyUp();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks every cell stale, queues a sort and redraw on the FX thread, then asks the data range
	 * to refresh everything once init has created it.
	 */
	private void fullRefresh() {
		invalidateData();
		refresh();
		if (dataRange != null)
			dataRange.fullRefresh();
	}

	/**
	 * Region cells are invalidated and ValueCellData cells are flagged notSet. The exact class
	 * test leaves any other CellDataBase type unchanged.
	 */
	private void invalidateData() {
		synchronized (tvMainGrid) {
			for (Map<String, CellDataBase> row : tvMainGrid.getItems()) {
				for (String key : row.keySet()) {
					if (key.equals(regionString)) {
						RegionCellData rcd = (RegionCellData) row.get(key);
						rcd.invalidate();
					} else {
						CellDataBase cdb = row.get(key);
						if (cdb.getClass() == ValueCellData.class) {
							ValueCellData vcd = (ValueCellData) row.get(key);
							vcd.notSet = true;
						}
					}
				}
			}
		}
	}

	private void initProgressIndicator() {
		progressBar.setProgress(-1.0f);
		lbProgressText.setText("");
	}

	private void initTable() {
		synchronized (tvMainGrid) {
			tvMainGrid.getColumns().clear();

			tvMainGrid.setEditable(true);
			tvMainGrid.getSelectionModel().setCellSelectionEnabled(true);
		}
		// The custom table menu is attached again whenever the table gets a new skin, since it
		// hooks into skin-created nodes; customTableMenu must exist by then.
		tvMainGrid.skinProperty().addListener(new ChangeListener<Skin>() {
			@Override
			public void changed(ObservableValue<? extends Skin> observable, Skin oldValue, Skin newValue) {
				customTableMenu.attachTableMenu();
			}
		});

	}

	public void show() {
		statsGridWindow.stage.show();
		fullRefresh();
	}

	/**
	 * Stops the frame timer first so it no longer touches the table while clear tears it down.
	 */
	public void shutDown() {
		if (displayUpdateTimer != null)
			displayUpdateTimer.stop();

		clear();
		statsGridWindow.stage.close();
	}

	public void clear() {
		// Nothing was built yet, or clear already ran, so there is nothing to undo.
		if (needInitialise)
			return;
		// Suspending first stops the timer from applying commands and makes queueReadRequest drop
		// requests from listeners fired during teardown.
		suspendUpdates.set(true);
		tableCommandQ.clear();

		if (annotationListListener != null) {
			annotationList.removeListener(annotationListListener);
			annotationListListener = null;
		}
		if (deviceChannelsListener != null) {
			deviceChannels.removeListener(deviceChannelsListener);
			deviceChannelsListener = null;
		}

		if (endRcdLastRecordPropertyListener != null) {
			getDataView().lastRecordProperty.removeListener(endRcdLastRecordPropertyListener);
			endRcdLastRecordPropertyListener = null;
		}

		customTableMenu.clear();

		// A region cell flagged as terminate is put on the request queue; the worker sees
		// taskTerminate and leaves its loop. The queue is unbounded, so put does not wait.
		RegionCellData rcd = new RegionCellData();
		rcd.initTaskTerminate();
		try {
			statsReadRequestQ.put(rcd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// removeRowFromActives is used here instead of removeRow, because removeRow would also
		// remove from trackRegionCellData while this loop iterates it.
		for (RegionCellData r : trackRegionCellData) {
			r.unbindProperties();
			removeRowFromActives(r);
		}

		trackRegionCellData.clear();
		channelTrackingMap.clear();
		getDataView().shutdown();
		lblRowRegion.setText("");
		// Marks the controller as needing init again, which also makes a second clear return
		// early.
		setNeedInitialise(true);
	}

	public void toFront() {
		statsGridWindow.stage.toFront();
	}

	/**
	 * The hiding handler is set before the null checks, so open table menus close even when there
	 * is no source. If the source is null or the data view is invalid, it returns with
	 * needInitialise still true and updates still suspended.
	 */
	public synchronized void init(StreamSource streamSource, StatsGridWindow statsGridWindow, boolean show, DeviceChannels deviceChannelsRef, Annotations annotations, LongProperty datasetEndRecNo) {
		this.statsGridWindow = statsGridWindow;
		this.statsGridWindow.stage.setOnHiding(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent event) {
				CustomTableMenu.forceClose();
			}
		});

		if (streamSource == null) {
			return;
		}

		this.streamSource = streamSource;
		setDataView(new StatsDataView(streamSource));
		if (!getDataView().isValid())
			return;
		createDataReadTask();
		dataRange = new DataRange();
		deviceChannels = deviceChannelsRef;
		this.annotations = annotations;
		annotationList = annotations.getObservableAnnotationList();

		// Each added annotation gets a region cell and a row, but the row is shown only while its
		// type is ANNOTATION. A type listener is attached in every case, so a later type change
		// can add or remove the row.
		annotationList.addListener(annotationListListener = new ListChangeListener<Annotation>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends Annotation> change) {
				while (change.next()) {
					boolean added = false;
					Map<String, CellDataBase> row = null;
					RegionCellData rcd = null;
					for (Annotation anno : change.getAddedSubList()) {
						rcd = createRegionCellData(anno);
						row = newRow(rcd, false);
						if (anno.getAnnotationType() == AnnotationTypes.ANNOTATION) {
							added = true;
							addRow(row);
						}
						anno.getAnnotationTypeProperty().addListener(annotationTypeListener(row, rcd));
					}
					if (added)
						dataRange.fullRefresh();
				}
			}
		});

		clearTable();
		addTableHandlers();

		// Columns are created before the rows, because newRow makes a value cell for each column
		// present at that moment.
		createColumns();
		{
			createList(annotations, getDataView().getFirstRecordNumber(), datasetEndRecNo);
			tvMainGrid.setItems(gridDataList);
			// Rows are kept sorted by region start time in ascending order.
			regionGroup.startColumn.setSortType(TableColumn.SortType.ASCENDING);
			tvMainGrid.getSortOrder().clear();
			tvMainGrid.getSortOrder().add(regionGroup.startColumn);
			refresh();
			dataRange.setInitialised(true);
		}

		// Removals are queued before additions within each change, so a replaced channel has its
		// old columns taken out before the new ones go in.
		deviceChannels.addListener(deviceChannelsListener = new ListChangeListener<ChannelInfoRecord>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends ChannelInfoRecord> change) {
				while (change.next()) {
					for (ChannelInfoRecord cir : change.getRemoved()) {
						tableCommandQ.add(new DisplayCommand(true, cir));
					}
					for (ChannelInfoRecord cir : change.getAddedSubList()) {
						tableCommandQ.add(new DisplayCommand(false, cir));
					}
				}
			}
		});
		setNeedInitialise(false);
		suspendUpdates.set(false);
		if (show)
			show();
	}

	/**
	 * Any type other than ANNOTATION removes the row; the listener holds its own row and region
	 * cell so the same map can be added back later.
	 */
	protected ChangeListener<? super AnnotationTypes> annotationTypeListener(Map<String, CellDataBase> listenerRow, RegionCellData listenerRcd) {
		return new ChangeListener<AnnotationTypes>() {

			@Override
			public void changed(ObservableValue<? extends AnnotationTypes> observable, AnnotationTypes oldValue, AnnotationTypes newValue) {
				if (newValue == AnnotationTypes.ANNOTATION)
					addRow(listenerRow);
				else
					removeRow(listenerRcd);
				dataRange.fullRefresh();
			}
		};
	}

	protected void addToGrid(ChannelInfoRecord cir) {
		createColumnsFor(cir.group, cir.name, cir.getScalableUnits());
	}

	protected void deleteFromGrid(ChannelInfoRecord cir) {
		removeColumnsFor(cir.group, cir.name);
	}

	/**
	 * Locks tvMainGrid before gridDataList while sorting and redrawing, and must run on the FX
	 * thread.
	 */
	private void refreshTable() {
		synchronized (tvMainGrid) {
			synchronized (gridDataList) {
				tvMainGrid.sort();
				tvMainGrid.refresh();
			}
		}
	}

	/**
	 * Safe to call from any thread, because the sort and redraw are deferred to the FX thread.
	 */
	private void guiRefreshTable() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				refreshTable();
			}
		});
	}

	private void refresh() {
		guiRefreshTable();
	}

	private void clearTable() {
		synchronized (tvMainGrid) {
			tvMainGrid.getColumns().clear();
		}
	}

	/**
	 * A deleted region removes its row and redraws; a text change only redraws. Start, end and
	 * read-complete handlers are attached as well, so moving either edge triggers a stats read.
	 */
	private RegionCellData createRegionCellData(Annotation anno) {
		RegionCellData rcd = new RegionCellData(recordNumberFormat, annotations, anno);
		rcd.getDeletedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				removeRow(rcd);
				refresh();
			}
		});

		rcd.getTextChangedProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				refresh();
			}
		});

		setStartRecordNumberHandler(rcd);
		setRangeEndHandler(rcd);
		setDataReadHandler(rcd);
		return rcd;
	}

	/**
	 * Unless this is the dataset-end cell, a start move clears the row's stat cells first so old
	 * values are not shown. A read is queued only when the range spans more than 4 records, e.g.
	 * start 100 to end 105 reads but start 100 to end 104 does not.
	 */
	public void setStartRecordNumberHandler(RegionCellData rcd) {
		rcd.getStartRecordNumberProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (!rcd.isDefaultEnd())
					invalidateRowData(rcd);
				dataRange.fullRefresh();
				long newStartRN = newValue.longValue();
				if (rcd.getRangeEndRecordNumber() - rcd.getRangeStartRecordNumber() > 4) {
					queueReadRequest(rcd);
				}
			}
		});

	}

	/**
	 * Fired when the worker has stored new buffers on this region; the cells are updated at once
	 * and the redraw is left to the frame timer.
	 */
	public void setDataReadHandler(RegionCellData rcd) {
		rcd.getDataReadCompleteProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateFromDataRead(rcd);
				requestTableRefresh.set(true);
			}
		});

	}

	public void setRangeEndHandler(RegionCellData rcd) {
		rcd.getRangeEndRecordNumberProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// old and new values are END record numbers
				long value = newValue.longValue();
				// An end of -1 means there is no end yet, so nothing is read; otherwise the same
				// more-than-4-records rule as for start changes applies.
				if (value != -1) {
					if (value - rcd.getRangeStartRecordNumber() > 4) {
						queueReadRequest(rcd);
					}
				}
			}
		});
	}

	/**
	 * The same region cell may back several rows, so every matching row is updated under the list
	 * lock.
	 */
	private void updateFromDataRead(RegionCellData rcd) {
		synchronized (gridDataList) {
			for (Map<String, CellDataBase> row : gridDataList) {
				if (row.get(regionString).equals(rcd)) {
					updateRow(rcd, row);
				}
			}
		}
	}

	/**
	 * Each returned buffer is matched to its column by channel group and name, e.g.
	 * "Power:12V:Min". Stats for channels with no column in this row are skipped.
	 */
	private void updateRow(RegionCellData rcd, Map<String, CellDataBase> row) {
		for (SourceDataBuffer_double sdb : rcd.getReadDataBufferList().bufferList) {
			ChannelInfoRecord cir = sdb.getChanelDefinition();
			String name = cir.name;
			String group = cir.group;
			BufferDataStats statsProp = sdb.bufferDataStats;
			if (row.containsKey(makeKey(group, name, "Min"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group, name, "Min"));
				// A min still at Double.MAX_VALUE is shown as 0, and the 0 is also written back
				// into the stats object.
				if (statsProp.min == Double.MAX_VALUE)
					statsProp.min = 0;
				vcd.setValue(statsProp.min);
			}
			if (row.containsKey(makeKey(group, name, "Max"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group, name, "Max"));
				vcd.setValue(statsProp.getMeasuredDataMax());
			}
			if (row.containsKey(makeKey(group, name, "Mean"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group, name, "Mean"));
				vcd.setValue(statsProp.getMean());
			}
			if (row.containsKey(makeKey(group, name, "RMS"))) {
				ValueCellData vcd = (ValueCellData) row.get(makeKey(group, name, "RMS"));
				vcd.setValue(statsProp.getRMS());
			}
		}
	}

	/**
	 * Tracking, the visible list and the data range are all updated under one lock, so a row is
	 * never in one and not the others.
	 */
	private void addRow(Map<String, CellDataBase> row) {
		RegionCellData rcd = (RegionCellData) row.get(regionString);
		synchronized (gridDataList) {
			trackRegionCellData.add(rcd);
			gridDataList.add(row);
			dataRange.add(rcd);
		}
	}

	private void removeRow(RegionCellData rcd) {
		removeRowFromActives(rcd);
		trackRegionCellData.remove(rcd);
	}

	/**
	 * Takes the row out of the data range and the table but keeps it in trackRegionCellData.
	 */
	private void removeRowFromActives(RegionCellData rcd) {
		dataRange.remove(rcd);
		removeFromGrid(rcd);
	}

	/**
	 * Every key other than "Region" is invalidated. The "Region:Start", "Region:End" and
	 * "Region:Text" keys point at the region cell too, so it is invalidated as well.
	 */
	private void invalidateRowData(RegionCellData rcd) {
		synchronized (gridDataList) {
			for (Map<String, CellDataBase> row : gridDataList) {
				if (row.get(regionString).equals(rcd)) {
					for (String key : row.keySet()) {
						if (!key.equals(regionString))
							row.get(key).invalidateData();
					}
				}
			}
		}
	}

	private void removeFromGrid(RegionCellData rcd) {
		// Matching indices are collected first, because removing while iterating the observable
		// list would throw.
		List<Integer> deleteList = new ArrayList<Integer>();
		// scan for all rows with the same RegionCellData
		int idx = 0;
		synchronized (gridDataList) {
			for (Map<String, CellDataBase> row : gridDataList) {
				if (row.get(regionString).equals(rcd))
					deleteList.add(idx);
				++idx;
			}
			for (Integer rowIdx : deleteList) {
				gridDataList.remove(rowIdx.intValue());
			}
		}
	}

	/**
	 * Holds the "Region" parent column and its Start, End and Text child columns; startColumn is
	 * used as the table's sort column.
	 */
	private class RegionGroup {
		protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> regionColumn = null;
		protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> startColumn = null;
		protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> endColumn = null;
		protected StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> textColumn = null;
	}

	private void createColumns() {
		regionGroup.regionColumn = createColumnFor(regionString, "-fx-alignment: CENTER-LEFT;");
		regionGroup.startColumn = createdNestedRegionColumn(regionString, regionStringStart,
				new ScalableUnits("uS", 1E06), "-fx-alignment: CENTER-RIGHT;");
		regionGroup.endColumn = createdNestedRegionColumn(regionString, regionStringEnd,
				new ScalableUnits("uS", 1E06), "-fx-alignment: CENTER-RIGHT;");
		regionGroup.textColumn = createdNestedRegionColumn(regionString, regionStringText, null, "-fx-alignment: CENTER-LEFT;");
		regionGroup.regionColumn.getColumns().addAll(regionGroup.startColumn, regionGroup.endColumn, regionGroup.textColumn);
		// Iterates a copy so the channel list can change during column creation.
		for (ChannelInfoRecord cir : new ArrayList<ChannelInfoRecord>(deviceChannels)) {
			if (!cir.group.toLowerCase().startsWith(ignoreGroup))
				createColumnsFor(cir.group, cir.name, cir.getScalableUnits());
		}
	}

	/**
	 * The child column's save key is "Region:Start" style. The column is registered with the
	 * custom menu only; it is shown by being added under the Region parent, not to the table
	 * itself.
	 */
	private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createdNestedRegionColumn(String regionString, String name, ScalableUnits scalableUnits, String textstyle) {
		StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc = new StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>(name);
		String key = regionString + keySeparator + name;
		tc.setScalableUnits(scalableUnits);
		setColumnDefaults(key, textstyle, tc);
		synchronized (tvMainGrid) {
			tc.setTreeViewNode(customTableMenu.addColumn(tc, key));
		}
		return tc;
	}

	/**
	 * Each channel gets four columns. Min and Max get plain copies of the channel's units, while
	 * Mean and RMS use the two-argument copy with true.
	 */
	private void createColumnsFor(String group, String name, ScalableUnits scalableUnits) {
		createColumnFor(group, name, "Min", new ScalableUnits(scalableUnits), // column copies scalableUnits
				"-fx-alignment: CENTER-RIGHT;");
		createColumnFor(group, name, "Max", new ScalableUnits(scalableUnits), // column copies scalableUnits
				"-fx-alignment: CENTER-RIGHT;");
		createColumnFor(group, name, "Mean", new ScalableUnits(scalableUnits, true), "-fx-alignment: CENTER-RIGHT;");
		createColumnFor(group, name, "RMS", new ScalableUnits(scalableUnits, true), "-fx-alignment: CENTER-RIGHT;");
	}

	private void removeColumnsFor(String group, String name) {
		removeColumnFor(group, name, "Min");
		removeColumnFor(group, name, "Max");
		removeColumnFor(group, name, "Mean");
		removeColumnFor(group, name, "RMS");
	}

	/**
	 * The key used in channelTrackingMap, e.g. "Power 12V".
	 */
	private String makeGNKey(String group, String name) {
		return group + " " + name;
	}

	/**
	 * Joins the parts of a column save key and of the matching row map key.
	 */
	public static final String keySeparator = ":";

	/**
	 * The save key and row map key of a stat column, e.g. "Power:12V:Min".
	 */
	private String makeKey(String group, String name, String field) {
		return group + keySeparator + name + keySeparator + field;
	}

	/**
	 * The header puts group, name and field on three lines, e.g. "Power\n12V\nMin".
	 */
	private String makeHeader(String group, String name, String field) {
		return group + "\n" + name + "\n" + field;
	}

	/**
	 * Used for the single "Region" column, whose header and save key are both "Region".
	 */
	private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String header, String cellFormat) {
		return createColumn(header, header, null, cellFormat);
	}

	private StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumnFor(String group, String name, String field, ScalableUnits scalableUnits,
			String cellFormat) {
		String header = makeHeader(group, name, field);
		String gnKey = makeGNKey(group, name);
		String key = makeKey(group, name, field);

		if (!channelTrackingMap.containsKey(gnKey))
			channelTrackingMap.put(gnKey, new ArrayList<String>());

		List<String> sl = channelTrackingMap.get(gnKey);
		sl.add(field);

		return createColumn(header, key, scalableUnits, cellFormat);
	}

	private void removeColumnFor(String group, String name, String field) {
		String header = makeHeader(group, name, field);
		String gnKey = makeGNKey(group, name);
		String key = makeKey(group, name, field);
		if (channelTrackingMap.containsKey(gnKey))
			channelTrackingMap.remove(gnKey);
		removeColumn(header, key);
	}

	/**
	 * Top-level columns are added to the table and registered with the custom menu under the table
	 * lock; the menu node is kept on the column so removeColumn can unregister it.
	 */
	public StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> createColumn(String header, String key, ScalableUnits scalableUnits, String cellFormat) {
		final StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc = new StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>(header);
		tc.setScalableUnits(scalableUnits);
		setColumnDefaults(key, cellFormat, tc);
		synchronized (tvMainGrid) {
			tvMainGrid.getColumns().add(tc);
			tc.setTreeViewNode(customTableMenu.addColumn(tc, key));
		}
		return tc;
	}

	/**
	 * Applies to every column the units header, save key, widths, map-based cell value lookup,
	 * cell factory and comparator. Cells are read-only and sortable.
	 */
	private void setColumnDefaults(String key, String cellFormat, final StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tc) {
		if (tc.getScalableUnits() != null) {
			VBox vb = new VBox();
			// One blank label is added per newline after the first character, so the units label
			// sits beside the header's last line. For "Power\n12V\nMin", newlines at 5 and 9 give
			// two blanks.
			int startIdx = 0;
			while (true) {
				if ((startIdx = tc.getText().indexOf("\n", startIdx + 1)) <= 0)
					break;
				else {
					Label lb = new Label("");
					vb.getChildren().add(lb);
				}
			}
			Label label = new Label(tc.getScalableUnits().getUnits());
			label.setTextFill(Color.BLUE);
			// Primary presses and all releases on the units label are consumed so they do not
			// bubble up to the column header underneath.
			label.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if (event.isPrimaryButtonDown())
						event.consume();
				}
			});
			label.setOnMouseReleased(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					event.consume();
				}
			});
			vb.getChildren().add(label);
			VBox.setMargin(label, new Insets(0, 5, 0, 0));
			tc.setGraphic(vb);

			ArrayList<UnitsFormatRecord> unitsList = tc.getScalableUnits().getUnitsList();
			tc.getScalableUnits().setUnitsList(unitsList);
			if (tc.getScalableUnits().isUsePrefixStr()) {
				label.setUnderline(true);
				// A units menu is built only for prefix-capable units with more than one choice.
				// Picking an entry stores it on the column and redraws, so cells re-render in the
				// new units.
				if (unitsList.size() > 1) {
					ContextMenu cm = new ContextMenu();
					for (UnitsFormatRecord ufr : unitsList) {
						MenuItem mi = new MenuItem(ufr.units);
						mi.setUserData(ufr);
						mi.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								label.setText(ufr.units);
								tc.unitsFormatRecordProperty.set(ufr);
								tc.getTableView().refresh();
							}
						});
						cm.getItems().add(mi);
					}
					label.setContextMenu(cm);
					tc.setContextMenu(cm);

				}
			}
		}

		// The save key links the column to its row map entry and is what removeColumn and the CSV
		// writer look up.
		tc.setSaveKey(key);

		tc.setMinWidth(20);
		tc.setPrefWidth(100);
		tc.setMaxWidth(200);

		// MapValueFactory reads row.get(key), so a row without an entry for this key shows an
		// empty cell; the raw cast works around the generic types.
		tc.setCellValueFactory((Callback) new MapValueFactory(key));

		tc.setCellFactory(new CellDataBaseCellFactory());
		tc.setComparator(new CellDataBaseComparator());
		tc.setEditable(false);
		tc.setSortable(true);
		// set the cell format
		tc.setStyle(cellFormat);
	}

	/**
	 * Only top-level columns are searched, matching save keys without regard to case; an unknown
	 * key changes nothing.
	 */
	private void removeColumn(String header, String key) {
		StatsGridTableColumn found = null;
		synchronized (tvMainGrid) {
			for (TableColumn<Map<String, CellDataBase>, ?> tc : tvMainGrid.getColumns()) {
				if (((StatsGridTableColumn) tc).getSaveKey().equalsIgnoreCase(key)) {
					found = (StatsGridTableColumn) tc;
					break;
				}
			}
			if (found != null) {
				customTableMenu.removeColumn(found.getTreeViewNode());
				tvMainGrid.getColumns().remove(found);
			}
		}
	}

	/**
	 * Renders each cell's text and widens the column's preferred width whenever the text plus 10
	 * pixels is wider, so columns grow but never shrink.
	 */
	public class CellDataBaseCellFactory implements Callback<TableColumn<Map<String, CellDataBase>, CellDataBase>, TableCell<Map<String, CellDataBase>, CellDataBase>> {
		@Override
		public TableCell<Map<String, CellDataBase>, CellDataBase> call(TableColumn<Map<String, CellDataBase>, CellDataBase> param) {
			final TableCell<Map<String, CellDataBase>, CellDataBase> cell = new TableCell<Map<String, CellDataBase>, CellDataBase>() {
				@Override
				public void updateItem(CellDataBase item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null) {
						StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> column = (StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase>) getTableColumn();
						String dataString = "";
						// Region cells share one object across the Start, End and Text columns, so
						// the column's save key decides which field is shown; times use the
						// column's selected units.
						if (item.getClass() == RegionCellData.class) {
							String columnText = column.getSaveKey();
							if (columnText.startsWith(regionString + keySeparator + regionStringStart))
								dataString = ((RegionCellData) item).getStartRecNoAsTimeRaw(column.unitsFormatRecordProperty.get());
							else if (columnText.startsWith(regionString + keySeparator + regionStringEnd))
								dataString = ((RegionCellData) item).getEndRecNoAsTimeRaw(column.unitsFormatRecordProperty.get());
							else if (columnText.startsWith(regionString + keySeparator + regionStringText))
								dataString = ((RegionCellData) item).getAnnotationSummary();
						} else
							dataString = item.getValueString(column.unitsFormatRecordProperty.get());

						setItem(item);

						double width = column.getPrefWidth();
						Text t = new Text(dataString);
						double width2 = t.getLayoutBounds().getWidth() + 10;
						if (width2 > getTableColumn().getPrefWidth()) {
							getTableColumn().setPrefWidth(width2);
						}
						setText(dataString);
					} else setText(null);
				}
			};

			// Hovering any cell shows a summary of its row's region in the status label.
			cell.setOnMouseEntered(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					CellDataBase item = cell.getItem();
					if (item != null)
						lblRowRegion.setText(item.getParentRegionCell().getValueString(" "));
				}
			});
			return cell;
		}
	}

	private void addTableHandlers() {
		tvMainGrid.setRowFactory(tv -> {
			TableRow<Map<String, CellDataBase>> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2 && (!row.isEmpty())) {
					Map<String, CellDataBase> rowData = row.getItem();
					RegionCellData regionCell = (RegionCellData) rowData.get(regionString);
					userSelectedRecordNumber.set(regionCell.getRangeStartRecordNumber());
				}
			});
			return row;
		});
	}

	/**
	 * Row order at creation is the dataset-start row, the annotation rows, then the dataset-end
	 * row. Only the end row's value cells are flagged endCell, and its start follows the data
	 * view's last record through the listener added last.
	 */
	private void createList(Annotations annotations, long datasetStartRecNo, LongProperty datasetEndRecNoProperty) {
		RegionCellData startRcd = new RegionCellData(recordNumberFormat);
		startRcd.initDefaultStart(annotations, datasetStartRecNo);
		setRangeEndHandler(startRcd);
		setDataReadHandler(startRcd);

		RegionCellData endRcd = new RegionCellData(recordNumberFormat);
		endRcd.initDefaultEnd(annotations, datasetEndRecNoProperty);
		setStartRecordNumberHandler(endRcd);

		addRow(newRow(startRcd, false));
		for (Annotation ano : annotations.getObservableAnnotationList()) {
			RegionCellData rcd = createRegionCellData(ano);
			Map<String, CellDataBase> row = newRow(rcd, false);
			ano.getAnnotationTypeProperty().addListener(annotationTypeListener(row, rcd));
			if (ano.getAnnotationType() == AnnotationTypes.ANNOTATION)
				addRow(row);
		}

		addRow(newRow(endRcd, true));
		endRcdLastRecordPropertyListener = new EndRcdLastRecordPropertyListener(endRcd);
		getDataView().lastRecordProperty.addListener(endRcdLastRecordPropertyListener);
	}

	/**
	 * Moves the end region's start to the data view's newest record number, which in turn fires
	 * its start handler.
	 */
	class EndRcdLastRecordPropertyListener implements ChangeListener<Number> {

		private final RegionCellData endRcd;

		public EndRcdLastRecordPropertyListener(RegionCellData endRcd) {
			this.endRcd = endRcd;
		}

		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			endRcd.setRangeStartRecordNumber(newValue.longValue());
		}

	}

	/**
	 * The region cell is stored under "Region" and under each child key such as "Region:Start", so
	 * the nested columns find it. Every other top-level column gets a new ValueCellData that knows
	 * its row, its region cell and its header text.
	 */
	private Map<String, CellDataBase> newRow(RegionCellData rcd, boolean isEndCell) {
		Map<String, CellDataBase> dataRow = new HashMap<String, CellDataBase>();
		rcd.setParentRow(dataRow);
		rcd.setParentRegionCell(rcd);
		rcd.setRefTitleText(regionString);
		dataRow.put(regionString, rcd);
		synchronized (tvMainGrid) {
			for (TableColumn<?, ?> tc : tvMainGrid.getColumns()) {
				if (!tc.getText().equals(regionString)) {
					ValueCellData vcd = new ValueCellData();
					vcd.endCell = isEndCell;
					vcd.setParentRow(dataRow);
					vcd.setParentRegionCell(rcd);
					vcd.setRefTitleText(tc.getText());
					dataRow.put(((StatsGridTableColumn<?, ?>) tc).getSaveKey(), vcd);
				} else {
					for (TableColumn<?, ?> rc : tc.getColumns())
						dataRow.put(regionString + keySeparator + rc.getText(), rcd);
				}
			}
			return dataRow;
		}
	}

	private Thread dataReadTask = null;
	/**
	 * Region cells waiting for a stats read; the worker takes them one at a time.
	 */
	private LinkedBlockingQueue<RegionCellData> statsReadRequestQ = new LinkedBlockingQueue<>();
	/**
	 * Reply channel the data view fills for each request; the worker waits on it right after
	 * asking.
	 */
	private LinkedBlockingQueue<SourceDataBufferList> readReplyQ = new LinkedBlockingQueue<>();

	/**
	 * Runs as a daemon thread named "SGDataRead-" plus a counter shared by all instances. A
	 * terminate request ends it, and so does an empty reply whose error code is neither
	 * NoDataForRange nor DummyData.
	 */
	private void createDataReadTask() {
		dataReadTask = new Thread(new Runnable() {

			@Override
			public void run() {
				RegionCellData requestingRCD;
				boolean terminateThread = false;
				while (!terminateThread) {
					try {
						requestingRCD = null;
						requestingRCD = statsReadRequestQ.take();
						terminateThread = requestingRCD.taskTerminate;
						if (terminateThread)
							continue;
						setShowProgress(true, requestingRCD.getValueString(" "));
						long startRecNo = requestingRCD.getRangeStartRecordNumber();
						long endRecNo = requestingRCD.getRangeEndRecordNumber();
						// Zoom is the record span divided by 1024 buffer points, e.g. records 0 to
						// 10240 give zoom 10.0.
						int buffSize = 1024; // separate channel width for zoom calc
						if (endRecNo - startRecNo > 0) {
							double zoom = (double) (endRecNo - startRecNo) / (double) buffSize;
							getDataView().requestData(readReplyQ, buffSize, zoom, deviceChannels, startRecNo, -1);
							try {
								SourceDataBufferList dataBufferList = readReplyQ.take();
								if (dataBufferList.bufferList.size() == 0) {
									if (dataBufferList.errorCode != SourceDataBufferListErrorCode.NoDataForRange && dataBufferList.errorCode != SourceDataBufferListErrorCode.DummyData)
										terminateThread = true;
								} else
									requestingRCD.setReadDataBufferList(dataBufferList);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} // read stats
						} else
							requestingRCD.invalidate();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The progress indicator is hidden only once no requests are left waiting.
					if (statsReadRequestQ.isEmpty())
						setShowProgress(false, "");
				} // end while !terminateThread
			}
		}, "SGDataRead-" + ++taskCount);
		dataReadTask.setDaemon(true);
		dataReadTask.start();
	}

	private StatsDataView getDataView() {
		return dataView;
	}

	private void setDataView(StatsDataView dataView) {
		this.dataView = dataView;
	}

	/**
	 * Requests are dropped while updates are suspended, and a region already waiting is not queued
	 * twice.
	 */
	private void queueReadRequest(RegionCellData rcd) {
		if (suspendUpdates.get())
			return;
		if (!statsReadRequestQ.contains(rcd))
			statsReadRequestQ.add(rcd);
	}

	/**
	 * True until init completes and again after clear; clear checks it to know whether anything
	 * needs undoing.
	 */
	private boolean needInitialise = true;

	public boolean getNeedInitialise() {
		return needInitialise;
	}

	public void setNeedInitialise(boolean value) {
		needInitialise = value;
	}

	private String csvDelim = "";
	private Iterator<Map<String, CellDataBase>> csvIterator;
	private List<Map<String, CellDataBase>> csvCopyItemList;

	/**
	 * Takes a snapshot of the rows so the following csvGetNextLine calls are not affected by table
	 * changes. With the Region column first, the line starts with "Start", "End", "Text" and each
	 * other header follows a delimiter, with its newlines turned into spaces.
	 */
	@Override
	public String csvGetHeaderLine(String delim) {
		StringBuilder sb = new StringBuilder();
		csvDelim = delim;
		synchronized (tvMainGrid) {
			csvCopyItemList = new ArrayList<Map<String, CellDataBase>>(tvMainGrid.getItems()); // we take a copy that de-couples this from the table
		}
		csvIterator = csvCopyItemList.iterator();
		for (TableColumn<?, ?> tc : tvMainGrid.getColumns()) {
			String txt = tc.getText();
			if (txt.equals(regionString)) {
				sb.append("\"Start\"");
				sb.append(csvDelim);
				sb.append("\"End\"");
				sb.append(csvDelim);
				sb.append("\"Text\"");
			} else {
				sb.append(csvDelim);
				String s = "\"" + tc.getText().replace("\n", " ") + "\"";
				sb.append(s);

			}
		}
		return sb.toString();
	}

	/**
	 * Writes one snapshot row per call in the table's current column order, matching the header
	 * layout, and returns an empty string once the rows run out.
	 */
	@Override
	public String csvGetNextLine() {
		StringBuilder sb = new StringBuilder();
		if (csvIterator.hasNext()) {
			Map<String, CellDataBase> row = csvIterator.next();

			for (TableColumn<?, ?> tc : tvMainGrid.getColumns()) {
				CellDataBase cdb = row.get(((StatsGridTableColumn<?, ?>) tc).getSaveKey());
				if (tc.getText().equals("Region")) {
					sb.append(((RegionCellData) cdb).getRecNoAsTimeStringRaw());
					sb.append(csvDelim);
					sb.append(((RegionCellData) cdb).getEndRecNoAsTimeRaw());
					sb.append(csvDelim);
					sb.append("\"" + ((RegionCellData) cdb).getAnnotationSummary() + "\"");
				} else {
					sb.append(csvDelim);
					sb.append(cdb.getValueString());
				}
			}
			return sb.toString();
		} else
			return "";
	}

	@Override
	public void csvTidyUp() {
		csvCopyItemList = null;
		csvIterator = null;
	}

	private static int taskCount = 0;

	private boolean getShowProgress() {
		return showProgressProperty.get();
	}

	private volatile String recentProgressText = "";

	/**
	 * The text is stored before the flag, and both are read by the frame timer on the FX thread;
	 * the text field is volatile because the read thread writes it.
	 */
	private void setShowProgress(boolean value, String text) {
		recentProgressText = text;
		showProgressProperty.set(value);
	}

	private class columnSort implements Comparator<String> {
		@Override
		public int compare(String arg0, String arg1) {
			double v0 = fromString(arg0);
			double v1 = fromString(arg1);
			if (v0 == v1)
				return 0;
			if (v0 > v1)
				return 1;
			return -1;
		}

		// unparseable values sort last
		private double fromString(String s) {
			double v;
			try {
				v = Double.valueOf(s);
			} catch (NumberFormatException e) {
				v = Double.MAX_VALUE;
			}
			return v;
		}
	}

}
