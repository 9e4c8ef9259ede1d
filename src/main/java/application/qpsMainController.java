/*
 * Drives the main window. On FXML load it wires recentring of the loading panel, the debug
 * binding, the preferences stage, the QIS failure alert, the right-click radial menu, the menu
 * actions and archive selection, then shows the connection screen. When that screen closes, its
 * data becomes a SourceInfoBlock. Choosing a recording or device shuts every open chart window,
 * records the new tree entry and puts a new ChartWindow in the border pane's centre. newDeviceList
 * and newArchiveList hold the entries that closeWindows shuts down.
 */
package application;

import TelroLor.CommonConnectionScreen;

import appBase.AppAbout;
import appBase.AppVersion;

import appColorThemes.ColorThemes;

import appPreferences.ChartPrefs;
import appPreferences.DevicePrefs;
import appPreferences.GeneralPrefs;
import appPreferences.RecordingPrefs;

import valdeTor.RecordingChooser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import properties.AppProperties;
import properties.PreferencesWindow;
import properties.PreferencesWindowController;

import src.com.quarch.utils.DebugUtil;
import src.com.quarch.utils.FrameRateMeter;

public class qpsMainController{
	List<TreeBaseEntry> openEntries = new LinkedList<TreeBaseEntry>();

	@FXML private AnchorPane mainAnchorPane;
	@FXML private Pane splitRightPane;
	@FXML private VBox vbLoadingDisplay;
	@FXML private BorderPane mainBorderPane;
	
	@FXML private MenuBar tbMenuBar;
	@FXML private MenuItem mnuNew;
	@FXML private MenuItem mnuSave;
	@FXML private MenuItem mnuOpen;
	@FXML private MenuItem mnuPreferences;
	@FXML private MenuItem mnuClose;
	@FXML private Menu mnuWindows;
	@FXML private MenuItem mnuStatsWin;
	@FXML private MenuItem mnuStatsGridWin;
	@FXML private CheckMenuItem cmiDebug;
	@FXML private ImageView ivLoadingImage;
	@FXML private Label ivLoadingLabel;
	@FXML private MenuItem menuHelpAbout;
    private ColorThemes colorThemes;
    private AppProperties appProperties;
    /**
     * Created in initialize with no owner, so the first showCCS reuses it. After each screen
     * closes the callback sets it to null, and the next showCCS builds one owned by the primary
     * stage and restarts the device monitor.
     */
    CommonConnectionScreen ccs = null;
    /**
     * Entries whose chart windows closeWindows shuts down; each list is emptied after that.
     */
    private List<TreeDeviceEntry> newDeviceList = new LinkedList<TreeDeviceEntry>();
    private List< TreeFileEntry > newArchiveList = new LinkedList< TreeFileEntry >();
	Stage preferencesWindow = null;
	PreferencesWindowController preferencesWindowController = null;

	private GeneralPrefs generalPrefs =  new GeneralPrefs();
	private ChartPrefs chartPrefs =  new ChartPrefs();
	private RecordingPrefs recordingPrefs = new RecordingPrefs();
	private DevicePrefs devicePrefs = new DevicePrefs();
	private TreeFileEntry tfe = null;
	private TreeDeviceEntry tde = null;
	
	@FXML
	protected void initialize() {
		//initialise persistent items
        mnuWindows.getItems().remove(cmiDebug);

        // One listener serves both width and height, so any resize recentres the loading panel.
        ChangeListener<Number> resizeListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                    Number oldValue, Number newValue) {
                window_SizeChanged();
            }
        };
        
        mainAnchorPane.widthProperty().addListener(resizeListener);
        mainAnchorPane.heightProperty().addListener(resizeListener);
        vbLoadingDisplay.setBackground(new Background(new BackgroundFill( Color.WHITE, CornerRadii.EMPTY,Insets.EMPTY)));

        appProperties = AppProperties.getInstance();
        colorThemes  = ColorThemes.getInstance();
        cmiDebug.setSelected(AppProperties.getInstance().getDebugMode());
        // The two-way binding keeps the menu item and the debug property in step; qpsMain's
        // listener on that property switches DebugUtil.
        cmiDebug.selectedProperty().bindBidirectional(AppProperties.getInstance().getDebugModeProperty());
		buildFPSTimer();
        initAbout();
        initPreferencesWindow();

		initWindowFrame();
		
		//TODO: Move to CCS or QPSMainData
		qpsMainData.ccsData.failedToStartQIS.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				// Only a change to true raises the alert; a change back to false does nothing.
				if (newValue == true){
					showFailToStartQIS();
				}
			} 
		});
		
		
		splitRightPane.setOnMousePressed(e -> {
			// A secondary press moves the radial menu to the click's scene coordinates and toggles
			// it, so a second right click hides it.
			if (e.isSecondaryButtonDown()) {
				DebugUtil.debugMsgln("Squeek");
				Globals.jFXRadialMenu.setLocation(e.getSceneX(),e.getSceneY());
				Globals.jFXRadialMenu.setVisible(!Globals.jFXRadialMenu.isVisible());
			}
		}
		);
		initMenus();		
		//Open any archive selected through the shared property, then reset it
		Globals.selectedArchive.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue,	String newValue) {
				   String archive = newValue;
				   if (archive != null && !archive.isEmpty()){
					   newArchiveSelected(archive);
					   // Resetting to null lets the same archive fire a change if chosen again;
					   // the null change this causes is ignored by the check above.
					   Globals.selectedArchive.set(null);
				   }

			}
		});
		
		
		ccs = new CommonConnectionScreen(null, qpsMainData.qisIO, qpsMainData.ccsData); 
		showCCS();
	
	}

	/**
	 * Show the preferences window with all preference pages.
	 */
	private void showPreferences(){
		// All four pages are added on every call, just before the window is shown.
		preferencesWindowController.addPreferenceItem(generalPrefs);
		preferencesWindowController.addPreferenceItem(chartPrefs);
		preferencesWindowController.addPreferenceItem(recordingPrefs);
		preferencesWindowController.addPreferenceItem(devicePrefs);
		preferencesWindowController.show();
	}

	private void initPreferencesWindow() {
		FXMLLoader fxmlLoader = new FXMLLoader();
		AnchorPane preferencesContent;
		// The FXML is resolved relative to the PreferencesWindow class, so it must sit in that
		// class's package.
		URL url = new PreferencesWindow().getClass().getResource( "PreferencesWindow.fxml" );
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try {
			preferencesContent = (AnchorPane) fxmlLoader.load(url.openStream());
		} catch (IOException e) {
			e.printStackTrace();
			// On a load failure this returns with preferencesWindow and its controller still null.
			return;
		}

		preferencesWindow = new Stage();
		preferencesWindow.setTitle("Preferences");
		preferencesWindow.getIcons().addAll(Globals.applicationIcons );
		preferencesWindow.setScene(new Scene(preferencesContent));
		// The preferences stage is owned by the primary stage.
		preferencesWindow.initOwner(Globals.primaryStage);
		preferencesWindowController = fxmlLoader.<PreferencesWindowController>getController();
		preferencesWindowController.initialise(preferencesWindow);
	}

	/**
	 * Close the open views and show the selected archive.
	 * @param newArchive
	 */
	private void newArchiveSelected( String newArchive ){
		// Shuts every open chart window, then pauses 100 ms on the calling thread before building
		// the archive's view.
		closeWindows();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		TreeFileEntry tfe = new TreeFileEntry( newArchive );
		newArchiveList.add( tfe );
		Globals.primaryStage.setTitle("Quarch Power Studio " +  AppVersion.getQualifiedAppVersion() + " : " + newArchive );
		openRecordingView(tfe);
	}
	
	
	private void showCCS(){
		// Cleared first so a selection left from an earlier session is not read again.
		qpsMainData.ccsData.clear();
		if (ccs == null){
			ccs = new CommonConnectionScreen(Globals.primaryStage, qpsMainData.qisIO, qpsMainData.ccsData);
			qpsMainData.qisIO.restartDeviceMonitor();
		}
		ccs.showModal();
		
		// Queued on the FX thread. It polls isShowing every 100 ms until the connection screen is
		// gone, then acts on its data and drops the instance.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				boolean quit = false;
				while (!quit){
					if (ccs != null) quit = !ccs.isShowing();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				checkCCSData();
				ccs = null;
			}
		}
		);
	}

	private void showFailToStartQIS(){
		// Only shown once allowGUI is true, which qpsMain sets at startup; runLater puts the Alert
		// on the FX thread, where showAndWait must run.
		if (Globals.allowGUI.get()){
			Platform.runLater(new Runnable() {
			@Override
			public void run() {
				 Alert alert = new Alert(Alert.AlertType.WARNING);
			  	 alert.setTitle("Unable to Start QIS");
				 alert.setHeaderText("");
				 alert.setContentText( qpsMainData.ccsData.qisStartupCommandString  + "\r\r" + "QIS.jar Could Not be Found");

				 alert.showAndWait();
			}
			});
		}
	}

	
	public void checkCCSData(){
		// When neither exit flag is set, the chosen recording and device strings become a source
		// selection. Otherwise, if the main stage is not yet showing, the exit flag is set and the
		// stage closed.
		if (!qpsMainData.ccsData.exitRequested && !Globals.exitRequested){
			sourceSelected(new SourceInfoBlock(qpsMainData.qisIO,
					qpsMainData.ccsData.recording, Globals.chartWindowCmdGUI.getUserDeviceString(), Globals.chartWindowCmdGUI.getRawDeviceString()));
		}
		else{
			if (!Globals.primaryStage.isShowing()){  	
				Globals.exitRequested = true;
				Globals.primaryStage.close();
			}
		}
	}
	
	
	/**
	 * Respond to source selection.
	 * @param 	sib		the selected recording or device
	 */
	public void sourceSelected( SourceInfoBlock sib ){
		// The main stage is shown before any view is built in it.
		Globals.primaryStage.show();
		// The recording and device branches are tested separately. If both are set, the device
		// branch's closeWindows shuts the recording view just opened, leaving only the device
		// view.
		if( sib.recording != null )
		{
			closeWindows();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			TreeFileEntry tfe = new TreeFileEntry( sib.recording );
			newArchiveList.add( tfe );
			Globals.primaryStage.setTitle("Quarch Power Studio " +  AppVersion.getQualifiedAppVersion() + " : " + sib.recording );
			openRecordingView(tfe);
		}
		if( sib.deviceRaw != null )
		{
			closeWindows();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			TreeDeviceEntry tde = new TreeDeviceEntry( sib.deviceRaw, sib.deviceUser, true );
			// The device entry carries the block's QIS connection into the new ChartWindow.
			tde.qisIO = sib.qisIO;
		
			newDeviceList.add( tde );
			Globals.primaryStage.setTitle("Quarch Power Studio " + AppVersion.getQualifiedAppVersion() + " : " + sib.deviceUser );
			openDeviceView(tde);
		}
	}

	
	private void window_SizeChanged(){
    	// Centres the loading box in the pane. Example: a 1200 x 800 pane with a 300 x 200 box
    	// gives a layout of (450, 300).
    	double centreX = mainAnchorPane.getWidth() / 2;
    	double centreY = mainAnchorPane.getHeight() / 2;

    	double halfTotalWidth = vbLoadingDisplay.getBoundsInParent().getWidth() / 2;
    	double halfTotalHeight = vbLoadingDisplay.getBoundsInParent().getHeight() / 2;
    	
    	vbLoadingDisplay.setLayoutX(centreX - halfTotalWidth);
    	vbLoadingDisplay.setLayoutY(centreY - halfTotalHeight);
    }

    private void initAbout(){
        // The application directory is the code source location of this class.
        AppAbout.addStatusMessage("App Dir: " + getClass().getProtectionDomain().getCodeSource().getLocation() );
        AppAbout.addStatusMessage("User Dir: " + System.getProperty("user.dir"));
        AppAbout.addStatusMessage("User Home: " + System.getProperty("user.home"));
        AppAbout.addStatusMessage("Java Home: " + System.getProperty("java.home"));
        String fs = System.getProperty("file.separator");
        AppAbout.addStatusMessage("File Separator: " + fs );
    }

	private void buildFPSTimer()
	{
		FrameRateMeter.startFrameRateMeter();
	}
		
	public void shutdown (){
		closeWindows();
		appProperties.saveAppProperties();
	}
	
	public void shutdownQIS (){
		// QIS is stopped only if this application started it, auto-run is on and qisIO exists. The
		// connection is then closed and qisIO set to null in every case.
		if (qpsMainData.weStartedQis){
        	if (AppProperties.getInstance().isAutoRunQis() && qpsMainData.qisIO != null){
        		qpsMainData.qisIO.shutdownQIS();
        	}
		}
		qpsMainData.qisIO.close();
		qpsMainData.qisIO = null;
	}
	
	private void closeWindows(){
		int i;      
		// Each entry with a window has it shut down, and the lists are then cleared so no entry is
		// shut twice.
		for (i=0; i<newDeviceList.size(); i++){
		  TreeDeviceEntry te = newDeviceList.get(i);           // Get a TreeDeviceEntry
          if(te.win != null){                /// If we have a window
             te.win.shutdown();             //  Close it
          }
		}
		newDeviceList.clear();
		
		for (i=0; i<newArchiveList.size(); i++){        
		  TreeFileEntry te = newArchiveList.get(i);
		  if(te.win != null){               // If we have a window
		      te.win.shutdown();             //  Close it
		  }
		}
		newArchiveList.clear();
	}
    
    private void initWindowFrame() {		//TODO: Remove
	}

	/**
	 *	Initialise the menus.  
	 */
	private void initMenus() {  
		//Menu About dialog handlers.
		menuHelpAbout.setOnAction(new EventHandler< ActionEvent >(){
			@Override public void handle(ActionEvent t){
				AppAbout.displayAbout(Globals.primaryStage);
			}
		});

		mnuNew.setOnAction(new EventHandler<ActionEvent> (){
			@Override	public void handle(ActionEvent event) {
				showCCS();
			}
		});
		
		mnuSave.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent e) {
				// Save does nothing until a chart window has set Globals.saveClass.
				if (Globals.saveClass != null){
				    Globals.saveClass.saveAllData();
				}
			}});
	
		mnuOpen.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent e) {
				RecordingChooser.selectRecording();
			}});

		mnuPreferences.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent e) {
				showPreferences();
			}});

		mnuClose.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent t){
				// Stage.close does not fire the close-request handler, so shutdown is called
				// explicitly before closing.
				Stage ourStage = Globals.primaryStage;
				shutdown();
				ourStage.close();
			}});

		// Other code reaches the statistics menu items through Globals.
		Globals.mnuStatsWin = mnuStatsWin;
		Globals.mnuStatsGridWin = mnuStatsGridWin;
	}
	/**
	 * Bound disable properties must be unbound before setDisable or a new bind, since setting a
	 * bound property throws.
	 */
	private void removeMenuItemBinds()
	{
		mnuSave.disableProperty().unbind();
		mnuNew.disableProperty().unbind();
		mnuOpen.disableProperty().unbind();
	}
	private void openDeviceView(TreeDeviceEntry tde)	{
		// An entry that already has a window is brought to the front rather than rebuilt.
		if( tde.win == null ){
			tde.win = new ChartWindow( tde );
			mainBorderPane.setCenter(tde.win.pane);
			mainBorderPane.layout();
			removeMenuItemBinds();
			if (Globals.saveClass != null){
			    // Save follows canSave, while New and Open are disabled for as long as a stream is
			    // running.
			    mnuSave.disableProperty().bind(Globals.saveClass.canSave());
			}
			if (Globals.streamingInterfaceClass != null){
			    mnuNew.disableProperty().bind(Globals.streamingInterfaceClass.isStreamRunning());
			    mnuOpen.disableProperty().bind(Globals.streamingInterfaceClass.isStreamRunning());
			}
		} else {
			tde.win.toFront();
		}
	}
	
	/** Open the chart view for a recording file entry */
	private void openRecordingView(TreeFileEntry tfe){
		if( tfe.win == null ){
			tfe.win = new ChartWindow( tfe );
			mainBorderPane.setCenter(tfe.win.pane);
			mainBorderPane.layout();
			removeMenuItemBinds();
			// A recording view disables Save and always enables New and Open.
			mnuSave.setDisable( true );
			mnuNew.setDisable( false );
			mnuOpen.setDisable( false );
		} else {
			tfe.win.toFront();
		}
	}

	/**
	 * @brief		Parse the incoming directory
	 * @param 		selectedDirectory
	 */
	private void parseDirectoryPath( File selectedDirectory){
		// If the directory contains the magic file, its path is split at the last separator. For
		// example, "/data/arch1" with "/" gives the archive directory "arch1" and the root
		// "/data". If the magic file is absent, or the directory does not exist, the whole path
		// becomes the archive root.
		AppProperties ap = AppProperties.getInstance();
		//If the directory exists
		if( selectedDirectory.exists() ){
		   //If it has the magic file in it.
		   if( ( new File( selectedDirectory.getPath() + AppProperties.fileSeparator + 
				   AppProperties.magicFileName) ).exists() ){
			   //parse the directory tree to get our root and current directory.
			   int pos = selectedDirectory.getPath().lastIndexOf( AppProperties.fileSeparator );
			   // With no separator in the path, nothing is changed.
			   if( pos >= 0 ){
				   String archDirName = selectedDirectory.getPath().substring( pos + AppProperties.fileSeparator.length() );
				   String archPathName = selectedDirectory.getPath().substring( 0, pos );
				   ap.setArchiveDirecory( archDirName );
				   AppProperties.setArchiveRoot(archPathName);
			   }
		   }
		   else
		   {
			   AppProperties.setArchiveRoot(selectedDirectory.getPath());
		   }
		}
		else
		{
			AppProperties.setArchiveRoot(selectedDirectory.getPath());
		}
	}
}
