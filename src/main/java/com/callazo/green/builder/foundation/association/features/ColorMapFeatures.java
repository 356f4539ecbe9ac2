/*
 * Holds a set of color-map feature flags and answers whether a given feature is supported.
 */
package com.callazo.green.builder.foundation.association.features;

import java.util.EnumSet;

public class ColorMapFeatures
{
	public static enum Feature
	{
		Ovals,
		VariableColorRegions,
		NavigationRegions,
		Labels,
		Overlay,
		ScaledMerge
	}

	private EnumSet<Feature> supportedFeatures;

	/**
	 * The given set is stored as is, so later changes the caller makes to it show through
	 * supports.
	 */
	public ColorMapFeatures(EnumSet<Feature> supportedFeatures)
	{
		this.supportedFeatures = supportedFeatures;
	}

	public boolean supports(Feature feature)
	{
		return supportedFeatures.contains(feature);
	}
}
