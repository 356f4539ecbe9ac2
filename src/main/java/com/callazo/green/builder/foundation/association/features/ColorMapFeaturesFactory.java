/*
 * Decides which color-map features a view supports, based only on the view's class. An
 * ExpressAreaView gets only Ovals. Any other view, including a null one, gets Labels,
 * NavigationRegions, VariableColorRegions, Overlay and ScaledMerge, a set that leaves out Ovals.
 */
package com.callazo.green.builder.foundation.association.features;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ColorMapFeaturesFactory
{
	public ColorMapFeaturesFactory()
	{
	}

	public ColorMapFeatures create(View view)
	{
		List<ColorMapFeatures.Feature> supportedFeatures;

		// The instanceof test is false for null, so a null view gets the full feature set.
		boolean supportsFullColorMap = !isIVu(view);

		if(supportsFullColorMap)
		{
			supportedFeatures = getFullColorMapFeatures();
		}
		else
		{
			supportedFeatures = getIVuColorMapFeatures();
		}

		// EnumSet.copyOf on a plain collection throws if the collection is empty. Both branches
		// build a non-empty list, and the copy gives the new ColorMapFeatures its own set.
		return new ColorMapFeatures(EnumSet.copyOf(supportedFeatures));
	}

	/**
	 * A single-entry list, so ExpressAreaView views can offer Ovals only.
	 */
	private List<ColorMapFeatures.Feature> getIVuColorMapFeatures()
	{
		List<ColorMapFeatures.Feature> supportedFeatures = new ArrayList<ColorMapFeatures.Feature>();
		supportedFeatures.add(ColorMapFeatures.Feature.Ovals);
		return supportedFeatures;
	}

	/**
	 * Five features, none of which is Ovals, so no view is given Ovals together with these.
	 */
	private List<ColorMapFeatures.Feature> getFullColorMapFeatures()
	{
		List<ColorMapFeatures.Feature> supportedFeatures = new ArrayList<ColorMapFeatures.Feature>();
		supportedFeatures.add(ColorMapFeatures.Feature.Labels);
		supportedFeatures.add(ColorMapFeatures.Feature.NavigationRegions);
		supportedFeatures.add(ColorMapFeatures.Feature.VariableColorRegions);
		supportedFeatures.add(ColorMapFeatures.Feature.Overlay);
		supportedFeatures.add(ColorMapFeatures.Feature.ScaledMerge);
		return supportedFeatures;
	}

	private boolean isIVu(View view)
	{
		return (view instanceof ExpressAreaView);
	}
}
