/*
 * Accumulates the optional parts of one region: a node path, navigation and color outlines, a
 * color with its mask, and a custom color expression. It turns them into a RegionImpl once. The
 * first build() creates and caches the region, and every later build() returns that same instance.
 * Every setter throws a RuntimeException after that, so all setting must happen before anyone
 * builds.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.VariableColorMask;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.Offsets;

import java.awt.Color;
import java.awt.Point;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegionBuilder {
	private String linkID;
	@Nullable
	private String pathToNode;
	@Nullable
	private List<Point> navigationRegionOutline;
	@Nullable
	private List<Point> colorRegionOutline;
	@Nullable
	private Color variableColor;
	@Nullable
	private String customVariableColorExpression;
	@Nullable
	private VariableColorMask variableColorMask;
	/**
	 * Null until the first build(); assertNotBuilt checks whether it is set.
	 */
	private Region builtRegion;

	public RegionBuilder(@NotNull String linkID) {
		this.linkID = linkID;
	}

	public void setPathToNode(@Nullable String pathToNode) {
		assertNotBuilt();
		this.pathToNode = pathToNode;
	}

	/**
	 * Color and mask are set together, so a call with a null mask replaces any mask set earlier.
	 */
	public void setVariableColor(@Nullable Color variableColor,
	                             @Nullable VariableColorMask variableColorMask) {
		assertNotBuilt();
		this.variableColor = variableColor;
		this.variableColorMask = variableColorMask;
	}

	public void setNavigationRegionOutline(@Nullable List<Point> navigationRegion) {
		assertNotBuilt();
		this.navigationRegionOutline = navigationRegion;
	}

	public void setColorRegionOutline(@Nullable List<Point> colorRegionOutline) {
		assertNotBuilt();
		this.colorRegionOutline = colorRegionOutline;
	}

	public void setCustomVariableColorExpression(@Nullable String customVariableColorExpression) {
		assertNotBuilt();
		this.customVariableColorExpression = customVariableColorExpression;
	}


	@NotNull
	public Region build(@NotNull Offsets offsets) {
		// Offsets passed after the first call are ignored: build(a) then build(b) returns the
		// region made with a.
		if (builtRegion == null) {
			builtRegion = createRegion(offsets);
		}
		return builtRegion;
	}

	private void assertNotBuilt() {
		//todo: this is an ugly hack to prevent changes to built regions
		if (builtRegion != null) {
			throw new RuntimeException("Cannot modify this after it has been built!");
		}
	}

	@NotNull
	private RegionImpl createRegion(@NotNull Offsets offsets) {
		// Null outlines become empty lists and are written back into the fields. The region
		// therefore never holds a null outline, and hasVariableColor sees size 0 instead of
		// failing.
		navigationRegionOutline = ensureListExists(navigationRegionOutline);
		colorRegionOutline = ensureListExists(colorRegionOutline);
		return new RegionImpl(offsets, navigationRegionOutline, colorRegionOutline, pathToNode, variableColor, variableColorMask, customVariableColorExpression);
	}

	@NotNull
	private List<Point> ensureListExists(@Nullable List<Point> points) {
		if (points == null) {
			// Collections.emptyList() is immutable, so an outline that was never set cannot be
			// added to later.
			return Collections.emptyList();
		}
		return points;
	}

}
