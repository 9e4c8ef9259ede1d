package application;
import ElraVio.FXChart2d;
import dataSource.StreamRecordModes;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import properties.AppProperties;
import properties.EndRecordingAction;

public class ChartWindowController implements SaveAsInterface, StreamingInterface, StreamingPreferences {
	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;


	@FXML
	private	Button btnSaveAs;
	@FXML
	private	HBox hboxOutputControls;
	@FXML
	private	Button btnOutputOnOff;
	@FXML
	private	HBox hboxStreamingControls;

	@FXML
	private Button btnStreamStartStop;

	@FXML
	private HBox hboxAveraging;


	@FXML
	private HBox hboxTriggering;


	@FXML
	private HBox hboxOutputVoltage;



	@FXML
	private Spinner<Integer> spOC12VVoltage;


	@FXML
	private Label lab5V;



	@FXML
	private Spinner<Integer> spOC5VVoltage;


	ChartNavigationControls mainNavigation;
	ChartNavigationControls timelineNavigation;

	ChartWindowCmdGUI chartWindowCmdGUI;
	private volatile boolean pollDoStartStream = false;
	enum OutputState {
		outputOff,
		outputOn,
		outputDisabled
	};


	// Status String
	private BooleanProperty isStreamRunning = new SimpleBooleanProperty(false);
	private String streamStateStr = "Stopped";
	private	TreeDeviceEntry treeDeviceEntry;
	Label txtOverlay = new Label();

	/**
	 * Starting does not issue a device command here. It sets pollDoStartStream, which is volatile
	 * so another thread reading it sees the write. The start/stop button stays disabled until
	 * setStreamControlsToRunningState, setStreamControlsToStoppedState or resetStreamUI enables it
	 * again.
	 */
	protected void startStream() {
		if (isStreamRunning.get()==false) {

			chartWindowCmdGUI.getBtnStartStop().setDisable(true);

			clearStatsGridWindow();

			pollDoStartStream = true;
			treeDeviceEntry.setIcon(treeViewIcon());
			enableControl(btnSaveAs);

		}
	}

	private void terminateStream() {
		if (isStreamRunning.get()) {

			chartWindowCmdGUI.getBtnStartStop().setDisable(true);

			getStreamSource().terminateStream();
			treeDeviceEntry.setIcon(null);
		}
	}
	/**
	 * The UI moves to the stop-requested state only when cmdStopStream returns true. Otherwise the
	 * button stays enabled so the stop can be retried.
	 */
	protected void stopStream() {
		if (isStreamRunning.get()) {
			if (getStreamSource().cmdStopStream()) {
				chartWindowCmdGUI.getBtnStartStop().setDisable(true);
				chartWindowCmdGUI.getTfStreamingStatus().setState(3);
				streamStateStr = "Stop Requested";
				treeDeviceEntry.setIcon(null);
			}
		}
	}
	protected void resetStreamUI() {
		chartWindowCmdGUI.getBtnStartStop().setDisable(false);
		btnSaveAs.setDisable(false);
	}

	/**
	 * txtOverlay is a single shared label. Adding it to a new StackPane removes it from the
	 * previous one, so only the most recent icon shows the overlay.
	 */
	private Node treeViewIcon() {

		ProgressIndicator pi = new ProgressIndicator();
		pi.setLayoutX(0);
		pi.setLayoutY(0);
		pi.setMinHeight(5);
		pi.setMinWidth(5);
		pi.setPrefHeight(20);
		pi.setPrefWidth(20);
		pi.setStyle("-fx-progress-color: darkblue;");
		StackPane stack = new StackPane();
		stack.getChildren().add(pi);
		txtOverlay.setText("P");
		txtOverlay.setCenterShape(true);
		txtOverlay.setAlignment(Pos.CENTER);
		txtOverlay.setPadding(new Insets(1, 5, 5, 5));

		stack.getChildren().add(txtOverlay);
		StackPane.setAlignment(txtOverlay, Pos.TOP_LEFT);

		txtOverlay.toFront();
		return stack;
	}

	private void setStreamControlsToRunningState() {

		// Posted with runLater so callers on any thread can use it, because JavaFX controls must
		// only be changed on the FX application thread.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				setStartStopToRunningState();

				chartWindowCmdGUI.getBtnStartStop().setDisable(false);

				mainNavigation.setLiveSource(true);
				mainNavigation.setRunTimeControlsDisabled(false);
				mainNavigation.setPaused(false);
				// Panning is disabled while the source is live and is enabled again in the stopped
				// state.
				mainNavigation.setPanDisabled(true);
				mainNavigation.setZoomLevel(1.0);

				timelineNavigation.setLiveSource(true);
				timelineNavigation.setRunTimeControlsDisabled(false);
				timelineNavigation.setPaused(false);
				timelineNavigation.setPanDisabled(true);
				timelineNavigation.setZoomLevel(-1.0);

				resetCursors();

				mainNavigation.setLiveSource(true);
				timelineNavigation.setLiveSource(true);

				btnSaveAs.setDisable(true);

				Globals.mnuStatsGridWin.disableProperty().set(false);;


			}
		});

	}
	/**
	 * Each chart must have at least two x cursors, or get(1) throws IndexOutOfBoundsException.
	 * Only the timeline cursors also reset their calculated record number.
	 */
	public void resetCursors() {
		timeline2dCanvas.xCursors.get(0).setCalculatedRecNumber(0);
		timeline2dCanvas.xCursors.get(1).setCalculatedRecNumber(0);
		timeline2dCanvas.xCursors.get(0).setPosition(0);
		timeline2dCanvas.xCursors.get(1).setPosition(0);
		mainChart2dCanvas.xCursors.get(0).setPosition(0);
		mainChart2dCanvas.xCursors.get(1).setPosition(0);
	}
	/**
	 * Runnable to set the chart for the stopped state.
	 */
	private void setStreamControlsToStoppedState() {

		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				chartWindowCmdGUI.getBtnStartStop().setDisable(false);
				setStartStopToStoppedState();

				mainNavigation.setLiveSource(false);
				mainNavigation.setRunTimeControlsDisabled(true);
				mainNavigation.setPaused(true);
				mainNavigation.setPanDisabled(false);

				timelineNavigation.setLiveSource(false);
				timelineNavigation.setRunTimeControlsDisabled(true);
				timelineNavigation.setPaused(true);
				timelineNavigation.setPanDisabled(false);
				btnSaveAs.setDisable(false);

				// An externally started stream skips the end-recording action and is always kept
				// (deleteOnClose false). The flag is cleared so the next stop applies the
				// configured action again.
				if (chartWindowCmdGUI.isExternalStreamStart()) {
					getStreamSource().setDeleteOnClose(false);
					chartWindowCmdGUI.setExternalStreamStart(false);
				} else {

				if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PROMPT) {

					StreamStopDialogData streamStopDialogData = new StreamStopDialogData();

					streamStopDialogData.streamState = getStreamSource().getStreamStateStrProperty();
					streamStopDialogData.recordingLocation = getStreamSource().rwFileSource.fullArchivePath;
					// Deleting is the default if the dialog leaves this field unchanged.
					streamStopDialogData.deleteOnClose = true;


					new StreamStopDialog(Globals.primaryStage, streamStopDialogData);
					// The field is read as soon as the constructor returns, so the dialog must
					// have finished with the user before then.
					if (streamStopDialogData.deleteOnClose) {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
					}
					else {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
					}
				} else {
					if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.DELETE) {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PREVIEWSTREAM);
					}
					if (AppProperties.getInstance().getEndRecordingAction() == EndRecordingAction.PRESERVE) {
						getStreamSource().setStreamRecordMode(StreamRecordModes.PERSISTENTSTREAM);
					}
				}
				// The file is deleted on close exactly when the mode is PREVIEWSTREAM. For an
				// action other than the three handled, the existing mode decides.
				getStreamSource().setDeleteOnClose(getStreamSource().getStreamRecordMode() == StreamRecordModes.PREVIEWSTREAM);
				}
			}
		});
	}
	private void setStartStopToStoppedState() {

		this.chartWindowCmdGUI.getBtnStartStop().setState(0);
		btnStreamStartStop.getTooltip().setText("Start Streaming");
	}

	private void setStartStopToRunningState() {

		this.chartWindowCmdGUI.getBtnStartStop().setState(1);
		btnStreamStartStop.getTooltip().setText("Stop Streaming");
	}



    ////////////////////////////////////////////////////////////////////////////////


	/**
	 * Configure the chart according to the type of source: live or file.
	 *
	 * @param treeDeviceEntry
	 *            the live device entry being charted.
	 */
	private void configureUI(TreeDeviceEntry treeDeviceEntry) {

		ToggleGroup tgAveraging = new ToggleGroup();


		isStreamRunning.addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			}
		});
		setIsPaused(false);
		enableControl(hboxStreamingControls);


		enableControl(btnSaveAs);
		btnSaveAs.setDisable(true);				//  until we start streaming
		hboxAveraging.setDisable(false);
		hboxTriggering.setDisable(false);

		mainNavigation.setLiveSource(true);
		mainNavigation.setRunTimeControlsDisabled(false);
		timelineNavigation.setLiveSource(true);
		timelineNavigation.setRunTimeControlsDisabled(false);
		timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineLiveStartZoom());
		configureOutputControls(true);

		Globals.mnuStatsGridWin.disableProperty().set(false);;

	}

	/**
	 * Configure the chart according to the type of source: live or file.
	 *
	 * @param treeFileEntry
	 *            the file entry holding the data for the chart.
	 */
	private void configureUI(TreeFileEntry treeFileEntry) {


		setIsPaused(true);
		disableControl(hboxStreamingControls);
		disableControl(btnSaveAs);
		hboxAveraging.setDisable(true);
		hboxTriggering.setDisable(true);

		mainNavigation.setRunTimeControlsDisabled(true);
		// Archive data is always viewed paused with panning enabled, and runtime and streaming
		// controls are off.
		mainNavigation.setLiveSource(false);
		mainNavigation.setPanDisabled(false);
		timelineNavigation.setRunTimeControlsDisabled(true);
		timelineNavigation.setLiveSource(false);
		timelineNavigation.setPanDisabled(false);

		timelineNavigation.setZoomLevel(AppProperties.getInstance().getTimelineArchiveStartZoom());

		// Disable controls as we are viewing archive data
		configureOutputControls(false);

		Globals.mnuStatsGridWin.disableProperty().set(false);;

	}

////////////////////////////////////////////////////////////////////////////////


	private	InitialDataValues initialDataValues = new InitialDataValues();

	private	int nominal12VVoltage = 0;
	private	int nominal5VVoltage = 0;
	private IntegerProperty ip12VVoltage;
	private IntegerProperty ip5VVoltage;

	private ObjectProperty<Integer> op12VVoltage;
	private ObjectProperty<Integer> op5VVoltage;

	private void configureOutputControls(boolean liveMode) {
		if (liveMode) {

			// integerProperty returns an IntegerProperty bidirectionally bound to the object
			// property, so writes to either are seen by both. Both are recreated on every live
			// configuration.
			op12VVoltage = new SimpleObjectProperty<Integer>(0);
			ip12VVoltage = IntegerProperty.integerProperty(op12VVoltage);

			op5VVoltage = new SimpleObjectProperty<Integer>(0);
			ip5VVoltage = IntegerProperty.integerProperty(op5VVoltage);

			btnOutputOnOff.setTooltip(new Tooltip(""));

			btnOutputOnOff.setOnAction(event -> onOutputOnOffAction(event));

			// 5V control value factory: default min, max, value is 0, 6000, 3300

			int max5Volts = 6000;
			SpinnerValueFactory<Integer> value5VFactory = //
					new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max5Volts, 3300);
			spOC5VVoltage.setValueFactory(value5VFactory);
			// amount to step by (increment/decrement bounded by min and max)
			((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC5VVoltage.getValueFactory())).amountToStepByProperty().set(100);
			spOC5VVoltage.setEditable(true);
			final TextFormatter<Integer> value5VFormatter = new TextFormatter<Integer>(value5VFactory.getConverter(),	value5VFactory.getValue());
			spOC5VVoltage.getEditor().setTextFormatter(value5VFormatter);
			// The bidirectional bind makes committed editor text update the spinner value, and
			// arrow steps update the editor text.
			value5VFactory.valueProperty().bindBidirectional(value5VFormatter.valueProperty());

			value5VFactory.valueProperty().addListener((observable, oldValue, newValue) -> {
				onSpinner5VValueChanged(observable,(Integer) oldValue,(Integer) newValue);	// listener to spin button
			});

			ip5VVoltage.addListener(new ChangeListener<Object>() {
				@Override
				public void changed(ObservableValue<? extends Object> arg0,
						Object oldValue, Object newValue) {

					spOC5VVoltage.getValue();
					// Only a polled value that differs from the spinner is written into it. That
					// write fires the spinner value listener, so onSpinner5VValueChanged also runs
					// for it.
					if (((Integer)newValue).intValue() != spOC5VVoltage.getValue().intValue()) {				// listener to device poll

						((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC5VVoltage.getValueFactory())).valueProperty().set((Integer)newValue);

					}
				}
			});
			// 12V control value factory: default min, max, value is 0, 14400, 12000
			int max12Volts = 14400;
			SpinnerValueFactory<Integer> value12VFactory = //
					new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max12Volts, 12000);
			spOC12VVoltage.setValueFactory(value12VFactory);
			// amount to step by (increment/decrement bounded by min and max)
			((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC12VVoltage.getValueFactory())).amountToStepByProperty().set(100);
			spOC12VVoltage.setEditable(true);
			final TextFormatter<Integer> value12VFormatter = new TextFormatter<Integer>(value12VFactory.getConverter(),	value12VFactory.getValue());
			spOC12VVoltage.getEditor().setTextFormatter(value12VFormatter);
			value12VFactory.valueProperty().bindBidirectional(value12VFormatter.valueProperty());

			value12VFactory.valueProperty().addListener((observable, oldValue, newValue) -> {
				onSpinner12VValueChanged(observable,(Integer) oldValue,(Integer) newValue);	// listener to spin button
			});

			ip12VVoltage.addListener(new ChangeListener<Object>() {
				@Override
				public void changed(ObservableValue<? extends Object> arg0,
						Object oldValue, Object newValue) {

					spOC12VVoltage.getValue();
					// Only a polled value that differs from the spinner is written into it. That
					// write fires the spinner value listener, so onSpinner12VValueChanged also
					// runs for it.
					if (((Integer)newValue).intValue() != spOC12VVoltage.getValue().intValue()) {			// listener to device poll

						((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC12VVoltage.getValueFactory())).valueProperty().set((Integer)newValue);

					}
				}
			});

			// The device queries run on a background thread so the FX thread is not blocked while
			// waiting for replies. Results go into initialDataValues and are applied to controls
			// only after the task succeeds.
			Task<Void> getInitialValues = new Task<Void> () {
				@Override
				protected Void call() throws Exception {

					String response;

					response = getStreamSource().cmdGetConfRunTrigMode().trim();
					// Replies are stored only when isStringValid accepts them. A rejected reply
					// leaves that entry invalid, so the UI step below skips it.
					if (response != null && initialDataValues.enableTriggerMode.isStringValid(response)) {
						initialDataValues.enableTriggerMode.setValue(response);
					}

					response = getStreamSource().cmdGetConfOutMode().trim();
					if (response != null && initialDataValues.outputMode.isStringValid(response)) {
						initialDataValues.outputMode.setValue(response);
					}

					response = getStreamSource().cmdGetRunPower().trim();
					if (response != null && initialDataValues.runPowerState.isStringValid(response)) {
						initialDataValues.runPowerState.setValue(response);
					}

					// 12v result will end in 'mv'
					response =  getStreamSource().cmdGetConfOutLimit("12v").trim();
					// The suffix check ignores case, so "3300mV" and "3300mv" both match. Removing
					// the last two characters gives "3300", which parses to 3300.
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v12VoltageLimit.setValue(new Integer(mv));
						}
						catch (NumberFormatException ex) {}
					}

					// 5v result will end in 'mv'
					response =  getStreamSource().cmdGetConfOutLimit("5v").trim();
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v5VoltageLimit.setValue(new Integer(mv));
						}
						catch (NumberFormatException ex) {}
					}

					// 12v result will end in 'mv'
					response =  getStreamSource().cmdGetSignalVoltage("12v").trim();
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v12Voltage.setValue(new Integer(mv));
						}
						catch (NumberFormatException ex) {}
					}

					// 5v result will end in 'mv'
					response =  getStreamSource().cmdGetSignalVoltage("5v").trim();
					if (response != null && response.toLowerCase().endsWith("mv")) {
						String strVoltage = response.substring(0, response.length()-2);				// strip off the mv
						try {
							int mv = Integer.parseInt(strVoltage);
							initialDataValues.v5Voltage.setValue(new Integer(mv));
						}
						catch (NumberFormatException ex) {}
					}


					return null;
				}
			};

			getInitialValues.stateProperty().addListener(new ChangeListener<Worker.State>() {

				@Override
				public void changed(
						ObservableValue<? extends Worker.State> observable,
						Worker.State oldValue, Worker.State newValue) {
					if (newValue == Worker.State.SUCCEEDED) {
			
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								boolean isValid = initialDataValues.enableTriggerMode.isValid;
								// A disabled output mode takes precedence over the power state.
								// Any power reply other than "on", in any case, counts as off.
								if (initialDataValues.runPowerState.isValid) {
									// Check power state, and enable/disable/set buttons, spinners
									if (initialDataValues.outputMode.value != null && initialDataValues.outputMode.value.toLowerCase().startsWith("disabled")) {
										outputStateChanged(OutputState.outputDisabled);
									}
									else
									if (initialDataValues.runPowerState.value.toLowerCase().equals("on")) {
										outputStateChanged(OutputState.outputOn);
									}
									else {
										outputStateChanged(OutputState.outputOff);
									}
								}
								// The device-reported limit replaces the spinner's default
								// maximum.
								if (initialDataValues.v12VoltageLimit.isValid) {
									((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC12VVoltage.getValueFactory())).maxProperty().set(initialDataValues.v12VoltageLimit.value.intValue());
									nominal12VVoltage = 11998;
								}
								if (initialDataValues.v5VoltageLimit.isValid) {
									((SpinnerValueFactory.IntegerSpinnerValueFactory)(spOC5VVoltage.getValueFactory())).maxProperty().set(initialDataValues.v5VoltageLimit.value.intValue());
									// A 5 V limit above 4500 mV is treated as a 5 V rail and
									// anything lower as 3.3 V. For example, a limit of 6000 shows
									// "5V" and 3600 shows "3V3".
									if (initialDataValues.v5VoltageLimit.value.intValue() > 4500) {								//~Roughly 4.5V
										nominal5VVoltage = 5000;
										lab5V.setText("5V");
									}
									else {
										nominal5VVoltage = 3300;									//~Roughly 3.3V
										lab5V.setText("3V3");
									}
									
								}
								if (initialDataValues.v12Voltage.isValid) {
									// Setting the property goes through its listener, which moves
									// the spinner only when the value differs.
									ip12VVoltage.set(initialDataValues.v12Voltage.value.intValue());								// set the current voltage
								}
								if (initialDataValues.v5Voltage.isValid) {
									ip5VVoltage.set(initialDataValues.v5Voltage.value.intValue());
								}
							}
						});
					}
				}
			});
			// Run in another thread
			(new Thread(getInitialValues)).start();
		}
		else {
			// Archive sources have no device to drive, so the output controls stay disabled.
			disableControl(hboxOutputControls);
			disableControl(hboxOutputVoltage);
		}
	}


}
