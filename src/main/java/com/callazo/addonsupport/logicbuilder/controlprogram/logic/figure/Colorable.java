package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Both setters return the figure, so colour changes can be chained; none of the colours is ever
 * null.
 */
public interface Colorable
{
    /**
     * Never null, so callers may draw with it directly.
     */
    @NotNull Color getForeground();

    /**
     * Sets the foreground color of the associated figure.
     *
     * @param foreground the new foreground color
     * @return the associated figure, after applying the indicated color
     */
    @NotNull Colorable setForeground(@NotNull final Color foreground);

    /**
     * Never null, like getForeground.
     */
    @NotNull Color getBackground();

    /**
     * Sets the background color of the associated figure.
     *
     * @param background the new background color
     * @return the associated figure, after applying the indicated color
     */
    @NotNull Colorable setBackground(@NotNull final Color background);
}
