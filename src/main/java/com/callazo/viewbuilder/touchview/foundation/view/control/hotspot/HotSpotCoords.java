/*
 * Lets a control expose its hot-spot shape and the integer coordinate list outlining it.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.hotspot;

import java.util.List;

public interface HotSpotCoords
{
	void setCoords(List<Integer> coords);
	List<Integer> getCoords();

	void setShape(HotSpotControlShape shape);
	HotSpotControlShape getShape();
}
