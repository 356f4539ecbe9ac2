/*
 * Holds the parts of one generated image as assembled by GeneratedImageBuilder.build(): image
 * info, the two region lists and a z-order. Each getter returns its value unchanged.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.GeneratedImage;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.ImageInfo;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeneratedImageImpl implements GeneratedImage {
	private ImageInfo imageInfo;
	private List<Region> variableColorRegions;
	private List<Region> navigationRegions;
	private int zOrder;

	public GeneratedImageImpl(@NotNull ImageInfo imageInfo,
	                          @NotNull List<Region> variableColorRegions,
	                          @NotNull List<Region> navigationRegions,
	                          int zOrder) {
		this.imageInfo = imageInfo;
		// The lists are stored as passed, not copied, so later changes to the caller's list show
		// through the getters.
		this.variableColorRegions = variableColorRegions;
		this.navigationRegions = navigationRegions;
		this.zOrder = zOrder;
	}

	@NotNull
	@Override
	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	@NotNull
	@Override
	public List<Region> getVariableColorRegions() {
		return variableColorRegions;
	}

	@NotNull
	@Override
	public List<Region> getNavigationRegions() {
		return navigationRegions;
	}

	@Override
	public int getZOrder() {
		return zOrder;
	}
}
