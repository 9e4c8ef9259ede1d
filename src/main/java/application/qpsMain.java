/*
 * Starts the JavaFX desktop application. main loads the properties and colour themes and mirrors
 * the debug-mode property into DebugUtil. It then repairs missing archive and file directories,
 * initialises the shared data, forces headless AWT and runs the telnet control server on its own
 * thread before calling launch. init chooses the stylesheets and start loads the main FXML into
 * the primary stage. The window's close request and stop hand off to the controller's shutdown and
 * shutdownQIS.
 */
package application;

import appBase.IconsFX;

import appColorThemes.ColorThemes;

import externalInterface.TelnetServer;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.AppProperties;

import src.com.quarch.utils.DebugUtil;

public class qpsMain extends Application {

	private FXMLLoader fxmlLoader;
	
	@Override
    public void init() throws Exception {
    	// OpenJFX on the module path cannot import Modena into another user-agent stylesheet, so
    	// Modena stays the user agent default and the application sheet goes on the main scene.
    	Globals.applicationStyleSheet = getClass().getResource("/appBase/AppStyleSheet.css");
    	this.setUserAgentStylesheet(STYLESHEET_MODENA);
    }

	@Override
	public void start(Stage primaryStage) {
		try{
		    Globals.applicationIcons = IconsFX.getAppIcons();
		    // The stage and icons go into Globals before the FXML load, because the controller's
		    // initialize builds its preferences stage from both.
		    Globals.primaryStage = primaryStage;
		    primaryStage.getIcons().addAll(Globals.applicationIcons );
	
			URL url = getClass().getResource( "qpsMain.fxml" ) ;
			fxmlLoader = new FXMLLoader() ;
			fxmlLoader.setLocation( url );
		    fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());            
		    // Loading runs the controller's initialize, so everything it reads from Globals must
		    // already be set at this point.
		    AnchorPane root = (AnchorPane) fxmlLoader.load(url.openStream());
		    Globals.root = root;
		    // The controller's right-click handler reads this menu only when a click happens, so
		    // creating it after the load is enough.
		    Globals.jFXRadialMenu = new JFXRadialMenu();
		    
		    // A user close request saves properties and shuts chart windows here; stop then runs
		    // once JavaFX exits.
		    primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
	              @Override
	              public void handle(WindowEvent we) {
	                 DebugUtil.debugMsgln("Stage is closing");
	                 ((qpsMainController) fxmlLoader.getController()).shutdown();
	              }
			});
	            
			Scene scene = new Scene(root);
			
			// The application sheet is added before application.css, so for equally specific rules
			// the later sheet wins.
			scene.getStylesheets().add(Globals.applicationStyleSheet.toExternalForm());
			url = getClass().getResource( "application.css" ) ;
			scene.getStylesheets().add(url.toExternalForm());
			primaryStage.setScene(scene);
			
			
			primaryStage.setMaximized(true);
			if( !Globals.exitRequested ){
				primaryStage.getIcons();
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stop() {
        DebugUtil.debugMsgln("Stage is closing");
        ((qpsMainController) fxmlLoader.getController()).shutdownQIS();
        // Ends the JVM outright, which also stops the telnet server thread started from main.
        System.exit(0);
	}	
	
	public static void main(String[] args) {
        AppProperties.getInstance();
        ColorThemes.getInstance();
        AppProperties.getInstance().getDebugModeProperty()
        .addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue
            		, Boolean newValue) {
           		DebugUtil.setEnableDebug(newValue);
            }});

        // Runs before qpsMainData.initialise so the repaired directories are in place first.
        verifyArchiveRoot();
        
        qpsMainData.initialise();
        dealWithHeadless();
        // Must follow initialise, because the server is handed qpsMainData.qisIO.
        startControlServer();
        
        DebugUtil.debugMsgln("Calling Launch()");
        // launch does not return until the JavaFX application has exited.
        launch(args);
	}

	private static TelnetServer telnetServer = null;
	
	/**
	 * @brief		Get properties and manage the case that the archive root or file directory is not accessible.
	 */
	private static void verifyArchiveRoot()	{ 
		// Example: if the archive root is missing it becomes the user home directory, and a
		// missing file directory then falls back to that repaired root.
		File f = new File(AppProperties.getArchiveRoot());
		if (!f.exists()) {
			AppProperties.setArchiveRoot(System.getProperty("user.home"));		
		}
		f = new File(AppProperties.getFileDirectory());
		if (!f.exists()) {
			AppProperties.setFileDirectory(AppProperties.getArchiveRoot());		
		}
	}
	
	private static void dealWithHeadless(){
		//Start AWT in headless mode.
	    System.setProperty("java.awt.headless", "true");
	    Toolkit.getDefaultToolkit();
	    GraphicsEnvironment.getLocalGraphicsEnvironment();
	    DebugUtil.debugMsgln("Headless mode: " + GraphicsEnvironment.isHeadless() );
	    Globals.allowGUI.set( true );
	}

	private static void startControlServer() {
		//Turn off the annoying log messages from the Netty API
		Logger.getLogger("io.netty").setLevel(Level.OFF);	
		telnetServer = new TelnetServer( qpsMainData.qisIO );
		Thread errorCatch = new Thread(telnetServer);
		errorCatch.start();
	}
	
}
