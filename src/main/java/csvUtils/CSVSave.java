/*
 * Shows the CSV export dialog as an application-modal window and blocks until it closes. The
 * constructor loads the layout, builds the stage, hands itself and the options to the controller,
 * then calls showAndWait, so when it returns the controller has written the user's choices and the
 * canceled flag into the options.
 */
package csvUtils;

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

public class CSVSave {

    FXMLLoader fxmlLoader;
    Stage stage = new Stage();

    private CSVSaveController controller = null;

    public CSVSave(Window owner, CSVOptions csvOptions) {

        Parent root = null;

        URL url = getClass().getResource("csvSave.fxml");
        try {
            this.fxmlLoader = new FXMLLoader();
            this.fxmlLoader.setLocation(url);
            this.fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            // Loading through this loader instance lets getController return the controller it
            // created.
            root = (Parent) this.fxmlLoader.load(url.openStream());
            this.stage = new Stage();

            this.stage.getIcons().addAll(Globals.applicationIcons);
            this.stage.setTitle("Export to CSV");

            Scene scene = new Scene(root);
            this.stage.setScene(scene);
            this.stage.setMinHeight(400);
            this.stage.setMinWidth(300);
            this.stage.initOwner(owner);

            this.stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                }
            });
            // Owner and modality must be set before the stage is first shown.
            this.stage.initModality(Modality.APPLICATION_MODAL);

            this.controller = (CSVSaveController) this.fxmlLoader.getController();
            this.controller.mainInit(this, csvOptions);

            this.stage.showAndWait();

        } catch (IOException e) {
            // On a load failure the trace is printed and the constructor returns without opening
            // the dialog.
            e.printStackTrace();
        }
    }

    public void show() {
    }

}
