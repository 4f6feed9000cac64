/*
 * Adds no state to the two-corner box; only its class marks the record as a rectangle.
 */
package com.jalderel.animation.paint.dto;

/**
 * a rectangle between two corners
 */
public class DraggableRectangleDto extends DraggableBoxDto {

	public DraggableRectangleDto() {}

	public DraggableRectangleDto(double startX, double startY, double endX, double endY) {
		super(startX, startY, endX, endY);
	}
}
