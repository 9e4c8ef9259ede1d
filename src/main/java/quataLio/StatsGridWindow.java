/*
 * Builds a non-modal statistics Stage from StatsGrid.fxml and the table-text-field.css stylesheet,
 * owned by the given window, and passes shutDown, clear and initialisation queries on to the FXML
 * controller; visibility comes from the Stage rather than from this Window subclass.
 */
package quataLio;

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

public class StatsGridWindow extends Window  {

	FXMLLoader fxmlLoader;
	Stage stage = new Stage();

	private StatsGridController controller = null;

	public StatsGridWindow(Window owner) {

		Parent root = null;

		URL url = this.getClass().getResource("StatsGrid.fxml");

		// load up fxml file into fxmlLoader, which lets us get the controller later
		try {

			fxmlLoader = new FXMLLoader();
			fxmlLoader.setLocation(url);
			fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			// Loads the FXML from the location set above, which also lets relative references
			// inside the file resolve.
			root = fxmlLoader.load();

			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Statistics");
			Scene scene =   new  Scene(root);
			url = this.getClass().getResource("table-text-field.css");      
			scene.getStylesheets().add(url.toExternalForm());
			stage.setScene(scene);

			// Keeps the window from being resized below 658 by 440.
			stage.setMinHeight(440);
			stage.setMinWidth(658);

			stage.initOwner(owner);
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

				@Override
				public void handle(WindowEvent event) {
				}
			});

			stage.initModality(Modality.NONE);

			// The loader only holds a controller after load has run, so this has to follow it; if
			// load throws IOException the trace is printed and controller stays null, leaving the
			// delegating methods below without a target.
			controller = fxmlLoader.getController();
			controller.mainInit();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public StatsGridController getController() {
		return fxmlLoader.getController();
	}

	public void shutDown() {
		controller.shutDown();
	}

	public void clear() {
		controller.clear();
	}

	public boolean getNeedInitialise() {
		return controller.getNeedInitialise();
	}

	public boolean isVisible() {
		return stage.isShowing();		
	}
}
