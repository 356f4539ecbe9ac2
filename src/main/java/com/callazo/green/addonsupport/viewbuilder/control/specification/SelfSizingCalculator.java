package com.callazo.green.addonsupport.viewbuilder.control.specification;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>A calculator that determines the on-screen size of an instance of a control.</p>
 */
public interface SelfSizingCalculator<C extends ImmutableControlInstance> {
    /**
     * Returns the size to be used to size an on-screen instance of your control.
     *
     * @param controlInstance the control instance reference.
     * @param style the style to use if styling is enabled (see {@link ControlSpecification#hasStylingSupport()}); may be null
     * @return the size.
     */
    @NotNull
    public Dimension calculateSize(@NotNull final C controlInstance, @Nullable ControlStyle style);
}
