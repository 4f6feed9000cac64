package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * a text at the point where it starts
 */
public class DraggableTextDto extends DraggableObjectDto {
	private double startX;
	private double startY;
	private String txt;

	public DraggableTextDto() {}

	public DraggableTextDto(double startX, double startY, String txt) {
		this.startX = startX;
		this.startY = startY;
		this.txt = txt;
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
	public String getTxt() {
		return txt;
	}
	public void setTxt(String txt) {
		this.txt = txt;
	}

	/**
	 * @return a new property holding the x-coordinate, for a new text to bind
	 */
	@JsonIgnore
	public DoubleProperty getStartXProperty() {
		return new SimpleDoubleProperty(startX);
	}

	/**
	 * @return a new property holding the y-coordinate, for a new text to bind
	 */
	@JsonIgnore
	public DoubleProperty getStartYProperty() {
		return new SimpleDoubleProperty(startY);
	}

	@Override
	public XYDto findCenterXYDto() {
		return new XYDto(startX, startY);
	}

	@Override
	public void reCalculateByPivot() {
		startX = getPivotX();
		startY = getPivotY();
	}
}
