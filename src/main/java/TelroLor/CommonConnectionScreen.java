package TelroLor;

import IO.QISIOServer;

import appBase.AppVersion;

import application.Globals;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Builds the connection screen as a stage that is window-modal to the given owner.
 */
public class CommonConnectionScreen extends Window {

  // Loader used to get hold of the controller for the screen
  FXMLLoader fxmlLoader;

  Stage stage = new Stage();
  
  public CommonConnectionScreen( Window owner, QISIOServer qisIO, CommonConnectionScreenData ccsData  ) {

    // Load the FXML for the connection screen
    Parent root = null;
    URL url = this.getClass().getResource("CommonConnectionScreen.fxml");

    try {
      fxmlLoader = new FXMLLoader();
      fxmlLoader.setLocation(url);
      fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());      
      // On IOException nothing below runs, and the stage stays the one created at the field
      // declaration, with no scene.
      root = fxmlLoader.load();

      // Create the stage that is newly opened here
      stage = new Stage();
      
      // Store the stage of this window in the global
      Globals.ccsStage = stage;

      stage.getIcons().addAll(Globals.applicationIcons);
      stage.setTitle("Quarch Power Studio " + AppVersion.getQualifiedAppVersion() );
      
      Scene scene = new Scene(root);
      stage.setScene(scene);
      
      stage.setMinHeight(440);
      stage.setMinWidth(658);

      // Set the owner - this is needed for the initModality to work
      stage.initOwner( owner );
   
      stage.setOnCloseRequest( new EventHandler<WindowEvent>() {
        @Override
        public void handle(WindowEvent event) {
          // Closing with the window button counts as an exit request, the same as the Exit menu.
          ccsData.exitRequested = true;
        }
      });

      // Put the QIS IO object into our controller
      CommonConnectionScreenController ccsController = fxmlLoader.getController();      
      // The controller only exists after load, so this must follow it.
      ccsController.initialise( stage, qisIO, ccsData );
      
      // Ensure the user is correctly forced to take an action
      stage.initModality(Modality.WINDOW_MODAL);

    }
    catch (IOException e1) {
      e1.printStackTrace();
    }
    
  }

  public void showModal() {
    // Blocks until the screen closes; the caller then reads ccsData.
    stage.showAndWait();
  }
  
  public void closeModal() {
    stage.close();
  }

}
