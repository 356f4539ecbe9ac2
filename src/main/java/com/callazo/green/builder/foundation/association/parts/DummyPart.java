/*
 * A do-nothing association part, shared through one singleton instance. It reports the Dummy type,
 * contains no point, is always disabled, needs no foreground image and draws nothing in either
 * pass, so holding it has no effect on hit testing or rendering.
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

public class DummyPart implements AssociationPart
{
    public static final DummyPart SINGLETON = new DummyPart();

    @Override
    public PartType getType()
    {
        return PartType.Dummy;
    }

    @Override
    public boolean contains(@NotNull Point indexPoint)
    {
        // Returns false for every point, so hit tests never select this part.
        return false;
    }

    @Override
    public void paintEditorPreview(Graphics2D g, Locale popUpLabelLanguage)
    { }

    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled)
    { }

    @Override
    public boolean isDrawnOnVariableColorImage()
    {
        return false;
    }

    @Override
    public void sizeToAccommodateVariableColor(SmallestRectangle smallestMapableRectangle)
    { }

    @Override
    public void drawOnVariableColor(BufferedImage canvas, Point offsetFromOriginal, Color associationColor)
    { }

    @Override
    public boolean requiresForegroundImage(Rectangle mapableRectangle)
    {
        return false;
    }

    @Override
    public void sizeToAccommodateForeground(SmallestRectangle smallestMapableRectangle)
    { }

    @Override
    public void drawOnForegroundImage(Graphics2D g, BufferedImage variableColor, Point offsetFromOriginal)
    { }
}
