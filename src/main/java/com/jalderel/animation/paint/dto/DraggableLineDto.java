package com.jalderel.animation.paint.dto;

/**
 * a line between its two ends
 */
public class DraggableLineDto extends DraggableBoxDto {

	public DraggableLineDto() {}

	public DraggableLineDto(double startX, double startY, double endX, double endY) {
		super(startX, startY, endX, endY);
	}
}
