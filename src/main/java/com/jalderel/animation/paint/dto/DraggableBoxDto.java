/*
 * Holds the two corners of a box shape and moves them together so that the box's centre lands on
 * the pivot.
 */
package com.jalderel.animation.paint.dto;

/**
 * a shape held by the two corners of its box: rectangles and pictures
 */
public abstract class DraggableBoxDto extends DraggableObjectDto {
	private double startX;
	private double startY;
	private double endX;
	private double endY;

	public DraggableBoxDto() {}

	public DraggableBoxDto(double startX, double startY, double endX, double endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	public double getStartX() {
		return startX;
	}
	public void setStartX(double startX) {
		this.startX = startX;
	}
	public double getStartY() {
		return startY;
	}
	public void setStartY(double startY) {
		this.startY = startY;
	}
	public double getEndX() {
		return endX;
	}
	public void setEndX(double endX) {
		this.endX = endX;
	}
	public double getEndY() {
		return endY;
	}
	public void setEndY(double endY) {
		this.endY = endY;
	}

	@Override
	public XYDto findCenterXYDto() {
		return new XYDto((startX + endX) / 2, (startY + endY) / 2);
	}

	@Override
	public void reCalculateByPivot() {
		XYDto center = findCenterXYDto();
		// Both corners shift by the pivot's distance from the centre, so size and direction stay
		// the same: corners (0,0) and (10,20) have centre (5,10), and pivot (15,10) gives dx 10
		// and corners (10,0) and (20,20).
		double dx = getPivotX() - center.getX();
		double dy = getPivotY() - center.getY();
		startX += dx;
		startY += dy;
		endX += dx;
		endY += dy;
	}
}
