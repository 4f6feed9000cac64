/*
 * Top-level container for a set of slides, the anchor bindings between objects, and an X/Y scale.
 * Getters fill in defaults for unset values: missing bindings read as an empty set, and a zero
 * scale reads as 1.0.
 */
package com.jalderel.animation.paint.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * use for slides and bindings
 */
public class MicroPaintDto {
	private List<SlideDto> slides;
	private Set<AnchorBindDto> bindings;
	private double scaleX;
	private double scaleY;
	
	public MicroPaintDto() {}
	
	public MicroPaintDto(List<SlideDto> slides) {
		this.slides = slides;
	}

	public List<SlideDto> getSlides() {
		return slides;
	}

	/**
	 * The empty set returned here is not stored, so adding to it has no effect unless it is passed
	 * back through setBindings.
	 */
	public Set<AnchorBindDto> getBindings() {
		if(bindings==null){
			return new HashSet<AnchorBindDto>();
		}
		return bindings;
	}

	public void setBindings(Set<AnchorBindDto> bindings) {
		this.bindings = bindings;
	}

	public double getScaleX() {
		// Zero is the unset default and is read as no scaling (1.0), so a scale of exactly 0
		// cannot be returned.
		if(scaleX==0){
			return 1.0;
		}
		return scaleX;
	}

	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}

	public double getScaleY() {
		if(scaleY==0){
			return 1.0;
		}
		return scaleY;
	}

	public void setScaleY(double scaleY) {
		this.scaleY = scaleY;
	}

	 
}
