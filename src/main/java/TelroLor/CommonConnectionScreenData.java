package TelroLor;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * This will store internal state for the Connect to Device dialog,
 * it is intended that this will allow us to retreive information
 * about what was selected on the screen
 */
public class CommonConnectionScreenData {

  // If ccsData.recording has anything in it then we should open that recording
  public String recording = null;
  
  // The following values will be set for us to use later 
  // to open a connection to the device selected by the user
  public String   deviceUser = null; // String for the user (as determined by the device connection screen)
  public String   deviceRaw  = null; // String used to create the connection for the streaming 
  
  // Set to true when QIS failed to start so that we can give some feedback to the user
  public BooleanProperty failedToStartQIS = new SimpleBooleanProperty(false);

  /**
   * Set by the Exit menu and by closing the window.
   */
  public boolean  exitRequested = false;
  
  // Startup commands for QIS
  public String qisStartupCommandString = null;
  
  /**
   * Resets the results between uses of the screen. failedToStartQIS and qisStartupCommandString
   * are kept.
   */
  public void clear() {
    recording  = null;
    deviceUser = null;
    deviceRaw  = null;
    exitRequested = false;
  }
  
  
}
