/*
 * Creates a GeneratedImageBuilder for the given region manager and offsets. Each call returns a
 * new builder, but a manager passed to several calls shares its region builders among them.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.generated;

import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.Offsets;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionManager;

import org.jetbrains.annotations.NotNull;

public class GeneratedImageBuilderFactory {
	public GeneratedImageBuilder createGeneratedImageBuilder(@NotNull RegionManager regionManager,
	                                                         @NotNull Offsets offsets) {
		return new GeneratedImageBuilder(regionManager, offsets);
	}
}
