/*
 * A JavaFX canvas that keeps an ordered list of EventCanvasNode objects, forwards its mouse events
 * to them and repaints them. Each mouse event type is caught by an event filter and offered to the
 * nodes in list order until one consumes it, so earlier nodes take priority. When autoscaling is
 * enabled, a change in canvas width or height rescales every node by the ratio of new to old size.
 * drawNodes clears the canvas and paints the visible nodes in list order, so later nodes appear on
 * top.
 */
package lanmeLia;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

public class EventCanvas extends Canvas {

	/**
	 * A copy-on-write list lets each loop below walk a snapshot, so nodes can be added or removed
	 * while events are dispatched or nodes drawn. Adding the same node twice keeps both entries,
	 * and it then receives each event twice.
	 */
	private List<EventCanvasNode> nodeList = new CopyOnWriteArrayList<>(); // thread safe

	/**
	 * Vertical autoscaling is on and horizontal off by default; both flags are read at each
	 * resize, so they can be switched at any time.
	 */
	public boolean autoscaleNodesInY = true;
	public boolean autoscaleNodesInX = false;

	/**
	 * Scene coordinates of the latest press made with the secondary button held, recorded before
	 * any node sees the press; other presses leave them unchanged.
	 */
	public double lastMouse2ndX;
	public double lastMouse2ndY;

	public EventCanvas() {
		// The factor is new width over old width and is applied to every node's x and width.
		this.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (autoscaleNodesInX) {
					double factor = newValue.doubleValue() / oldValue.doubleValue();
					rescaleNodesInX(factor);
				}
			}
		});

		// A height going from 400 to 600 gives factor 1.5, so a node at y 100 with height 80 moves
		// to y 150 with height 120. An old size of 0 makes the factor infinite, or NaN if the new
		// size is 0 as well.
		this.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (autoscaleNodesInY) {
					double factor = newValue.doubleValue() / oldValue.doubleValue();
					rescaleNodesInY(factor);
				}
			}
		});
		setMouseFilters();
	}

	/**
	 * This constructor sets the size only: it adds neither the resize listeners nor the mouse
	 * filters.
	 */
	public EventCanvas(double width, double height) {
		super(width, height);
	}

	private void setMouseFilters() {
		// Filters run in the capture phase, before handlers on the canvas itself. Each one stops
		// at the first node that consumes the event, so later nodes and the canvas's own handlers
		// do not see it. Visibility is not checked, so hidden nodes receive events too.
		EventHandler<MouseEvent> filter_DRAG_DETECTED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_DRAG_DETECTED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		EventHandler<MouseEvent> filter_MOUSE_CLICKED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_MOUSE_CLICKED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		EventHandler<MouseEvent> filter_MOUSE_DRAGGED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_MOUSE_DRAGGED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		EventHandler<MouseEvent> filter_MOUSE_ENTERED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_MOUSE_ENTERED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		EventHandler<MouseEvent> filter_MOUSE_EXITED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_MOUSE_EXITED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		EventHandler<MouseEvent> filter_MOUSE_MOVED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_MOUSE_MOVED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		EventHandler<MouseEvent> filter_MOUSE_PRESSED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				if (event.isSecondaryButtonDown()) {
					lastMouse2ndX = event.getSceneX();
					lastMouse2ndY = event.getSceneY();
				}

				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_MOUSE_PRESSED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		EventHandler<MouseEvent> filter_MOUSE_RELEASED = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Iterator<EventCanvasNode> it = nodeList.iterator();
				while (it.hasNext()) {
					EventCanvasNode node = it.next();
					node.filter_MOUSE_RELEASED(event);
					if (event.isConsumed())
						break;
				}
			}
		};

		this.addEventFilter(MouseEvent.DRAG_DETECTED, filter_DRAG_DETECTED);
		this.addEventFilter(MouseEvent.MOUSE_CLICKED, filter_MOUSE_CLICKED);
		this.addEventFilter(MouseEvent.MOUSE_DRAGGED, filter_MOUSE_DRAGGED);
		this.addEventFilter(MouseEvent.MOUSE_ENTERED, filter_MOUSE_ENTERED);
		this.addEventFilter(MouseEvent.MOUSE_EXITED, filter_MOUSE_EXITED);
		this.addEventFilter(MouseEvent.MOUSE_MOVED, filter_MOUSE_MOVED);
		this.addEventFilter(MouseEvent.MOUSE_PRESSED, filter_MOUSE_PRESSED);
		this.addEventFilter(MouseEvent.MOUSE_RELEASED, filter_MOUSE_RELEASED);
	}

	/**
	 * The parent is set before the node is added, as its setY and setHeight read the parent's
	 * height.
	 */
	public void addNode(EventCanvasNode node) {
		node.setParentCanvas(this);
		nodeList.add(node);
	}

	public void removeNode(EventCanvasNode node) {
		nodeList.remove(node);
	}

	/**
	 * The list itself is returned, so changes made through it affect dispatch and drawing.
	 */
	public List<EventCanvasNode> getNodeList() {
		return nodeList;
	}

	private void rescaleNodesInX(double factor) {
		Iterator<EventCanvasNode> it = nodeList.iterator();
		while (it.hasNext()) {
			it.next().rescaleInX(factor);
		}
	}

	private void rescaleNodesInY(double factor) {
		Iterator<EventCanvasNode> it = nodeList.iterator();
		while (it.hasNext()) {
			it.next().rescaleInY(factor);
		}
	}

	/**
	 * Nodes paint between EcnAnnotation.batchDrawSaveData and batchDrawRestoreData on the same
	 * graphics context. Only visible nodes are drawn, and the base class starts nodes hidden.
	 */
	public void drawNodes() {
		GraphicsContext gc = this.getGraphicsContext2D();

		gc.clearRect(0, 0, this.getWidth(), this.getHeight());

		EcnAnnotation.batchDrawSaveData(gc);

		Iterator<EventCanvasNode> it = nodeList.iterator();
		while (it.hasNext()) {
			EventCanvasNode node = it.next();
			if (node.isVisible())
				node.draw(gc);
		}

		EcnAnnotation.batchDrawRestoreData(gc);
	}

	/**
	 * Only the pixels are wiped; the nodes stay in the list and reappear on the next drawNodes.
	 */
	public void clear() {
		this.getGraphicsContext2D().clearRect(0, 0, this.getWidth(), this.getHeight());
	}
}
