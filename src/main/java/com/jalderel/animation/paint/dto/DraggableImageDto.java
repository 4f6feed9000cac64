package com.jalderel.animation.paint.dto;

/**
 * a picture file of the root folder shown in the box between two corners
 */
public class DraggableImageDto extends DraggableBoxDto {
	private String fileName;

	public DraggableImageDto() {}

	public DraggableImageDto(double startX, double startY, double endX, double endY, String fileName) {
		super(startX, startY, endX, endY);
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
