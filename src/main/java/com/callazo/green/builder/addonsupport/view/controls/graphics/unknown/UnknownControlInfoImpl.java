package com.callazo.green.builder.addonsupport.view.controls.graphics.unknown;

import com.callazo.green.addonsupport.viewbuilder.view.graphics.UnknownControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfo;

import java.awt.Rectangle;

/**
 * A control of a type add-ons are not told about: only its bounds and z-order.
 */
public class UnknownControlInfoImpl extends AbstractControlInfo implements UnknownControlInfo {
    public UnknownControlInfoImpl(Rectangle bounds, int zOrder) {
        // Only placement is kept, since add-ons are not told about this control's type.
        super(bounds, zOrder);
    }

    @Override
    public String getType() {
        // Every control without a known type reports this same name.
        return "Unknown";
    }
}
