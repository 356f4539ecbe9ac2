/*
 * Tells where a control goes in the palette: a placement plus an anchor, given as a built-in
 * control or a control name with an optional add-on.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification;

import com.callazo.green.addonsupport.viewbuilder.control.palette.BuiltInControl;
import com.callazo.green.addonsupport.viewbuilder.control.palette.PalettePlacement;

public interface PalettePlacementProvider {

    String getAnchorAddonName();

    String getAnchorControl();

    BuiltInControl getBuiltInAnchorControl();

    PalettePlacement getPlacement();

}
