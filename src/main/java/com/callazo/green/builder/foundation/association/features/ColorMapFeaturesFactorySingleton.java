/*
 * Holds one shared ColorMapFeaturesFactory, created when the class is initialized, for all
 * callers.
 */
package com.callazo.green.builder.foundation.association.features;

public class ColorMapFeaturesFactorySingleton
{
	/**
	 * The factory keeps no state between calls, so sharing one instance needs no locking.
	 */
	private static final ColorMapFeaturesFactory COLOR_MAP_FEATURES_FACTORY = new ColorMapFeaturesFactory();

	public static ColorMapFeaturesFactory getColorMapFeaturesFactory()
	{
		return COLOR_MAP_FEATURES_FACTORY;
	}
}
