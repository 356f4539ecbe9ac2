/*
 * Creates a new RegionManager on each call. All managers share the one RegionBuilderFactory, while
 * each keeps its own link-ID map.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region;

import org.jetbrains.annotations.NotNull;

public class RegionManagerFactory {
	private RegionBuilderFactory regionBuilderFactory;

	public RegionManagerFactory(@NotNull RegionBuilderFactory regionBuilderFactory) {
		this.regionBuilderFactory = regionBuilderFactory;
	}

	public RegionManager create() {
		return new RegionManager(regionBuilderFactory);
	}
}
