/*
 * Records an ellipse by its centre and radii. DraggableEllipse saves half its box's width and
 * height as the radii, and rebuilds the corners as the centre minus and plus each radius.
 */
package com.jalderel.animation.paint.dto;

/**
 * an ellipse given by its centre and radii
 */
public class DraggableEllipseDto extends DraggableObjectDto {
	private double centerX;
	private double centerY;
	private double radiusX;
	private double radiusY;

	public DraggableEllipseDto() {}

	public DraggableEllipseDto(double centerX, double centerY, double radiusX, double radiusY) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	public double getCenterX() {
		return centerX;
	}
	public void setCenterX(double centerX) {
		this.centerX = centerX;
	}
	public double getCenterY() {
		return centerY;
	}
	public void setCenterY(double centerY) {
		this.centerY = centerY;
	}
	public double getRadiusX() {
		return radiusX;
	}
	public void setRadiusX(double radiusX) {
		this.radiusX = radiusX;
	}
	public double getRadiusY() {
		return radiusY;
	}
	public void setRadiusY(double radiusY) {
		this.radiusY = radiusY;
	}

	@Override
	public XYDto findCenterXYDto() {
		return new XYDto(centerX, centerY);
	}

	/**
	 * Moves the centre onto the pivot and keeps the radii. A group sets the pivot to the centre
	 * plus its shift, so a centre of (10, 20) shifted by (5, -3) becomes (15, 17).
	 */
	@Override
	public void reCalculateByPivot() {
		centerX = getPivotX();
		centerY = getPivotY();
	}
}
