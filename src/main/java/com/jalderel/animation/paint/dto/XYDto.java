/*
 * Carries one canvas point between the shapes and their records, such as a path's points or an
 * ellipse's centre.
 */
package com.jalderel.animation.paint.dto;

/**
 * a point of the canvas
 */
public class XYDto {
	private double x;
	private double y;

	public XYDto() {}

	public XYDto(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}
	public void setX(double x) {
		this.x = x;
	}
	public double getY() {
		return y;
	}
	public void setY(double y) {
		this.y = y;
	}
}
