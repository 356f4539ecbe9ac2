/*
 * Holds one built region's node path, color settings and two outlines. The outlines stay in their
 * stored coordinates and are shifted through the shared Offsets only when read. Each outline
 * getter returns a new list of copied points, so callers may change the result without touching
 * the region. Equality, hash code and string form are all computed by reflection over every field,
 * offsets included.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.VariableColorMask;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.Offsets;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class RegionImpl implements Region {
	private Offsets offsets;
	private List<Point> navigationRegionOutline;
	private List<Point> variableColorRegionOutline;
	@Nullable
	private String pathToNode;
	@Nullable
	private Color variableColor;
	@Nullable
	private VariableColorMask variableColorMask;
	@Nullable
	private String customVariableColorExpression;

	public RegionImpl(Offsets offsets,
	                  List<Point> navigationRegionOutline,
	                  List<Point> variableColorRegionOutline,
	                  @Nullable String pathToNode,
	                  @Nullable Color variableColor,
	                  @Nullable VariableColorMask variableColorMask,
	                  @Nullable String customVariableColorExpression) {
		this.offsets = offsets;
		this.navigationRegionOutline = navigationRegionOutline;
		this.variableColorRegionOutline = variableColorRegionOutline;
		this.pathToNode = pathToNode;
		this.variableColor = variableColor;
		this.variableColorMask = variableColorMask;
		this.customVariableColorExpression = customVariableColorExpression;
	}

	@NotNull
	@Override
	public String getPathToNode() {
		return pathToNode;
	}

	@Override
	public boolean hasVariableColor() {
		// A color region counts only when its outline has at least three points, enough for a
		// polygon. Two points give false and three give true; the color and expression fields are
		// not consulted.
		return variableColorRegionOutline.size() > 2;
	}

	@Nullable
	@Override
	public Color getVariableColor() {
		return variableColor;
	}

	@Nullable
	@Override
	public String getCustomVariableColorExpression() {
		return customVariableColorExpression;
	}

	@NotNull
	@Override
	public List<Point> getNavigationRegionOutline(@NotNull RelativeTo relativeTo) {
		return translateAppropriately(navigationRegionOutline, relativeTo);
	}

	@NotNull
	@Override
	public List<Point> getVariableColorRegionOutline(@NotNull RelativeTo relativeTo) {
		return translateAppropriately(variableColorRegionOutline, relativeTo);
	}

	@NotNull
	private List<Point> translateAppropriately(@NotNull List<Point> points, @NotNull RelativeTo relativeTo) {
		List<Point> newPoints = new ArrayList<>();
		for (Point point : points) {
			// Each point is copied before translate is called. Any change translate makes then
			// falls on the copy, and the stored outline stays the same for the next call with a
			// different RelativeTo.
			Point newPoint = new Point(point);
			offsets.translate(newPoint, relativeTo);
			newPoints.add(newPoint);
		}
		return newPoints;
	}

	@Nullable
	@Override
	public VariableColorMask getVariableColorMask() {
		return variableColorMask;
	}

	@Override
	public boolean equals(Object other) {
		// All fields are compared reflectively, so two regions are equal only if their Offsets and
		// outline lists also compare equal by their own equals.
		return EqualsBuilder.reflectionEquals(this, other);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal regions get equal hash codes.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
