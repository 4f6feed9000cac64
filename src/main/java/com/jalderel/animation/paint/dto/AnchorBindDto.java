/*
 * A plain record of one anchor binding, with bean accessors and a helper that asks whether a set
 * of bindings involves a given shape. Equality by value over all four fields lets a set hold each
 * binding once.
 */
package com.jalderel.animation.paint.dto;

import java.util.Objects;
import java.util.Set;

/**
 * a binding between an anchor of one shape and an anchor of another
 */
public class AnchorBindDto {
	private String sourceId;
	private String sourceType;
	private String targetId;
	private String targetType;

	public AnchorBindDto() {}

	public AnchorBindDto(String sourceId, String sourceType, String targetId, String targetType) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.targetId = targetId;
		this.targetType = targetType;
	}

	/**
	 * @return whether one of the bindings names the shape of that id
	 */
	public static boolean isContainedId(Set<AnchorBindDto> bindings, String id) {
		for (AnchorBindDto binding : bindings) {
			// id must not be null, since equals is called on it; bindings whose ids are null
			// simply don't match. An empty set gives false.
			if (id.equals(binding.sourceId) || id.equals(binding.targetId)) {
				return true;
			}
		}
		return false;
	}

	public String getSourceId() {
		return sourceId;
	}
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	public String getTargetType() {
		return targetType;
	}
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AnchorBindDto)) {
			return false;
		}
		AnchorBindDto other = (AnchorBindDto) o;
		// Order matters: a binding and the same binding with source and target swapped are not
		// equal.
		return Objects.equals(sourceId, other.sourceId) && Objects.equals(sourceType, other.sourceType)
				&& Objects.equals(targetId, other.targetId) && Objects.equals(targetType, other.targetType);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, as hash sets need.
		return Objects.hash(sourceId, sourceType, targetId, targetType);
	}
}
