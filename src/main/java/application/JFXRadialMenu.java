/*
 * A Swing JFXPanel that builds a jfxtras radial menu on the JavaFX thread and places it on
 * Globals.root, so the menu lives in the JavaFX scene graph rather than in the panel. The
 * constructor only schedules createScene with Platform.runLater; createScene builds the menu
 * through createRadialMenu, fills it with a nested test hierarchy and hides it. setLocation,
 * setVisible and isVisible act on the radial menu, so they need createScene to have run, and
 * Globals.root must be set before it does.
 */
package application;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.util.Duration;

import jfxtras.labs.scene.control.radialmenu.RadialContainerMenuItem;
import jfxtras.labs.scene.control.radialmenu.RadialMenu;
import jfxtras.labs.scene.control.radialmenu.RadialMenuItem;

public class JFXRadialMenu extends JFXPanel
{
  protected RadialMenu radialMenu;

  protected boolean show;
  /**
   * Target values for the show animation; both stay 0.0 until showRadialMenu finds the menu
   * already visible and captures its current offset and angle.
   */
  protected double lastOffsetValue,lastInitialAngleValue;
  private double gestureAngle = 0.0;

  /**
   * Read only when createRadialMenu and testItems run; later changes do not reach an existing
   * menu.
   */
  public Double menuSize = 15.0;
  public Double containerSize = 30.0;
  public Double initialAngle = -90.0;
  public Double innerRadius = 10.0;
  public Double radius = 30.0;
  public Double offset = 5.0;
  
  
  public JFXRadialMenu()
  {
    // With implicit exit on, the JavaFX runtime shuts down once its last window closes.
    Platform.setImplicitExit(true);

    Platform.runLater(new Runnable()
    {
      @Override
      public void run()
      {
            createScene();
      }
    });
  }

  private void createScene()
  {
    // This method is invoked on JavaFX thread
    Group root =  new Group();
    new Scene(root, 120, 100, new javafx.scene.paint.Color(0.0, 0.0, 0.0, 0.0));

    createRadialMenu();

    testItems();
    
    Globals.root.getChildren().add(radialMenu);
    this.validate();
    this.setOpaque(true);
    // This calls the overridden setVisible, so it hides the radial menu, not the Swing panel.
    this.setVisible(false);
    this.setBackground(new java.awt.Color(0.0f, 0.0f, 0.0f, 0.0f));

    
  }
  /**
   * Subtracted from requested coordinates; at 0 the menu's origin lands exactly on x, y.
   */
  private final int trans = 0;
  /**
   * Moves the menu through its layout position, which adds to the translate that showRadialMenu
   * sets.
   */
  public void setLocation(double x, double y)
  {
    radialMenu.setLayoutX(x-trans);
    radialMenu.setLayoutY(y-trans);
  }
  

  public void setVisible(boolean visible)
  {
    radialMenu.setVisible(visible);
  }
  
  public boolean isVisible()
  {
    return radialMenu.isVisible();
  }
  

  /**
   * Builds a fixed four-level demo tree: levels 1 and 2 each hold an item plus the next container,
   * and level 3 holds only the level 4 item.
   */
  private void testItems()
  {
    Node filler = null;
    RadialContainerMenuItem level1Container = new RadialContainerMenuItem(containerSize, "Level 1 Container", filler);
    RadialMenuItem level1Item = new RadialMenuItem(menuSize, "level 1 item", filler, null);
    
    RadialContainerMenuItem level2Container = new RadialContainerMenuItem(containerSize, "Level 2 Container", filler);
    RadialMenuItem level2Item = new RadialMenuItem(menuSize, "level 2 item", filler, null);
    
    RadialContainerMenuItem level3Container = new RadialContainerMenuItem(containerSize, "Level 3 Container", filler);
    RadialMenuItem level3Item = new RadialMenuItem(menuSize, "level 3 item", filler, null);
    
    RadialMenuItem level4Item = new RadialMenuItem(menuSize, "level 4 item", filler, null);
    
    level1Container.addMenuItem(level2Item);
    level1Container.addMenuItem(level2Container);
    level2Container.addMenuItem(level3Item);
    level2Container.addMenuItem(level3Container);
    level3Container.addMenuItem(level4Item);
    
    radialMenu.addMenuItem(level1Item);
    radialMenu.addMenuItem(level1Container);
  }

  /**
   * The mouse-out background is white at 60% opacity at both stops, the mouse-over one runs from
   * light grey to a darker grey, and the two strokes are dark grey darkened twice and once; the
   * clockwise flag is false, the centre is always shown and there is no centre graphic.
   */
  public void createRadialMenu()
  {
    final javafx.scene.paint.Color slightlyTrans = new javafx.scene.paint.Color(1.0,1.0,1.0,0.6);
    
    // backgroundMouseOut
    final LinearGradient transBackground = new LinearGradient(0.0, 0.0, 1.0, 1.0, true, CycleMethod.NO_CYCLE,
            new Stop(0.0, slightlyTrans),
            new Stop(0.6, slightlyTrans));
    
    // background
    final LinearGradient backgroundMouseOn = new LinearGradient(0.0, 0.0, 1.0, 1.0, true, CycleMethod.NO_CYCLE,
            new Stop(0.0, javafx.scene.paint.Color.LIGHTGREY),
            new Stop(0.8, javafx.scene.paint.Color.LIGHTGREY.darker()));

    radialMenu = new WorkingRadialMenu(initialAngle, innerRadius, radius,
        offset, transBackground,
        backgroundMouseOn, 
        javafx.scene.paint.Color.DARKGREY.darker().darker(), 
        javafx.scene.paint.Color.DARKGREY.darker(), 
        false, 
        RadialMenu.CenterVisibility.ALWAYS, 
        null);
    
    // Translate starts at 0 so only setLocation's layout values position the menu until
    // showRadialMenu moves it.
    radialMenu.setTranslateX(0);
    radialMenu.setTranslateY(0);
    
  }

  /**
   * Fades from fully opaque to transparent over 300 ms and hides the menu, through the overridden
   * setVisible, only once the fade ends.
   */
  private void hideRadialMenu()
  {
    FadeTransition fade = new FadeTransition(Duration.millis(300), radialMenu);
    fade.setFromValue(1.0);
    fade.setToValue(0.0);
    fade.setOnFinished(new EventHandler<ActionEvent>()
        {

          @Override
          public void handle(ActionEvent arg0)
          {
            setVisible(false);
          }
        });

    ParallelTransition transition = new ParallelTransition(fade);
    transition.play();
  }

  /**
   * If the menu is already open, its current angle and offset become the targets before it is
   * hidden and reshown at the new translate. It fades in over 400 ms while, over 300 ms, the
   * offset grows from 0 to its target and the angle turns back 20 degrees, e.g. from -70 to a
   * captured -90.
   */
  private void showRadialMenu(final double x, final double y)
  {
    if (radialMenu.isVisible())
    {
      lastInitialAngleValue = radialMenu.getInitialAngle();
      lastOffsetValue = radialMenu.getOffset();
      radialMenu.setVisible(false);
    }

    // Update menu position
    radialMenu.setTranslateX(x-trans);
    radialMenu.setTranslateY(y-trans);
    radialMenu.setVisible(true);
    
    // Define animations
    FadeTransition fade = new FadeTransition(Duration.millis(400), radialMenu);
    fade.setFromValue(0.0);
    fade.setToValue(1.0);
    
    Animation offset = new Timeline(
        new KeyFrame(Duration.ZERO, new KeyValue(radialMenu.offsetProperty(), 0)),
        new KeyFrame(Duration.millis(300), new KeyValue(radialMenu.offsetProperty(), lastOffsetValue)));

    Animation angle = new Timeline(
        new KeyFrame(Duration.ZERO, new KeyValue(radialMenu.initialAngleProperty(), lastInitialAngleValue + 20)),
        new KeyFrame(Duration.millis(300), new KeyValue(radialMenu.initialAngleProperty(), lastInitialAngleValue)));

    // Create a global transition with all animations
    ParallelTransition transition = new ParallelTransition(fade,offset,angle);
    transition.play();
  }
  
  
  private Slider initialAngleSlider;

  /**
   * The full RadialMenu constructor of jfxtras-labs 9.0-r1 uses its centre shape and group before
   * it creates them, so this builds the same menu through the no-argument constructor.
   */
  static class WorkingRadialMenu extends RadialMenu
  {
    WorkingRadialMenu(double initialAngle, double innerRadius, double radius, double offset,
        Paint bgFill, Paint bgMouseOnFill, Paint strokeFill, Paint strokeMouseOnFill,
        boolean clockwise, CenterVisibility centerVisibility, Node centerGraphic)
    {
      // The item group is added before the centre group, so the centre circle is drawn on top of
      // the menu items.
      this.itemGroup = new Group();
      this.getChildren().add(this.itemGroup);
      this.initialAngle = new SimpleDoubleProperty(initialAngle);
      // Each later change of the angle property is passed to setInitialAngle with the new value.
      this.initialAngle.addListener((observable, oldValue, newValue) -> setInitialAngle(newValue.doubleValue()));
      this.innerRadius = new SimpleDoubleProperty(innerRadius);
      this.radius = new SimpleDoubleProperty(radius);
      this.offset = new SimpleDoubleProperty(offset);
      this.clockwise = new SimpleBooleanProperty(clockwise);
      this.strokeFill = new SimpleObjectProperty<Paint>(strokeFill);
      this.backgroundFill = new SimpleObjectProperty<Paint>(bgFill);
      this.backgroundMouseOnFill = new SimpleObjectProperty<Paint>(bgMouseOnFill);
      this.strokeMouseOnFill = new SimpleObjectProperty<Paint>(strokeMouseOnFill);
      this.strokeVisible = new SimpleBooleanProperty(true);
      this.backgroundVisible = new SimpleBooleanProperty(true);
      this.centerVisibility = new SimpleObjectProperty<CenterVisibility>(centerVisibility);
      // The menu itself listens to these seven style properties, so a change to any of them
      // reaches its listener callback.
      for (ObservableValue<?> property : new ObservableValue<?>[] { this.strokeFill, this.backgroundFill,
          this.backgroundMouseOnFill, this.strokeMouseOnFill, this.strokeVisible, this.backgroundVisible,
          this.centerVisibility }) {
        property.addListener(this);
      }
      this.centerStrokeShape = new Circle(innerRadius, bgFill);
      this.centerStrokeShape.setStroke(strokeFill);
      // Bound so the centre circle's radius follows innerRadius whenever that property changes.
      this.centerStrokeShape.radiusProperty().bind(this.innerRadius);
      this.centerGroup = new Group(this.centerStrokeShape);
      this.getChildren().add(this.centerGroup);
      this.centerGraphic = new SimpleObjectProperty<Node>(null);
      this.setCenterGraphic(centerGraphic);
    }
  }
  
  
  
}
