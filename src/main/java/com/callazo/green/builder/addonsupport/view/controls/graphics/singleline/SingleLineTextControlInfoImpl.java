/*
 * Describes a single-line text control bound to a microblock property and reports a fixed type
 * name.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.singleline;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.SingleLineTextControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractMicroblockBasedControlInfo;

import java.awt.Rectangle;

/**
 * A single-line text control read from a view file.
 */
public class SingleLineTextControlInfoImpl extends AbstractMicroblockBasedControlInfo implements SingleLineTextControlInfo {
    /**
     * The bounds, z-order, microblock path, property and editable flag are all kept by the base
     * class.
     */
    public SingleLineTextControlInfoImpl(Rectangle bounds, int zOrder, String microblockPath, String property, boolean isEditable) {
        super(bounds, zOrder, microblockPath, property, isEditable);
    }

    @Override
    public String getType() {
        // A fixed label that does not depend on the constructor arguments.
        return "Single Line Text";
    }
}
