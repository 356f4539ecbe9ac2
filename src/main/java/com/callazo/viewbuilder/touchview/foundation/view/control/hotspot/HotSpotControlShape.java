/*
 * Lists the shapes a hot spot's clickable area can take.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.hotspot;

public enum HotSpotControlShape
	{
		RECTANGLE, CIRCLE, POLYGON
	}
