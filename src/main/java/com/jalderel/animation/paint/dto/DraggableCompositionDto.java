package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * a group of shapes: the records of its members
 */
public class DraggableCompositionDto extends DraggableObjectDto {
	private List<DraggableObjectDto> members = new ArrayList<>();

	public DraggableCompositionDto() {}

	public DraggableCompositionDto(List<DraggableObjectDto> members) {
		this.members = members;
	}

	public List<DraggableObjectDto> getMembers() {
		return members;
	}
	public void setMembers(List<DraggableObjectDto> members) {
		this.members = members;
	}

	/**
	 * @return the centre of the group as it was recorded
	 */
	@Override
	public XYDto findCenterXYDto() {
		return new XYDto(getCenterMeX(), getCenterMeY());
	}

	//moves every member by the same distance
	@Override
	public void reCalculateByPivot() {
		double dx = getPivotX() - getCenterMeX();
		double dy = getPivotY() - getCenterMeY();
		for (DraggableObjectDto member : members) {
			XYDto center = member.findCenterXYDto();
			member.setPivotX(center.getX() + dx);
			member.setPivotY(center.getY() + dy);
			member.reCalculateByPivot();
		}
		setCenterMeX(getPivotX());
		setCenterMeY(getPivotY());
	}
}
