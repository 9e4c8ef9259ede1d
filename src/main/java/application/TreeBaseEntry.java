/*
 * Base for tree entries: holds an optional chart window and pane plus an observable preferred
 * icon, and leaves shutdown empty for subclasses to fill.
 */
package application;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

public class TreeBaseEntry 
{
  public void shutdown()
  {
  }
  
  public ChartWindow win = null;
  public Pane pane = null;
  
  public final ObjectProperty<Node> preferedIcon = new SimpleObjectProperty<>(null);
  
  private Node peviousIcon = null;
  /**
   * Keeps one step of undo: setting A, then B, then passing null restores A, and a second null
   * gives null.
   */
  public void setIcon(Node icon)
  {
    if( icon != null )
    {
      peviousIcon = preferedIcon.get();
      preferedIcon.set(icon);
    }
    else
    {
      preferedIcon.set(peviousIcon);
      peviousIcon = null;
    }
    
    
    
  }

  
  
  public Node getPreferedIcon()
  {
    return preferedIcon.get();
  }
}
