package belbeVel;

/**
 * The part of a rectangle that a point is on: an edge, a corner, the centre, or none.
 */
public enum Edges {
	eTop,
	eBottom,
	eLeft,
	eRight,
	eTopLeft,
	eBottomLeft,
	eTopRight,
	eBottomRight,
	eCentre,
	eUnk
}
