package belbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javafx.geometry.Point2D;

/**
 * The rules that the chart gestures and the Y axis labels rest on.
 */
class ChartRulesTest {

	static final Point2D start = new Point2D(100, 100);

	@Test
	void swipeDirectionDecidesADragZoom() {
		// screen y grows downwards
		assertEquals(Quadrents.qI, Quadrents.getSwipeQuadrent(start, new Point2D(150, 50)));
		assertEquals(Quadrents.qII, Quadrents.getSwipeQuadrent(start, new Point2D(50, 50)));
		assertEquals(Quadrents.qIII, Quadrents.getSwipeQuadrent(start, new Point2D(50, 150)));
		assertEquals(Quadrents.qIV, Quadrents.getSwipeQuadrent(start, new Point2D(150, 150)));
		assertEquals(Quadrents.sLeft, Quadrents.getSwipeQuadrent(start, new Point2D(50, 100)));
		assertEquals(Quadrents.qUnk, Quadrents.getSwipeQuadrent(start, new Point2D(100, 150)));

		// a drag to the right zooms, a drag to the left does not
		assertTrue(ChartGestures.isChartDragZoom(start, new Point2D(150, 150)));
		assertFalse(ChartGestures.isChartDragZoom(start, new Point2D(50, 150)));
		assertTrue(ChartGestures.isChartDragHorizontal(start, new Point2D(150, 100)));
	}

	@Test
	void niceScaleTicksForARange() {
		NiceScale scale = new NiceScale();
		scale.setMinMaxPoints(0, 87);
		assertEquals(10, scale.getTickSpacing());
		assertEquals(0, scale.getNiceMin());
		assertEquals(100, scale.getNiceMax());
		assertEquals(0, scale.decimals());

		scale.setMinMaxPoints(0.12, 0.57);
		// the spacing rounds to the half step at or below 0.05
		assertEquals(0.045, scale.getTickSpacing(), 1e-12);
		assertEquals(0.09, scale.getNiceMin(), 1e-12);
		assertEquals(2, scale.decimals());

		// a constant series still gets ticks
		scale.setMinMaxPoints(0, 0);
		assertEquals(0.2, scale.getTickSpacing(), 1e-12);
		assertEquals(0, scale.getNiceMin());
		assertEquals(2, scale.getNiceMax(), 1e-12);
	}
}
