/*
 * Creates a new, empty RegionBuilder for a link ID on each call.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region;

import org.jetbrains.annotations.NotNull;

public class RegionBuilderFactory {
	public RegionBuilder createRegionBuilder(@NotNull String linkID) {
		return new RegionBuilder(linkID);
	}
}
