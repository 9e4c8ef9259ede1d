/*
 * Wraps the chart UI loaded from ChartWindow.fxml and ChartWindow.css in a Pane and connects the
 * FXML controller to one data source. The file constructor marks the window as archived data and
 * calls linkSource with the file entry and a null device. The device constructor marks it live and
 * passes a null file entry instead. shutdown forwards to the same controller, so it relies on the
 * FXML having loaded.
 */
package application;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public class ChartWindow extends Pane
{
  private FXMLLoader fxmlLoader;
  private boolean liveData = false;
  public AnchorPane pane;
  
  TreeFileEntry treeFileEntry = null;
  public ChartWindow(TreeFileEntry tfe)
  {
    treeFileEntry = tfe;
    // Min, max and preferred sizes all follow the loaded content rather than fixed values.
    setMinSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
    setMaxSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
    setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
    setScaleX(1);
    setScaleY(1);
    
    pane = null;
    liveData = false;

    
    URL url = getClass().getResource("ChartWindow.fxml");
    
    
    try 
    {
      fxmlLoader = new FXMLLoader();
      // The location is set as well as the stream being passed, so relative references inside the
      // FXML resolve against the resource's folder.
      fxmlLoader.setLocation(url);
      fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
      pane =  (AnchorPane) fxmlLoader.load(url.openStream()); 
      URL urlCSS = getClass().getResource("ChartWindow.css");
      this.getStylesheets().add(urlCSS.toExternalForm());
      this.getChildren().add(pane);
      
    } catch (IOException e1) {
      e1.printStackTrace();
    } 
    
    ((ChartWindowController) fxmlLoader.getController()).linkSource(treeFileEntry, null);
  }

  
  private TreeDeviceEntry treeDeviceEntry = null;
  public ChartWindow(TreeDeviceEntry tde)
  {
    treeDeviceEntry = tde;
    setMinSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
    setMaxSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
    setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
    setScaleX(1);
    setScaleY(1);
    
    pane = null;
    liveData = true;
    
    URL url = getClass().getResource("ChartWindow.fxml");
    try 
    {
      fxmlLoader = new FXMLLoader();
      fxmlLoader.setLocation(url);
      fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
      pane =  (AnchorPane) fxmlLoader.load(url.openStream());
      URL urlCSS = getClass().getResource("ChartWindow.css");
      this.getStylesheets().add(urlCSS.toExternalForm());
      setMinHeight(getMinHeight());
      setMinWidth(getMinWidth());
      setPrefHeight(getPrefHeight());
      setPrefWidth(getPrefWidth());
      this.getChildren().add(pane);
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    
    ((ChartWindowController) fxmlLoader.getController()).linkSource(null, treeDeviceEntry);
  }
  
  /**
   * Returning null keeps the platform's default user-agent stylesheet; this window's own look
   * comes from ChartWindow.css added per instance.
   */
  @Override
  public String getUserAgentStylesheet()
  {
    String stylesheet = null;
    
    return stylesheet;
  }

  public void shutdown()
  {
    ((ChartWindowController) fxmlLoader.getController()).shutdown();
  }
}
