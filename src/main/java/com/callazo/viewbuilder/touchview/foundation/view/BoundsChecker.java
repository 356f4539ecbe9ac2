/*
 * Declares one check: whether a rectangle lies within the relative authoring area.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import java.awt.Rectangle;

public interface BoundsChecker {

	public boolean withinRelativeAuthoringAreaBounds(Rectangle rectangle);


}
