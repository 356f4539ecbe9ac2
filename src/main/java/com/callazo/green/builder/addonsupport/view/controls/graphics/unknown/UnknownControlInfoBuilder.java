/*
 * Builds the control info for an unknown control, holding only the inherited bounds and zOrder
 * values.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.unknown;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.builder.addonsupport.view.controls.graphics.AbstractControlInfoBuilder;

public class UnknownControlInfoBuilder extends AbstractControlInfoBuilder
{
    @Override
    public ControlInfo build()
    {
        return new UnknownControlInfoImpl(bounds, zOrder);
    }
}
