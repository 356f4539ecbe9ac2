/*
 * Computes a control's new size when a given property changes, from the property ID, its possibly
 * null value, the control instance and an optional inherited style.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ValueChangeSizeCalculator<C extends ImmutableControlInstance>
{
    @NotNull
    Dimension calculateSizeOnPropertyValueChange(@NotNull String propertyOfInterest, @Nullable String propertyValue, @NotNull C controlInstance, @Nullable ControlStyle inheritedControlStyle);
}
