package com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure;

import org.jetbrains.annotations.NotNull;

/**
 * Style setters return this figure so calls can be chained.
 */
public interface TextFigure extends Figure, Colorable
{
    @NotNull TextFigure setText(@NotNull final String newText);

    @NotNull String getText();

    @NotNull TextFigure setBold(final boolean isBold);

    boolean isBold();

    @NotNull TextFigure setItalic(final boolean isItalic);

    boolean isItalic();

    @NotNull TextFigure setVertical(final boolean isVertical);

    boolean isVertical();

    /**
     * Defines size of this text figure.
     *
     * @param newPointSize the new point size of the text
     * @return this figure
     */
    @NotNull TextFigure setSize(final int newPointSize);

    /**
     * Point size, as set through setSize.
     */
    int getSize();
}
