/*
 * One slide: its draggable objects, how long it plays, an optional voice file, the vvalue and
 * hvalue positions, and a sub-animation count. Duration defaults to 2.0 and the count to 1
 * whenever their setters are not called.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

public class SlideDto {
	private List<DraggableObjectDto> children;
	private double duration = 2.0;
	private String voiceFileName;
	private double vvalue;
	private double hvalue;
	private int subAnimationTimes = 1;
	
	/**
	 * An unset children list reads as a fresh empty list that is not stored, so adding to it is
	 * lost unless it is handed to setChildren.
	 */
	public List<DraggableObjectDto> getChildren() {
		if(children==null){
			return new ArrayList<>();
		}
		return children;
	}
	public void setChildren(List<DraggableObjectDto> children) {
		this.children = children;
	}
	public double getDuration() {
		return duration;
	}
	public void setDuration(double duration) {
		this.duration = duration;
	}
	public String getVoiceFileName() {
		return voiceFileName;
	}
	public void setVoiceFileName(String voiceFileName) {
		this.voiceFileName = voiceFileName;
	}
	
	public double getVvalue() {
		return vvalue;
	}
	public void setVvalue(double vvalue) {
		this.vvalue = vvalue;
	}
	public double getHvalue() {
		return hvalue;
	}
	public void setHvalue(double hvalue) {
		this.hvalue = hvalue;
	}
	public int getSubAnimationTimes() { return subAnimationTimes;	}
	public void setSubAnimationTimes(int subAnimationTimes) {this.subAnimationTimes = subAnimationTimes;	}
	
}
