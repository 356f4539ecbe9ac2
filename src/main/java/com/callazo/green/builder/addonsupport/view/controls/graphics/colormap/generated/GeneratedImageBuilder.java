/*
 * Collects what one generated image needs (the image, its location, a z-order and two lists of
 * region builders) and turns it into a GeneratedImageImpl on build(). Region builders come from
 * the shared RegionManager and are keyed by link ID. Two images, or the two roles in one image,
 * that name the same link ID therefore share one RegionBuilder. build() builds every builder it
 * touches, and the setters on a built builder throw. So set the image and the regions before
 * calling build().
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.GeneratedImage;
import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.ImageInfoImpl;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.Offsets;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilder;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionManager;

import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeneratedImageBuilder {
	private RegionManager regionManager;
	private Offsets offsets;
	private Image image;
	private Point offset;
	/**
	 * Stays 0 unless setZOrder is called.
	 */
	private int ZOrder;
	private List<RegionBuilder> variableColorRegionBuilders = new ArrayList<>();
	private List<RegionBuilder> navigationRegionBuilders = new ArrayList<>();

	public GeneratedImageBuilder(@NotNull RegionManager regionManager,
	                             @NotNull Offsets offsets) {
		this.regionManager = regionManager;
		this.offsets = offsets;
	}

	public void setZOrder(int ZOrder) {
		this.ZOrder = ZOrder;
	}

	public void setImage(Image image, Point offset) {
		this.image = image;
		this.offset = offset;
	}

	/**
	 * Calling this twice with the same link ID adds the same builder twice, so the same Region
	 * appears twice in the built list.
	 */
	public void associateVariableColorRegion(@NotNull String linkID) {
		RegionBuilder regionBuilder = regionManager.getRegionBuilder(linkID);
		variableColorRegionBuilders.add(regionBuilder);
	}

	@NotNull
	public RegionBuilder createNavigationRegionBuilder(@NotNull String linkID) {
		RegionBuilder regionBuilder = regionManager.getRegionBuilder(linkID);
		navigationRegionBuilders.add(regionBuilder);
		return regionBuilder;
	}

	public GeneratedImage build() {
		// Building freezes each of these builders. Any later setter call on them from anywhere
		// throws a RuntimeException.
		List<Region> variableColorRegions = regionManager.buildRegions(variableColorRegionBuilders, offsets);
		List<Region> navigationRegions = regionManager.buildRegions(navigationRegionBuilders, offsets);
		return new GeneratedImageImpl(new ImageInfoImpl(image, offset), variableColorRegions, navigationRegions, ZOrder);
	}
}
