/*
 * Application-wide static state shared between windows and threads, read and written directly with
 * no accessors or locking.
 */
package application;

import annotations.Annotations;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Globals
{
  public static Stage primaryStage;
  public static List<Image> applicationIcons = new ArrayList<Image>();
  public static AnchorPane root;
  public static JFXRadialMenu jFXRadialMenu;
  public static boolean exitRequested = false;
  public static URL applicationStyleSheet;
  public static MenuItem mnuStatsWin;
  /**
   * Holds null until something sets it; listeners can observe the change.
   */
  public static StringProperty selectedArchive = new SimpleStringProperty(null);
  public static SaveAsInterface saveClass = null;
  public static StreamingInterface streamingInterfaceClass = null;
  public static StreamingPreferences streamingPreferences = null;
  /**
   * Atomic, unlike the other fields, so reads and writes from different threads need no extra
   * synchronisation.
   */
  public static AtomicBoolean allowGUI = new AtomicBoolean(true);
  /**
   * Created eagerly when Globals is first used, with no GUI update queue yet; setGuiUpdateQueue
   * attaches one later.
   */
  public static ChartWindowCmdGUI chartWindowCmdGUI = new ChartWindowCmdGUI();
  public static Annotations annotations = null;
  public static Stage ccsStage;
  public static boolean systemExitRequested = false;
  public static MenuItem mnuStatsGridWin;
  
  
}
