/*
 * Keeps one RegionBuilder per link ID for its lifetime. The builder is created through the factory
 * on first request, and the same one is returned after that, so every caller naming a link ID
 * shares its builder. Building goes through each builder's cached build(), so a builder reached
 * twice yields the same Region object.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.colormap.Region;
import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.Offsets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class RegionManager {
	private Map<String, RegionBuilder> regionBuilders = new HashMap<>();
	private RegionBuilderFactory regionBuilderFactory;

	public RegionManager(@NotNull RegionBuilderFactory regionBuilderFactory) {
		this.regionBuilderFactory = regionBuilderFactory;
	}

	public RegionBuilder getRegionBuilder(@NotNull String linkID) {
		RegionBuilder regionBuilder = regionBuilders.get(linkID);
		if (regionBuilder == null) {
			regionBuilder = regionBuilderFactory.createRegionBuilder(linkID);
			regionBuilders.put(linkID, regionBuilder);
		}
		return regionBuilder;
	}

	public List<Region> buildAllRegions(@NotNull Offsets offsets) {
		// The order follows HashMap iteration, which is unspecified and not the order in which
		// link IDs were first requested.
		return buildRegions(regionBuilders.values(), offsets);
	}

	public List<Region> buildRegions(@NotNull Collection<RegionBuilder> builders, @NotNull Offsets offsets) {
		// The result keeps the order of the given builders. A builder listed twice gives the same
		// Region twice.
		return builders.stream()
				.map(regionBuilder -> regionBuilder.build(offsets))
				.collect(Collectors.toList());
	}
}
