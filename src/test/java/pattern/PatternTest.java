/*
 * Tests the pattern editor at three levels: PatternEntry parsing and output of single steps,
 * PatternFileIO saving and loading both channel tables, and PatternEdit kept in step with a device
 * over a QISIOServer connected to a StandIn process. nodes() fills a PatternTableNodes with new,
 * empty JavaFX controls for the 12v and 5v channels; PatternEdit and PatternFileIO take them as
 * they are. The controls are made, and later driven by firing buttons and commit handlers, on the
 * JavaFX thread through Fx.
 */
package pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IO.QISIOServer;
import dataSource.StreamRecordModes;
import dataSource.StreamSource;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import testsupport.Fx;
import testsupport.StandIn;

/**
 * The pattern editor's entries, its file and its link to a device.
 */
class PatternTest {

	@TempDir
	Path folder;

	/**
	 * The channel id appears in device commands, as in the SIGnal:12v:PATtern:DUMP sent below, so
	 * it must match the device's channel name.
	 */
	static PatternTableChannelNodes channel(String id) {
		PatternTableChannelNodes nodes = new PatternTableChannelNodes();
		nodes.channelID = id;
		nodes.btnAdd = new Button();
		nodes.btnDelete = new Button();
		nodes.btnClear = new Button();
		nodes.tableView = new TableView<>();
		nodes.tableColumns = new PatternTableColumns();
		nodes.tableColumns.idx = new TableColumn<>();
		nodes.tableColumns.time = new TableColumn<>();
		nodes.tableColumns.timeUnits = new TableColumn<>();
		nodes.tableColumns.voltage = new TableColumn<>();
		nodes.tableColumns.interpolate = new TableColumn<>();
		return nodes;
	}

	static PatternTableNodes nodes() {
		PatternTableNodes nodes = new PatternTableNodes();
		nodes.btnLoadPattern = new Button();
		nodes.btnSavePattern = new Button();
		nodes.btnRunPattern = new Button();
		nodes.btnStopNow = new Button();
		nodes.btnStopAtCycleEnd = new Button();
		nodes.chkshowRepeats = new CheckBox();
		nodes.cbRepeatMode = new ChoiceBox<>();
		nodes.cbTriggerMode = new ChoiceBox<>();
		nodes.cbTriggerType = new ChoiceBox<>();
		nodes.spRepeatCount = new Spinner<>();
		nodes.v12Nodes = channel("12v");
		nodes.v5Nodes = channel("5v");
		return nodes;
	}

	/**
	 * The file form is the time with its units, then the mV value, then TRUE or FALSE for
	 * interpolation, for example "3S 3300 FALSE".
	 */
	static List<String> fileForms(TableView<PatternEntry> table) {
		return table.getItems().stream().map(PatternEntry::asFileString).collect(Collectors.toList());
	}

	@Test
	void readsDumpLines() {
		// Reads a device dump line of the form index, time with units, mV, flag. 500 mS gives
		// 500000 us, and 2 S gives 2000000 us.
		PatternEntry step = new PatternEntry("0, 500mS, 1200mV, TRUE");
		assertEquals(500, step.getTime().get());
		assertEquals("mS", step.getTimeUnits().get());
		assertEquals(1200, step.getVoltage().get());
		assertTrue(step.isInterpolate().get());
		assertEquals(500000, step.getTimeUS());
		PatternEntry seconds = new PatternEntry("3, 2S, 0mV, FALSE");
		assertEquals("S", seconds.getTimeUnits().get());
		assertEquals(2000000, seconds.getTimeUS());
		assertFalse(seconds.isInterpolate().get());
		// The command form drops the index and the mV suffix and marks interpolation with "i".
		assertEquals("500mS 1200 i", step.asCmdString());
	}

	@Test
	void fileKeepsTheEntries() throws Exception {
		PatternTableNodes nodes = Fx.call(PatternTest::nodes);
		nodes.v12Nodes.tableView.getItems().addAll(new PatternEntry(0, 1, "mS", 11000, false), new PatternEntry(1, 20, "mS", 12500, true));
		nodes.v5Nodes.tableView.getItems().add(new PatternEntry(0, 3, "S", 3300, false));
		List<String> v12 = fileForms(nodes.v12Nodes.tableView);
		PatternFileIO io = new PatternFileIO(nodes);
		File file = folder.resolve("p.pat").toFile();
		assertTrue(io.save(file));

		nodes.v12Nodes.tableView.getItems().clear();
		nodes.v5Nodes.tableView.getItems().clear();
		// The load is checked against the file forms taken before the save, after both tables have
		// been cleared.
		assertTrue(io.load(file));
		assertEquals(v12, fileForms(nodes.v12Nodes.tableView));
		assertEquals(List.of("3S 3300 FALSE"), fileForms(nodes.v5Nodes.tableView));
		// A file that does not exist makes load return false.
		assertFalse(io.load(folder.resolve("missing.pat").toFile()));
	}

	@Test
	void tableShowsWhatTheDeviceHolds() throws Exception {
		try (StandIn standIn = new StandIn()) {
			QISIOServer qis = new QISIOServer();
			qis.connect(standIn.specifier());
			StreamSource source = new StreamSource(qis.connectionBlock, "usb::QTL1999-02-001", StreamRecordModes.PERSISTENTSTREAM);
			PatternTableNodes nodes = Fx.call(PatternTest::nodes);
			TableView<PatternEntry> table = nodes.v12Nodes.tableView;
			Fx.run(() -> {
				// as the chart window does: built before the device is linked
				new PatternEdit(new Pane(), nodes, null).setStreamSource(source);
				nodes.v12Nodes.btnClear.fire();
				nodes.v12Nodes.btnAdd.fire();
				nodes.v12Nodes.btnAdd.fire();
			});
			assertEquals(List.of("1mS 0 FALSE", "2mS 0 FALSE"), fileForms(table));

			// the device refuses a voltage above its limit; the table keeps what the device holds
			Fx.run(() -> nodes.v12Nodes.tableColumns.voltage.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table,
					new TablePosition<>(table, 1, nodes.v12Nodes.tableColumns.voltage), TableColumn.editCommitEvent(), 99999)));
			assertEquals(List.of("1mS 0 FALSE", "2mS 0 FALSE"), fileForms(table));
			// The device's own dump still lists row 1 at 0 mV, so the table and the device agree.
			assertTrue(standIn.send("usb::QTL1999-02-001 SIGnal:12v:PATtern:DUMP").contains("1, 2mS, 0mV, FALSE"));

			Fx.run(() -> {
				// Deleting the selected row 0 removes the 1 mS step.
				table.getSelectionModel().select(0);
				nodes.v12Nodes.btnDelete.fire();
			});
			assertEquals(List.of("2mS 0 FALSE"), fileForms(table));

			// built with the device linked; a cycle-end stop in manual mode keeps external triggering off
			PatternTableNodes linked = Fx.call(PatternTest::nodes);
			Fx.run(() -> {
				new PatternEdit(new Pane(), linked, source);
				linked.btnRunPattern.fire();
				linked.btnStopAtCycleEnd.fire();
			});
			assertTrue(standIn.send("usb::QTL1999-02-001 pat:trig:ext?").contains("OFF"));
			// The source and the server are shut down before try-with-resources closes the StandIn
			// process.
			source.shutdown();
			qis.close();
		}
	}
}
