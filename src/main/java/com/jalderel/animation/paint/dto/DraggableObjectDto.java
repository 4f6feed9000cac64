/*
 * Abstract base for every draggable shape's serialized state: style (stroke width, fill and stroke
 * paint), pivot and rotation, panel position, own center and a list of path points. Jackson picks
 * the concrete subclass by name when reading and writing. Subclasses supply the geometry logic
 * through reCalculateByPivot and findCenterXYDto. recovery overwrites this object's state with
 * another's, leaving only the id untouched.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance is written as an object whose single key is the subtype name below, e.g.
 * {"DraggableLineDto": {...}}. Reading needs that key to choose the class, so renaming an entry
 * stops stored data from loading.
 */
@JsonTypeInfo(  
	    use = JsonTypeInfo.Id.NAME,
	    include = JsonTypeInfo.As.WRAPPER_OBJECT)  
@JsonSubTypes({  
    @Type(value = DraggableEllipseDto.class, name = "DraggableEllipseDto"),  
    @Type(value = DraggableFreeDrawDto.class, name = "DraggableFreeDrawDto"),  
    @Type(value = DraggableLineDto.class, name = "DraggableLineDto"),  
    @Type(value = DraggableRectangleDto.class, name = "DraggableRectangleDto"),  
    @Type(value = DraggableTextDto.class, name = "DraggableTextDto"),  
    @Type(value = DraggableCompositionDto.class, name = "DraggableCompositionDto"),  
    @Type(value = DraggableImageDto.class, name = "DraggableImageDto") })  
public abstract class DraggableObjectDto {
	private String id;
	private int stroke;
	private String paint;
	private String strokePaint;
	private double width;
	private double pivotX;
	private double pivotY;
	private double rotate;
	private double panelX;
	private double panelY;
	private double centerMeX;
	private double centerMeY;
	// Starts as an empty list, so a new object never returns null paths unless setPaths(null) is
	// called.
	private List<XYDto> paths = new ArrayList<>();
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getStroke() {
		return stroke;
	}
	public void setStroke(int stroke) {
		this.stroke = stroke;
	}
	public String getPaint() {
		return paint;
	}
	public void setPaint(String paint) {
		this.paint = paint;
	}
	// A null strokePaint means the outline uses the fill paint, so callers always get a colour if
	// paint is set.
	public String getStrokePaint() {
		if(strokePaint==null){
			return paint;
		}
		return strokePaint;
	}
	public void setStrokePaint(String strokePaint) {
		this.strokePaint = strokePaint;
	}
	public double getWidth() {
		return width;
	}
	public void setWidth(double width) {
		this.width = width;
	}
	public double getPivotX() {
		return pivotX;
	}
	public void setPivotX(double pivotX) {
		this.pivotX = pivotX;
	}
	public double getPivotY() {
		return pivotY;
	}
	public void setPivotY(double pivotY) {
		this.pivotY = pivotY;
	}
	public double getRotate() {
		return rotate;
	}
	public void setRotate(double rotate) {
		this.rotate = rotate;
	}
	public double getPanelX() {
		return panelX;
	}
	public void setPanelX(double panelX) {
		this.panelX = panelX;
	}
	public double getPanelY() {
		return panelY;
	}
	public void setPanelY(double panelY) {
		this.panelY = panelY;
	}
	public double getCenterMeY() {
		return centerMeY;
	}
	public void setCenterMeY(double centerMeY) {
		this.centerMeY = centerMeY;
	}
	public double getCenterMeX() {
		return centerMeX;
	}
	public void setCenterMeX(double centerMeX) {
		this.centerMeX = centerMeX;
	}
	public List<XYDto> getPaths() {
		return paths;
	}
	public void setPaths(List<XYDto> paths) {
		this.paths = paths;
	}
	
	public abstract void reCalculateByPivot();
	public abstract XYDto findCenterXYDto();
	// Copies every field except id from target. strokePaint is read through its getter, so a
	// target with no stroke paint leaves this object with strokePaint equal to the target's paint.
	// The paths list is taken by reference, not copied, so later edits to either object's path
	// list show in both.
	public void recovery(DraggableObjectDto target){
		 stroke = target.getStroke();
		 paint = target.getPaint();
		 strokePaint = target.getStrokePaint();
		 width = target.getWidth();
		 pivotX = target.getPivotX();
		 pivotY = target.getPivotY();
		 rotate = target.getRotate();
		 panelX = target.getPanelX();
		 panelY = target.getPanelY();
		 centerMeX = target.getCenterMeX();
		 centerMeY = target.getCenterMeY();
		 paths = target.getPaths();
	}
	
}
