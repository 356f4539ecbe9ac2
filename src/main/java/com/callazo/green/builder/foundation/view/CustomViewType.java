/*
 * Ties each kind of custom touch view to the primer class that builds it and to the feature types
 * it supports. isMyType unwraps a view down to its CustomTouchView and checks whether the type
 * stored in its target device attributes is this constant. getMyType goes the other way, from a
 * primer instance back to its constant.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.viewbuilder.touchview.foundation.FeatureType;
import com.callazo.viewbuilder.touchview.foundation.view.CustomEquipmentTouchPrimer;
import com.callazo.viewbuilder.touchview.foundation.view.CustomSystemTouchPrimer;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchPrimer;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.PIC6TouchPrimer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum CustomViewType
{
    /** Indicates a view created from a PIC6 Touch resource file */
    PIC6(PIC6TouchPrimer.class, new HashSet<FeatureType>(Arrays.asList(FeatureType.Standard,FeatureType.Extension))),

    /** Indicates a view created for displaying equipment details on touch devices */
    EquipmentTouch(CustomEquipmentTouchPrimer.class, new HashSet<FeatureType>(Arrays.asList(FeatureType.Standard))),

    /** Indicates a view created for displaying ViewBuilder system view on touch devices */
    SystemTouch(CustomSystemTouchPrimer.class, new HashSet<FeatureType>(Arrays.asList(FeatureType.Standard)));

	/**
	 * Compared by exact class in getMyType, so a subclass of this primer does not match the
	 * constant.
	 */
	private Class<? extends CustomTouchPrimer> myPrimerClass = null;

    CustomViewType(Class<? extends CustomTouchPrimer> myPrimerClass, Set<FeatureType> supportedFeatures) {
        this.myPrimerClass = myPrimerClass;
        this.supportedFeatures = supportedFeatures;
    }

	public Class<? extends CustomTouchPrimer> getMyPrimerClass()
	{
		return myPrimerClass;
	}

	/**
	 * Only a TouchViewAdapter is unwrapped; any other View, or null, gives false.
	 */
	public boolean isMyType(View view)
	{
		if(view instanceof TouchViewAdapter)
		{
			TouchViewAdapter touchViewAdapter = (TouchViewAdapter)view;
			TouchView touchView = touchViewAdapter.getTouchView();
			return isMyType(touchView);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Enum constants are compared by identity, and anything that is not a CustomTouchView, null
	 * included, gives false.
	 */
	public boolean isMyType(TouchView touchView)
	{
		if(touchView instanceof CustomTouchView)
		{
			CustomTouchView customTouchView = (CustomTouchView)touchView;
			CustomViewType customViewType = customTouchView
				.getTargetDeviceAttributes().getCustomViewType();
			return customViewType == this;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Scans the constants in declaration order and returns the first whose primer class equals the
	 * runtime class, so a CustomEquipmentTouchPrimer gives EquipmentTouch. A subclass of a listed
	 * primer matches nothing and throws RuntimeException, and a null primer fails on getClass.
	 */
	public static CustomViewType getMyType(CustomTouchPrimer customTouchPrimer)
	{
		CustomViewType[] customViewTypes = CustomViewType.values();
		for(CustomViewType vt : customViewTypes)
		{
			if(customTouchPrimer.getClass() == vt.getMyPrimerClass())
			{
				return vt;
			}
		}
		throw new RuntimeException("CustomTouchPrimer '"+customTouchPrimer.getClass().getName()+"' not used by any CustomViewType enum!");
	}

	/**
	 * Filled by the constructor: PIC6 holds Standard and Extension, while the other two constants
	 * hold only Standard.
	 */
	private Set<FeatureType> supportedFeatures;

    /**
     * For example, EquipmentTouch.isSupportedFeature(FeatureType.Extension) returns false, while
     * PIC6 returns true.
     */
    public boolean isSupportedFeature(FeatureType featureType) {
       return supportedFeatures.contains(featureType);
    }
}
