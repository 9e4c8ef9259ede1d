/*
 * Drives the whole application on the headless toolkit. The setup starts StandIn, points the
 * default server specifier at it, initialises qpsMainData and the toolkit, and launches qpsMain on
 * a new Stage. The tests run in a fixed order because each one works on the window the previous
 * one left open: a device is chosen from the connection table, a recording is opened and part of
 * it saved, the charts are zoomed with simulated drags, and two live recordings check the
 * end-of-recording action. Private fields of the launcher and of the chart window controller are
 * read by reflection.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ElraVio.FXChart2d;
import TelroLor.CommonConnectionTVEntry;
import dataSource.RecordingTest;
import dataSource.SaveDataStruct;
import dataSource.StreamSource;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import properties.AppProperties;
import properties.EndRecordingAction;
import telvaLio.ChYAxis;
import testsupport.Fx;
import testsupport.StandIn;

/**
 * The main window as qpsMain starts it, against the stand-in, on the headless toolkit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

	static StandIn standIn;
	/**
	 * One launcher is shared by all tests, because controller() later reads its loader.
	 */
	static qpsMain app = new qpsMain();

	@TempDir
	static Path root;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
		AppProperties.getInstance();
		// The archive root and the default specifier are set before initialise and start, so the
		// application begins with both in place.
		AppProperties.setArchiveRoot(root.toString());
		qpsMainData.defaultQIS = standIn.specifier();
		qpsMainData.initialise();
		Fx.start();
		app.init();
		// start returns once the connection screen closes
		Platform.runLater(() -> app.start(new Stage()));
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}

	static qpsMainController controller() throws Exception {
		// fxmlLoader is private in qpsMain, so the controller is reached by reflection; renaming
		// that field breaks every test that calls controller().
		Field loader = qpsMain.class.getDeclaredField("fxmlLoader");
		loader.setAccessible(true);
		return ((FXMLLoader) loader.get(app)).getController();
	}

	static Object chartWindowField(String name) throws Exception {
		Field f = ChartWindowController.class.getDeclaredField(name);
		f.setAccessible(true);
		// The field is read from Globals.saveClass, which must be a ChartWindowController, so the
		// result belongs to whichever source was selected last.
		return f.get(Globals.saveClass);
	}

	@SuppressWarnings("unchecked")
	@Test
	@Order(1)
	void startListsTheDevicesAndOpensTheChosenOne() throws Exception {
		TableView<CommonConnectionTVEntry> table = Fx.call(() -> {
			// The windows are scanned on the JavaFX thread for the one whose scene holds the
			// device table.
			for (Window w : Window.getWindows()) {
				if (w.getScene().lookup("#tvDeviceView") != null) return (TableView<CommonConnectionTVEntry>) w.getScene().lookup("#tvDeviceView");
			}
			return null;
		});
		// Two entries are expected, one for each device the server lists; the wait covers the time
		// the table takes to fill.
		Fx.waitFor(() -> table.getItems().size() == 2);
		assertEquals("QTL1999-02-001", table.getItems().get(0).getSerialNo());
		assertEquals("usb", table.getItems().get(0).getConnection());

		Fx.waitFor(() -> table.lookup(".table-row-cell") != null);
		// A synthetic double click (click count 2) with the primary button on the first row opens
		// that device; the stage title then ends with its serial number.
		Fx.run(() -> table.lookup(".table-row-cell").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5,
				MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null)));
		Fx.waitFor(() -> Globals.primaryStage.isShowing() && Globals.saveClass != null);
		assertTrue(Globals.primaryStage.getTitle().endsWith("QTL1999-02-001"));
	}

	@Test
	@Order(2)
	void recordingOpensAndSavesARegion() throws Exception {
		String dir = RecordingTest.writeRecording(root, "rec1");
		qpsMainController controller = controller();
		// saveClass is cleared first, so the wait below ends only when the newly selected
		// recording has set up its window.
		Fx.run(() -> Globals.saveClass = null);
		Fx.run(() -> controller.sourceSelected(new SourceInfoBlock(qpsMainData.qisIO, dir, null, null)));
		Fx.waitFor(() -> Globals.saveClass != null);
		FXChart2d main = (FXChart2d) chartWindowField("mainChart2dCanvas");
		FXChart2d timeline = (FXChart2d) chartWindowField("timeline2dCanvas");
		// The recording gives two Y axes, Voltage and Current, and the timeline has to report a
		// range before it is read.
		Fx.waitFor(() -> main.yAxisList.yAxisList.size() == 2 && timeline.getEnclosedRecordRange()[1] > 0);
		assertEquals(Set.of("Voltage", "Current"), main.yAxisList.yAxisList.stream().map(ChYAxis::getGroupName).collect(Collectors.toSet()));

		// the timeline holds the whole recording, its highlight about a tenth of it in the middle
		long[] range = Fx.call(timeline::getEnclosedRecordRange);
		assertEquals(0, timeline.xToRecNumber(0));
		// A tenth of a 1000-record recording is about 100 records around record 500, so bounds
		// near 450 and 550 pass; the main chart starts within 2 records of the highlight start.
		assertTrue(range[0] > 400 && range[1] < 600 && range[1] - range[0] > 80, range[0] + ".." + range[1]);
		assertEquals(range[0], main.xToRecNumber(0), 2);

		// each annotation keeps one node however often the chart's annotations are set again
		ElraVio.FXChart2dOptions options = (ElraVio.FXChart2dOptions) chartWindowField("mainfxChart2dOptions");
		// The annotation at record 500 falls inside the highlighted range.
		Fx.run(() -> options.getAnnotations().add(new annotations.Annotation(annotations.AnnotationTypes.ANNOTATION, 500, -1, "Mark")));
		Fx.run(() -> options.setAnnotations(options.getAnnotations()));
		Fx.run(() -> options.setAnnotations(options.getAnnotations()));
		// After two calls to setAnnotations, the number of EcnAnnotation nodes must still equal
		// the list size, which shows no duplicate nodes were added.
		assertEquals(options.getAnnotations().getAnnotationList().size(), Fx.call(() -> main.getMouseEventArea().getNodeList().stream().filter(n -> n instanceof lanmeLia.EcnAnnotation).count()));

		// Save Region As copies the highlighted records, the end excluded
		File target = root.resolve("region").toFile();
		target.mkdirs();
		// For a highlight of, say, 450 to 550, the saved recording holds records 450 to 549,
		// because the end is excluded.
		SaveDataStruct save = new SaveDataStruct(range[0], range[1], target, "region.qps", null);
		timeline.mainView.saveRangeAs(save);
		// saveRangeAs finishes in the background, and the test waits for the complete flag before
		// it opens the copy.
		Fx.waitFor(() -> save.complete.get());
		StreamSource region = new StreamSource(target.getPath());
		assertEquals(range[0], region.getFirstRecordNumber());
		assertEquals(range[1] - 1, region.getLastRecordNumber());
		region.shutdown();
	}

	/**
	 * Local coordinates are turned into scene coordinates for the event; the primary button is
	 * reported down for every event type except MOUSE_MOVED, and each event is marked as
	 * synthesized.
	 */
	static void mouse(javafx.scene.Node area, javafx.event.EventType<MouseEvent> type, double x, double y) throws Exception {
		Fx.run(() -> {
			Point2D scene = area.localToScene(x, y);
			area.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
					false, false, false, false, type != MouseEvent.MOUSE_MOVED, false, false, true, false, false, null));
		});
	}

	static void drag(javafx.scene.Node area, double x1, double y1, double x2, double y2) throws Exception {
		// The sequence is move, press, one drag straight to the end point, then release, which is
		// what a real gesture delivers.
		mouse(area, MouseEvent.MOUSE_MOVED, x1, y1);
		mouse(area, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(area, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(area, MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	@Test
	@Order(3)
	void chartsZoomAndTheHighlightResizes() throws Exception {
		FXChart2d main = (FXChart2d) chartWindowField("mainChart2dCanvas");
		FXChart2d timeline = (FXChart2d) chartWindowField("timeline2dCanvas");
		// a new highlight drawn on the timeline sets the main chart's range
		long first = timeline.xToRecNumber(50), last = timeline.xToRecNumber(650);
		drag(timeline.getMouseEventArea(), 50, 10, 650, 25);
		Fx.waitFor(() -> Math.abs(main.xToRecNumber(0) - first) <= 1 && Math.abs(main.xToRecNumber(main.getDataAreaWidth()) - last) <= 2);

		// drag-zoom on the main chart
		long from = main.xToRecNumber(100), to = main.xToRecNumber(400);
		// A drag to the right and downwards counts as a zoom, as ChartRulesTest shows, so the main
		// chart spans the records under x = 100 to 400, and the timeline highlight moves to match.
		drag(main.getMouseEventArea(), 100, 50, 400, 150);
		Fx.waitFor(() -> main.xToRecNumber(0) == from && Math.abs(main.xToRecNumber(main.getDataAreaWidth()) - to) <= 2);
		Fx.waitFor(() -> Math.abs(timeline.getEnclosedRecordRange()[0] - from) <= 2);

		// the top-right corner of the highlight moves its right edge alone
		Point2D[] before = timeline.getAreaHighlightStartEndPoints();
		// The drag starts 2 pixels inside the top-right corner and moves 40 pixels right, so the
		// right edge moves by 40 while the start point stays where it was.
		drag(timeline.getMouseEventArea(), before[1].getX() - 2, before[0].getY() + 2, before[1].getX() + 38, before[0].getY() + 2);
		Point2D[] after = timeline.getAreaHighlightStartEndPoints();
		assertEquals(before[0], after[0]);
		assertEquals(before[1].getX() + 40, after[1].getX(), 0.01);
	}

	static String recordOnce() throws Exception {
		// The record button has to exist and be enabled before it can be fired.
		Fx.waitFor(() -> Globals.primaryStage.getScene().lookup("#btnStreamStartStop") != null && !Globals.primaryStage.getScene().lookup("#btnStreamStartStop").isDisabled());
		javafx.scene.control.Button rec = (javafx.scene.control.Button) Globals.primaryStage.getScene().lookup("#btnStreamStartStop");
		Fx.run(rec::fire);
		Fx.waitFor(() -> Globals.streamingInterfaceClass.isStreamRunning().get());
		// The one-second pause lets records build up before $read is sent.
		Thread.sleep(1000);
		// telnet $read while streaming: each row holds one value per channel
		java.util.List<String> read = new externalInterface.EICommandHandler().execute("$read").response;
		// OK is the second-to-last line of the reply; the value rows lie between the first four
		// lines and the last two.
		assertEquals("OK", read.get(read.size() - 2), read.toString());
		int channels = Globals.chartWindowCmdGUI.getStreamSource().deviceChannels.size();
		for (String row : read.subList(4, read.size() - 2)) assertEquals(channels, row.split(" ").length, row);
		// The stream path is read while recording, so the caller can check afterwards whether that
		// folder was kept or deleted.
		String path = (String) chartWindowField("streamFilePath");
		Fx.run(rec::fire);
		// Both the stream flag and the button state going back to 0 must show the stop before the
		// method returns.
		Fx.waitFor(() -> !Globals.streamingInterfaceClass.isStreamRunning().get() && Globals.chartWindowCmdGUI.getBtnStartStop().getState() == 0);
		// the stopped state, with the end-of-recording action, is set in one pass of the FX thread
		Fx.run(() -> { });
		return path;
	}

	@Test
	@Order(4)
	void endOfRecordingSettingKeepsOrDeletes() throws Exception {
		qpsMainController controller = controller();
		// A device source has a null path and carries the serial number and the device specifier.
		SourceInfoBlock device = new SourceInfoBlock(qpsMainData.qisIO, null, "QTL1999-02-001", "usb::QTL1999-02-001");
		AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.PRESERVE);
		Fx.run(() -> controller.sourceSelected(device));
		String kept = recordOnce();
		// The first recording has already stopped with PRESERVE recorded for it, so the new
		// setting affects only the second.
		AppProperties.getInstance().setEndRecordingAction(EndRecordingAction.DELETE);
		Fx.run(() -> controller.sourceSelected(device));
		String deleted = recordOnce();
		// closing the window applies the setting
		Fx.run(() -> controller.sourceSelected(new SourceInfoBlock(qpsMainData.qisIO, kept, null, null)));
		// Opening the kept recording closes the window of the DELETE run, after which that run's
		// folder has to disappear.
		Fx.waitFor(() -> !new File(deleted).exists());
		// data000.idx in the first folder shows that the PRESERVE recording survived both window
		// changes.
		assertTrue(new File(kept, "data000.idx").isFile());
	}
}
