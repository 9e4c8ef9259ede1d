/*
 * Keeps two pattern tables, one per supply channel (12V and 5V), in step with a pattern device
 * reached through a StreamSource, and plots each channel's points on a PatternDisplay graph. The
 * constructor wires all the controls: cell editors and Add/Delete/Clear buttons for each channel,
 * load and save, repeat and trigger choices, and the run and stop buttons. It then binds the
 * tables to their backing lists, builds the graph, and only after that attaches the stream source,
 * because setStreamSource redraws the graph. Each edit is sent to the device as pattern commands.
 * updateDisplay then refills the tables from the device's dump and replots both series, so what is
 * shown is whatever the device reports back.
 */
package pattern;

import dataSource.StreamSource;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Slider;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.TimeUnits;

public class PatternEdit {
	/**
	 * Field ids passed to entryUpdated to say which column changed. Only the time and time-unit
	 * ids make it delete the old device entry before adding the new one.
	 */
	private static int indexField=0;
	private static int timeField=1;
	private static int timeUnitsField=2;
	private static int voltageField=3;
	private static int interpolateField=4;
	
	private IntegerProperty v12OutputmV;				// Displayed base voltage for 12V channel
	private IntegerProperty v5OutputmV;					// Displayed base voltage for 5V channel
	PatternDisplay patternDisplay;
	private Pane pane;
	
	TableView<PatternEntry> v12Table;
	PatternTableColumns v12Columns;
	List<PatternEntry> v12EntryList = new LinkedList<PatternEntry>();
	/**
	 * Wraps the backing list, so changes made through the table's items reach v12EntryList.
	 * Changes made directly on v12EntryList would bypass the table's listeners.
	 */
	ObservableList<PatternEntry> v12EntryListObv = 
						FXCollections.observableList(v12EntryList);
	TableView<PatternEntry> v5Table;
	PatternTableColumns v5Columns;
	List<PatternEntry> v5EntryList = new LinkedList<PatternEntry>();
	ObservableList<PatternEntry> v5EntryListObv = 
						FXCollections.observableList(v5EntryList);
	PatternTableNodes nodes;
	StreamSource streamSource;

	final BlockingQueue<Boolean> qCMDTriggerMode = new LinkedBlockingDeque<Boolean>();
	Task<Void> doCMDTriggerModeComms = null;
	boolean doCMDTriggerModeCommsTerminate = false;
	
	/**
	 * Needs nodes with both channel node groups and all the controls already built. A null
	 * streamSource is accepted and leaves the controls disabled through setUIInactive. Base
	 * voltages start at 12000 mV and 5000 mV.
	 */
	public PatternEdit(Pane pane, PatternTableNodes nodes, StreamSource streamSource) {
		this.pane=pane;
		this.nodes=nodes;
		v12OutputmV = new SimpleIntegerProperty(12000);
		v5OutputmV = new SimpleIntegerProperty(5000);
		
		//################################################
		// Create pattern table columns
		v12Table = nodes.v12Nodes.tableView;
		v12Columns = nodes.v12Nodes.tableColumns;
		// Each channel gets its own channel ID here, so edits and button presses send commands for
		// that channel only.
		createCellFactories(
				v12Table,
				this.nodes.v12Nodes.channelID,
				v12Columns
		);
		createChanelButtonHandlers(this.nodes.v12Nodes);
		
		v5Table = nodes.v5Nodes.tableView;
		v5Columns = nodes.v5Nodes.tableColumns;
		createCellFactories(
				v12Table,
				this.nodes.v5Nodes.channelID,
				v5Columns
		);
		createChanelButtonHandlers(this.nodes.v5Nodes);
		
		//################################################
		// Create IO handlers
		PatternFileIO patternFileIO = new PatternFileIO(this.nodes);
		this.nodes.btnLoadPattern.setOnAction((event)->{
			boolean ok = patternFileIO.loadFromFile();
			if(ok) {
				updateDevice();
				updateDisplay();
			}
		});
		this.nodes.btnSavePattern.setOnAction((event)->{
			patternFileIO.saveToFile();
		});
		//################################################
		// Setup repeat control
		nodes.cbRepeatMode.setItems(FXCollections.observableArrayList(
				  "ONCE", "COUNT", "CYCLE"));
		nodes.cbRepeatMode.setValue("ONCE");
		// COUNT is the only mode that enables the count spinner. ONCE and CYCLE disable it because
		// runPattern ignores the count for them.
		nodes.cbRepeatMode.getSelectionModel().selectedItemProperty().addListener(
				new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
						if(arg2.equals("CYCLE")) {
							nodes.spRepeatCount.setDisable(true);
						} else if(arg2.equals("ONCE")){
							nodes.spRepeatCount.setDisable(true);
						}else {
							nodes.spRepeatCount.setDisable(false);
						}
						DebugUtil.debugMsgln("RepeatMode Set: " + arg2);
					}
				}
		);
		// The count ranges from 1 to 65535 and starts at 1. In COUNT mode runPattern sends it as a
		// decimal string.
		SpinnerValueFactory<Integer> valueFactory = 
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535, 1);
		nodes.spRepeatCount.setValueFactory(valueFactory);
		nodes.spRepeatCount.setEditable(true);
		nodes.spRepeatCount.setDisable(true);
		nodes.spRepeatCount.focusedProperty().addListener((observable,  oldValue,  newValue)->{
			if(!newValue) { // focus lost - spinner doesn't propagate its input until focus leaves its editable area!
				// A zero-step increment leaves the count unchanged and is used to push the typed
				// text into the spinner value once focus leaves.
				nodes.spRepeatCount.increment(0);
				DebugUtil.debugMsgln("RepeatCount focused event");
			}
		});
		//################################################
		// Setup trigger control
		nodes.cbTriggerMode.setItems(FXCollections.observableArrayList(
				  "EXTERNAL", "MANUAL"));
		nodes.cbTriggerMode.setValue("MANUAL");
		// EXTERNAL enables the trigger type, disables Run, enables Stop Now and tells the device
		// to use the external trigger. MANUAL reverses this and disables both stop buttons.
		nodes.cbTriggerMode.getSelectionModel().selectedItemProperty().addListener(
				new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> arg0, String arg1, String arg2) {
						if(arg2.equals("EXTERNAL")) {
							nodes.cbTriggerType.setDisable(false);
							nodes.btnRunPattern.setDisable(true);
							nodes.btnStopNow.setDisable(false);
							getLocalStreamSource().cmdSetPatTriggerExt(true);
						}else {
							nodes.cbTriggerType.setDisable(true);
							nodes.btnRunPattern.setDisable(false);
							nodes.btnStopNow.setDisable(true);
							nodes.btnStopAtCycleEnd.setDisable(true);
							getLocalStreamSource().cmdSetPatTriggerExt(false);
						}
					}
		});
		nodes.cbTriggerType.setItems(FXCollections.observableArrayList(
				"EDGE", "LEVEL"));
		nodes.cbTriggerType.setValue("EDGE");
		nodes.btnRunPattern.setDisable(false);
		// The buttons switch to the running state before the run command is sent: Run is disabled
		// and both stop buttons are enabled.
		nodes.btnRunPattern.setOnAction((event) -> {
			nodes.btnStopNow.setDisable(false);
			nodes.btnStopAtCycleEnd.setDisable(false);
			nodes.btnRunPattern.setDisable(true);
			runPattern(nodes);
		});
		nodes.btnStopNow.setDisable(true);
		nodes.btnStopNow.setOnAction((event)-> {
			// In external mode Stop Now halts the pattern and re-arms the external trigger,
			// leaving the buttons as they were, so Run stays disabled. In manual mode the buttons
			// return to the idle state first.
			boolean extMode = false;
			if(nodes.cbTriggerMode.getValue().equals("EXTERNAL")) {
				extMode = true;
			}
			if(extMode) {
				stopPatternNow(nodes);
				getLocalStreamSource().cmdSetPatTriggerExt(true);
			}else {
				nodes.btnStopNow.setDisable(true);
				nodes.btnStopAtCycleEnd.setDisable(true);
				nodes.btnRunPattern.setDisable(false);
				stopPatternNow(nodes);
			}
		});
		nodes.btnStopAtCycleEnd.setDisable(true);
		// Always returns the buttons to the idle state. In external mode it also re-arms the
		// external trigger after sending the end request.
		nodes.btnStopAtCycleEnd.setOnAction((event)-> {
			nodes.btnStopNow.setDisable(true);
			nodes.btnStopAtCycleEnd.setDisable(true);
			nodes.btnRunPattern.setDisable(false);
			stopPatternAtCycleEnd(nodes);
			if(nodes.cbTriggerMode.getValue().equals("EXTERNAL")) {
				getLocalStreamSource().cmdSetPatTriggerExt(true);
			}
		});
		
		//################################################
		// Bind table to entry lists
		v12Table.setItems(v12EntryListObv);	
		v5Table.setItems(v5EntryListObv);	
		
		//################################################
		// Setup pattern graph view, before the stream source, which draws into it
		patternDisplay = new PatternDisplay(pane, this.nodes);

		//################################################
		// Setup stream source
		setStreamSource(streamSource);
		
		// These are assigned after setStreamSource, which has already filled both series once from
		// the device.
		patternDisplay.v12Data.baseVoltage=v12OutputmV.get();
		patternDisplay.v12Data.drawColor=Color.BLUE;
		patternDisplay.v5Data.baseVoltage=v5OutputmV.get();
		patternDisplay.v5Data.drawColor=Color.RED;
	}
	
	private StreamSource getLocalStreamSource() {
		return streamSource;
	}

	/**
	 * Maps the repeat mode to the run argument. CYCLE sends "cycle", COUNT sends the spinner value
	 * (for example 5 becomes "5") and ONCE sends "1". Any other value sends nothing.
	 */
	private void runPattern(PatternTableNodes nodes) {
		if(nodes.cbRepeatMode.getValue().equals("CYCLE")) {
			streamSource.cmdRunPattern("cycle");
		}else if(nodes.cbRepeatMode.getValue().equals("COUNT")) {
			String strCount = Integer.toString(nodes.spRepeatCount.getValue());
			streamSource.cmdRunPattern(strCount);
		}else if(nodes.cbRepeatMode.getValue().equals("ONCE")) {
			streamSource.cmdRunPattern("1");
		}	
	}

	private void stopPatternNow(PatternTableNodes nodes) {
		streamSource.cmdRunPattern("stop");
	}

	/**
	 * Sends "end" as the run argument, which is the request the Stop at Cycle End button makes.
	 */
	private void stopPatternAtCycleEnd(PatternTableNodes nodes) {
		streamSource.cmdRunPattern("end");
	}

	/**
	 * Reads back what the device holds, then rebuilds both graph series from the table rows in
	 * table order, with times in uS and voltages in mV.
	 */
	private void updateDisplay() {
		// queryDevice replaces each table's rows with the device's dump before plotting. When
		// there is no stream source the tables are left as they are and plotted unchanged.
		queryDevice();
		patternDisplay.v12Data.clear();
		// getTimeUS gives the row's time converted to microseconds, so rows in different units
		// plot on one time axis.
		for(PatternEntry pe: nodes.v12Nodes.tableView.getItems()) {
			PatternDataPoint pdp = new PatternDataPoint(
				pe.getTimeUS(), 		// uS
				pe.getVoltage().get(),	// mV
				pe.isInterpolate().get() 
			);
			patternDisplay.v12Data.add(pdp);
		}	
		patternDisplay.v5Data.clear();
		for(PatternEntry pe: nodes.v5Nodes.tableView.getItems()) {
			PatternDataPoint pdp = new PatternDataPoint(
				pe.getTimeUS(), 		// uS
				pe.getVoltage().get(),	// mV
				pe.isInterpolate().get() 
			);
			patternDisplay.v5Data.add(pdp);
		}	
	}

	/**
	 * Skipped when no stream source is attached. Otherwise both channels are uploaded, 12V first.
	 */
	private void updateDevice() {
		if(streamSource != null) { // upload to ARB device
			updateChannel(nodes.v12Nodes.channelID, nodes.v12Nodes.tableView);
			updateChannel(nodes.v5Nodes.channelID, nodes.v5Nodes.tableView);
		}
	}
	
	private void updateChannel(String channelID, TableView<PatternEntry> tableView) {
		// Clearing first makes the device hold exactly the table's rows in table order, rather
		// than adding them to what it already had.
		streamSource.cmdPatternClear(channelID);
		for(PatternEntry pe: tableView.getItems()) {
			streamSource.cmdPatternAdd(channelID, pe.asCmdString());
		}
	}
	
	private void queryDevice() {
		if(streamSource != null) {
			queryChannel(nodes.v12Nodes.channelID, nodes.v12Nodes.tableView);
			queryChannel(nodes.v5Nodes.channelID, nodes.v5Nodes.tableView);
		}
	}

	private void queryChannel(String channelID, TableView<PatternEntry> tableView) {	
		// The first and last lines of the dump are dropped and every line between them is parsed
		// as an entry, indexed from 0. For example, a 5-line dump gives entries from pats[1] to
		// pats[3] with indices 0, 1 and 2.
		String[] pats = streamSource.cmdPatternDump(channelID);
		// The table is cleared before the length check, so a dump of two lines or fewer leaves it
		// empty.
		tableView.getItems().clear();
		if(pats.length > 2) {
			for(int i = 1; i < pats.length -1; i++) {
				PatternEntry pe = new PatternEntry(pats[i]);
				pe.setIndex(i-1);
				tableView.getItems().add(pe);
			}
		}
	}
	
	/**
	 * A non-null source triggers a read-back, a redraw and enabling the controls. Null only
	 * disables the controls; the tables and graph keep their last contents.
	 */
	public void setStreamSource(StreamSource streamSource) {
		this.streamSource = streamSource;
		if (streamSource != null) {
			queryDevice();
			updateDisplay();
			setUIActive();
		} else {
			setUIInactive();
		}
	}
	
	private void setUIActive() {
		setUI(true);
	}

	private void setUIInactive() {
		setUI(false);
	}

	/**
	 * Covers save, repeat mode, trigger mode, trigger type, Run and each channel's table and
	 * buttons. Load, the stop buttons and the count spinner are not changed here.
	 */
	private void setUI(boolean active) {
		nodes.btnSavePattern.setDisable(!active);
		nodes.cbRepeatMode.setDisable(!active);
		nodes.cbTriggerMode.setDisable(!active);
		nodes.cbTriggerType.setDisable(!active);
		nodes.btnRunPattern.setDisable(!active);
		setTableUI(nodes.v12Nodes, active);
		setTableUI(nodes.v5Nodes, active);
	}
	
	private void setTableUI(PatternTableChannelNodes cN, boolean active) {
		cN.tableView.setEditable(active);
		cN.btnAdd.setDisable(!active);
		cN.btnClear.setDisable(!active);
		cN.btnDelete.setDisable(!active);
	}

	private void createChanelButtonHandlers(PatternTableChannelNodes cN) {
		//######################################################################
		//Add pattern entry
		cN.btnAdd.setOnAction(event->{
			// The new row is added to the table and sent to the device. updateDisplay then
			// replaces the table with the device's read-back.
			PatternEntry pe = generateNextEntry(cN.tableView);
			cN.tableView.getItems().add(pe);
			streamSource.cmdPatternAdd(cN.channelID, pe.asCmdString());
			updateDisplay();
		});

		//######################################################################
		//Delete selected entry
		cN.btnDelete.setOnAction(event-> {
			// getSelectedIndex returns -1 when no row is selected, so the press does nothing.
			int selected = cN.tableView.getSelectionModel().getSelectedIndex();
			if(selected < 0) { // nothing selected
				return;
			}
			PatternEntry pe = cN.tableView.getItems().get(selected);
			// The device entry is deleted by the entry's stored index, not by the row position.
			// After queryChannel the two match, because rows are indexed from 0 in dump order.
			streamSource.cmdPatternDelete(cN.channelID, Integer.toString(pe.getIndex()));
			cN.tableView.getItems().remove(selected);
			updateDisplay();
		});
		
		//######################################################################
		//Clear all entries
		cN.btnClear.setOnAction(event->{
			streamSource.cmdPatternClear(cN.channelID);
			cN.tableView.getItems().clear();
			updateDisplay();
		});	
	}

	
	/**
	 * An empty table gets a fixed starting entry. Otherwise the new entry is built from the last
	 * row, with its time and index raised by one and its voltage set to 0. For example, a last row
	 * at time 5 with index 3 gives time 6, index 4, voltage 0.
	 */
	private PatternEntry generateNextEntry(TableView<PatternEntry> tableView) {
		if(tableView.getItems().size()==0) {
			PatternEntry pe = new PatternEntry(1, 1, "mS", 0, false);
			return pe;
		} else {
			PatternEntry lastPe = tableView.getItems().get(tableView.getItems().size()-1);
			PatternEntry pe = new PatternEntry(lastPe);
			pe.setTime(pe.getTime().get()+1);
			pe.setIndex(pe.getIndex()+1);
			pe.setVoltage(0);
			return pe;
		}
	}

	private void createCellFactories(
			TableView<PatternEntry> table,
			String chanId,
			PatternTableColumns columns
		) {
		// Cell value defines factory to create ObservableValue filtered by param
		//#############################################################################
		// Index - not edittable
		columns.idx.setCellValueFactory(new PropertyValueFactory<>("index"));
		columns.idx.setEditable(false);
		columns.idx.setStyle( "-fx-alignment: CENTER-RIGHT;");
		//********************************************************
		//#############################################################################
		// Time
		columns.time.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PatternEntry, Integer>, ObservableValue<Integer>>() {
			@Override
			public ObservableValue<Integer> call(
					TableColumn.CellDataFeatures<PatternEntry, Integer> param) {
				PatternEntry pat = param.getValue();
				SimpleIntegerProperty integerProp = new SimpleIntegerProperty(pat.getTime().get());
				return integerProp.asObject();
			}
		});
		//========================================
		//Time table column event handler
		columns.time.setOnEditCommit((event)->{
			TablePosition<PatternEntry, Integer> pos = event.getTablePosition();
			Integer time = event.getNewValue();
			int row = pos.getRow();
			PatternEntry pat = event.getTableView().getItems().get(row);
			// A snapshot taken before the change, so entryUpdated can delete the device entry
			// under its old index.
			PatternEntry old = new PatternEntry(pat);
			pat.setTime(time);
			entryUpdated(table, chanId, old, pat, timeField);
		});
		//========================================
		columns.time.setEditable(true);
		columns.time.setStyle("-fx-alignment: CENTER-RIGHT;");
		columns.time.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
		//********************************************************
		// Time units
		columns.timeUnits.setCellValueFactory(new PropertyValueFactory<>("timeUnits"));
		columns.timeUnits.setEditable(true);
		columns.timeUnits.setStyle( "-fx-alignment: CENTER-RIGHT;");
		// The combo box offers every TimeUnits constant.
		ObservableList<TimeUnits> timeUnitsList = FXCollections.observableArrayList(TimeUnits.values());
		//========================================
		columns.timeUnits.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PatternEntry, TimeUnits>, ObservableValue<TimeUnits>>() {
			@Override
			public ObservableValue<TimeUnits> call(
					TableColumn.CellDataFeatures<PatternEntry, TimeUnits> param) {
				PatternEntry patternEntry = param.getValue();
				String timeUnitsStr = patternEntry.getTimeUnits().get();
				TimeUnits code = TimeUnits.getByCode(timeUnitsStr);
				return new SimpleObjectProperty<TimeUnits>(code);
			}
		});
		columns.timeUnits.setCellFactory( ComboBoxTableCell.forTableColumn(timeUnitsList));
		columns.timeUnits.setOnEditCommit((event)->{
			TablePosition<PatternEntry, TimeUnits> pos = event.getTablePosition();
			TimeUnits newTimeUnits = event.getNewValue();
			int row = pos.getRow();
			PatternEntry pat = event.getTableView().getItems().get(row);
			PatternEntry old = new PatternEntry(pat);
			pat.setTimeUnits(newTimeUnits.getCode());
			entryUpdated(table, chanId, old, pat, timeUnitsField);
		});
		//********************************************************
		//#############################################################################
		// Voltage
		columns.voltage.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PatternEntry, Integer>, ObservableValue<Integer>>() {
			@Override
			public ObservableValue<Integer> call(
					TableColumn.CellDataFeatures<PatternEntry, Integer> param) {
				PatternEntry pat = param.getValue();
				SimpleIntegerProperty integerProp = new SimpleIntegerProperty(pat.getVoltage().get());
				return integerProp.asObject();
			}});
		//========================================

		columns.voltage.setOnEditCommit((event)->{
			TablePosition<PatternEntry, Integer> pos = event.getTablePosition();
			Integer voltage = event.getNewValue();
			int row = pos.getRow();
			PatternEntry pat = event.getTableView().getItems().get(row);
			PatternEntry old = new PatternEntry(pat);
			pat.setVoltage(voltage);
			entryUpdated(table, chanId, old, pat, voltageField);
		});
		columns.voltage.setEditable(true);
		columns.voltage.setStyle("-fx-alignment: CENTER-RIGHT;");
		columns.voltage.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
		//********************************************************
		//#############################################################################
		// interpolate
		columns.interpolate.setEditable(true);
		columns.interpolate.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PatternEntry, Boolean>, ObservableValue<Boolean>>() {
					@Override
					public ObservableValue<Boolean> call(
							TableColumn.CellDataFeatures<PatternEntry, Boolean> param) {
						PatternEntry pat = param.getValue();
						// invokes setter if changed
						SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(pat.isInterpolate().get());
						booleanProp.addListener(new ChangeListener<Boolean>(){
							@Override
							public void changed(
									ObservableValue<? extends Boolean> observable,
									Boolean oldValue, Boolean newValue) {
								PatternEntry old = new PatternEntry(pat);
								pat.setInterpolate(newValue); 
								streamSource.cmdPatternAdd(chanId, pat.asCmdString());
									// do UI update or re-index table
								entryUpdated(table, chanId, old, pat, interpolateField);
							}
							});
						return booleanProp;
					}});
		columns.interpolate.setCellFactory(new Callback<TableColumn<PatternEntry, Boolean>, TableCell<PatternEntry, Boolean>>() {
			@Override
			public TableCell<PatternEntry, Boolean> call(
					TableColumn<PatternEntry, Boolean> p) {
				// Every cell in the interpolate column is a centred check box.
				CheckBoxTableCell<PatternEntry, Boolean> cell = new CheckBoxTableCell<>();
				cell.setAlignment(Pos.CENTER);
				return cell;
			}});
		
		//********************************************************
	}
	
	/**
	 * For a time or time-unit change, the entry at the old index is deleted before the new one is
	 * added. For other fields only the add is sent. updateDisplay then rebuilds the tables from
	 * the device dump, so row order and indices come from the device.
	 */
	private void entryUpdated(
			TableView<PatternEntry> table, 
			String chanId, 
			PatternEntry oldPat, 
			PatternEntry newPat, 
			int fieldId) 
	{
		boolean resortNeeded = false;
		if(fieldId == timeField || fieldId == timeUnitsField) {
			resortNeeded = true;
			streamSource.cmdPatternDelete(chanId, Integer.toString(oldPat.getIndex()));
		}
		streamSource.cmdPatternAdd(chanId, newPat.asCmdString());
		updateDisplay();
	}
	
	private ObservableList<PatternEntry> getTestList() {
		// Builds three sample entries from comma-separated strings: index, time with unit, voltage
		// with unit, and interpolate flag.
		PatternEntry pat1 = new PatternEntry("0,        1mS,      42mV,     FALSE");
		PatternEntry pat2 = new PatternEntry("1,        2mS,      43mV,     true");
		PatternEntry pat3 = new PatternEntry("2,        3mS,      44mV,     FALSE");
		ObservableList<PatternEntry> list = FXCollections.observableArrayList(pat1, pat2, pat3);
		return list;
	}
	
	public PatternDisplay getPatternDisplay() {
		return patternDisplay;
	}

	/**
	 * Passes the slider to the graph, which handles the opacity itself.
	 */
	public void setOpacitySlider(Slider opacitySlider) {
		patternDisplay.setOpacitySlider(opacitySlider);
	}

	/**
	 * Sets the terminate flag to true and does nothing else.
	 */
	public void shutdown() {
		doCMDTriggerModeCommsTerminate = true;		
	}


}
