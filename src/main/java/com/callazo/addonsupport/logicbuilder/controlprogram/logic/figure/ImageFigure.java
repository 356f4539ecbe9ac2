package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * Size can be set from a Rectangle or a Dimension; only the Dimension form is kept for new code.
 */
public interface ImageFigure extends Figure
{
    /**
     *
     * @param newBounds the new bounds of this image
     * @return this image figure
     * @deprecated use {@link #setSize(Dimension)}
     */

    @Deprecated
    @NotNull
    ImageFigure setSize(@NotNull final Rectangle newBounds);

    /**
     * Sets the size of the image as displayed in the logic.
     *
     * @param newSize the size to set for this image
     * @return this image figure, as changed
     */
    ImageFigure setSize(@NotNull final Dimension newSize);
}
