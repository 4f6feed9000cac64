/*
 * Keeps the points of a free-hand path and moves them all so that the centre of their bounding box
 * lands on the pivot.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * a free-hand path through its points
 */
public class DraggableFreeDrawDto extends DraggableObjectDto {
	private List<XYDto> points = new ArrayList<>();
	//traced from a picture: no anchors at its ends
	private boolean traced;

	public DraggableFreeDrawDto() {}

	public DraggableFreeDrawDto(List<XYDto> points, boolean traced) {
		this.points = points;
		this.traced = traced;
	}

	public List<XYDto> getPoints() {
		return points;
	}
	public void setPoints(List<XYDto> points) {
		this.points = points;
	}
	public boolean isTraced() {
		return traced;
	}
	public void setTraced(boolean traced) {
		this.traced = traced;
	}

	/**
	 * @return the centre of the box around the points
	 */
	@Override
	public XYDto findCenterXYDto() {
		// With no points the bounds keep their starting extremes, whose sums are 0, so the centre
		// is (0,0).
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (XYDto point : points) {
			minX = Math.min(minX, point.getX());
			minY = Math.min(minY, point.getY());
			maxX = Math.max(maxX, point.getX());
			maxY = Math.max(maxY, point.getY());
		}
		return new XYDto((minX + maxX) / 2, (minY + maxY) / 2);
	}

	@Override
	public void reCalculateByPivot() {
		XYDto center = findCenterXYDto();
		double dx = getPivotX() - center.getX();
		double dy = getPivotY() - center.getY();
		// Each point object is changed in place, so any other holder of these objects sees the
		// move: points (0,0) and (4,2) have centre (2,1), and pivot (3,3) gives dx 1 and dy 2.
		for (XYDto point : points) {
			point.setX(point.getX() + dx);
			point.setY(point.getY() + dy);
		}
	}
}
