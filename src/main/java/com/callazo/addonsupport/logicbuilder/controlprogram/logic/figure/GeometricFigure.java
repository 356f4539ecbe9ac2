package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import org.jetbrains.annotations.NotNull;

/**
 * A geometric figure has colours and both a fill and a line pattern; the setters return the figure
 * for chaining.
 */
public interface GeometricFigure extends Figure, Colorable
{
    /**
     * Never null.
     */
    @NotNull FillPattern getFillPattern();

    /**
     * Sets the fill pattern of the given geometric figure.
     *
     * @param newFillPattern the new fill pattern
     * @return the associated geometric figure after applying the new pattern
     */

    @NotNull GeometricFigure setFillPattern(@NotNull final FillPattern newFillPattern);

    /**
     * Never null.
     */
    @NotNull LinePattern getLinePattern();

    /**
     * Sets the line pattern of the given geometric figure.
     *
     * @param newLinePattern the new line pattern
     * @return the associated geometric figure after applying the new pattern
     */
    @NotNull GeometricFigure setLinePattern(@NotNull final LinePattern newLinePattern);
}
