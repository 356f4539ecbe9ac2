/*
 * Contract for one piece of an image association, identified by its PartType. Besides hit testing,
 * an enabled flag and an editor preview, each part takes part in two rendering passes, variable
 * color and foreground, and each pass offers a sizing method and a drawing method.
 */
package com.callazo.green.builder.foundation.association.parts;

import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface AssociationPart
{
    PartType getType();

    boolean contains(@NotNull Point point);

    void paintEditorPreview(Graphics2D g, Locale popUpLabelLanguage);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isDrawnOnVariableColorImage();

    void sizeToAccommodateVariableColor(SmallestRectangle smallestMapableRectangle);

    void drawOnVariableColor(BufferedImage canvas, Point offsetFromOriginal, Color associationColor);

    boolean requiresForegroundImage(Rectangle mapableRectangle);

    void sizeToAccommodateForeground(SmallestRectangle smallestMapableRectangle);

    void drawOnForegroundImage(Graphics2D g, BufferedImage variableColor, Point offsetFromOriginal);
}
