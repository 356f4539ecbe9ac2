package com.callazo.green.addonsupport.viewbuilder.control.specification;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;

import java.awt.Dimension;
import java.awt.Graphics2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders instances of the control type to a Java2D context.
 */
public interface Renderer {

    /**
     * Renders a preview of the control instance.
     *
     * @param g the graphics context - the origin corresponds to the upper-left hand corner of the control's bounds.
     * @param controlInstance the instance to render
     * @param onScreenSize the on-screen size to use
     * @param style the style to use if styling is enabled; may be null
     */
    void renderPreview(@NotNull Graphics2D g, @NotNull final ImmutableControlInstance controlInstance,
                           @NotNull final Dimension onScreenSize, @Nullable ControlStyle style);
}
