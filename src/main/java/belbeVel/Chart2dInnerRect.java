/*
 * Computes the plot rectangle inside a chart of a given pixel size by subtracting fixed paddings,
 * a title strip, the x-axis scale strip and the left and right y-axis scale widths. Each setter
 * reruns calculate, so the public edge fields follow the current margins after any setter call.
 */
package belbeVel;

import javafx.geometry.BoundingBox;

public class Chart2dInnerRect {
	public double top;
	public double left;
	public double right;
	public double bottom;
	public double width;
	public double height;

	public double initialWidth;
	public double initialHeight;
	
	
	private int xAxisScaleHeight = 15;
	private int letfYAxisScaleWidth = 60;
	private int rightYAxisScaleWidth = 0;
	private int topTitleHeight = 15;
	
	private int topPadding = 12;
	private int leftPadding = 5;
	private int rightPadding = 5;
	private int bottomPadding = 15;
	
	
	public Chart2dInnerRect (double width, double height, double yAxesWidth, boolean noLabeleArea) {
		initialWidth = width;
		initialHeight = height;
		letfYAxisScaleWidth = (int)yAxesWidth;
		// Without a label area the left y-axis width passed in is discarded, and the x-axis and
		// title strips shrink to 10.
		if (noLabeleArea) {
			xAxisScaleHeight = 10;
			letfYAxisScaleWidth = 0;
			topTitleHeight = 10;
		}
		
		
		calculate();		
	}
	
	/**
	 * Puts each edge on a half-pixel coordinate. With the default margins, a 400 by 300 chart and
	 * a 60 pixel y-axis give top 27.5, left 65.5, right 395.5, bottom 270.5, width 330.5 and
	 * height 243.
	 */
	private void calculate(){
		
		top = getTopPadding() + topTitleHeight + 0.5;
		left = getLeftPadding() + getLeftYAxisScaleWidth() + 0.5;
		right = (int) (initialWidth - getRightPadding() - getRightYAxisScaleWidth()) + 0.5;
		bottom = (int) (initialHeight - (getBottomPadding() + getxAxisScaleHeight())) + 0.5;
		width = (int) (initialWidth - getRightPadding() - (getLeftPadding() + getLeftYAxisScaleWidth() + getRightYAxisScaleWidth())) + 0.5;
		height = bottom - top;
	}
	
	public BoundingBox getBoundingBox() {
		// Uses the 3D constructor, with minZ and depth both set to -1.
		return new BoundingBox(left, top, -1, width, height, -1);
	}


	public int getxAxisScaleHeight() {
		return xAxisScaleHeight;
	}


	public void setxAxisScaleHeight(int xAxisScaleHeight) {
		this.xAxisScaleHeight = xAxisScaleHeight;
		calculate();
	}


	public int getLeftYAxisScaleWidth() {
		return letfYAxisScaleWidth;
	}

	/**
	 * Index 0 is the left and index 1 the right y-axis width, both truncated to whole pixels.
	 */
	public void setyAxisScaleWidth(double[] yAxisScaleWidth) {
		this.letfYAxisScaleWidth = (int)yAxisScaleWidth[0];
		this.rightYAxisScaleWidth = (int)yAxisScaleWidth[1];
		calculate();
	}


	public void setyAxisScaleBottomPadding (double d) {
		setBottomPadding((int)d);
	}


	private int getRightYAxisScaleWidth() {
		return rightYAxisScaleWidth;
	}


	public int getTopPadding() {
		return topPadding;
	}


	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
		calculate();
	}


	public int getLeftPadding() {
		return leftPadding;
	}


	public void setLeftPadding(int leftPadding) {
		this.leftPadding = leftPadding;
		calculate();
	}


	public int getRightPadding() {
		return rightPadding;
	}


	public void setRightPadding(int rightPadding) {
		this.rightPadding = rightPadding;
		calculate();
	}


	public int getBottomPadding() {
		return bottomPadding;
	}


	public void setBottomPadding(int bottomPadding) {
		this.bottomPadding = bottomPadding;
		calculate();
	}
	
	public double getInnerWidth() {
		return width-2;
	}
	
	public double getInnerHeight() {
		return height-2;
	}
}
