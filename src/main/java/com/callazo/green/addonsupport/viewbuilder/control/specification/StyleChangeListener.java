package com.callazo.green.addonsupport.viewbuilder.control.specification;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listener that receives a notification through
 * {@link #styleChanged(ImmutableControlInstance, ControlStyle) styleChanged()} when the style of a control changes.
 *
 *<p>For configuration, see {@link ControlSpecification}.</p>
 */
public interface StyleChangeListener <C extends ImmutableControlInstance>{

    /**
     * Invoked when the style of a control instance changes.
     *
     * @param control the control instance reference.
     * @param style the new style (may be null if no style has been defined).
     */
    public void styleChanged(@NotNull C control, @Nullable ControlStyle style);
}
