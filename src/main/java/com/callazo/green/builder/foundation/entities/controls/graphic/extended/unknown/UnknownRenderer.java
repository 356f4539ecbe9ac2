/*
 * Draws the preview for an unknown control: a red question mark centred in the given size, then a
 * white outline around the area. The renderer holds no state, so all its instances compare equal
 * and share one hash code.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnknownRenderer implements Renderer
{
    @Override
    public void renderPreview(@NotNull Graphics2D graphics, ImmutableControlInstance controlInstance, @NotNull Dimension size, @Nullable ControlStyle style)
    {
        int w = size.width;
        int h = size.height;

        String question = "?";

        FontMetrics metrics = graphics.getFontMetrics(graphics.getFont());

        Rectangle2D stringBounds = metrics.getStringBounds(question, graphics);

        // Half the area width minus half the text width. For example, a width of 20 and a text
        // width of 7 gives 10 - 3 = 7.
        int xOffset = (w / 2) - (int) (stringBounds.getWidth() / 2d);
        // Centres the text box vertically, then moves down to the baseline by adding the text
        // height and subtracting the descent. For example, a height of 20, text height of 15 and
        // descent of 3 gives 10 - 7 + 15 - 3 = 15.
        int yOffset = (h / 2) - (int) (stringBounds.getHeight() / 2d) + (int) stringBounds.getHeight() - metrics.getDescent();

        graphics.setColor(Color.red);

        graphics.drawString(question, xOffset, yOffset);

        graphics.setColor(Color.white);

        // Uses w - 1 and h - 1 because drawRect covers width + 1 by height + 1 pixels, so this
        // keeps the outline inside the area.
        graphics.drawRect(0, 0, w - 1, h - 1);
    }

    @Override
    public boolean equals(Object that)
    {
        boolean equal = false;

        // Exact class comparison, so a subclass instance is never equal to this one.
        if ((that != null) && (that.getClass() == getClass()))
        {
            equal = true;
        }

        return equal;
    }

    @Override
    public int hashCode()
    {
        // A constant value stays consistent with equals, which treats every instance of this class
        // as equal.
        return 13;
    }

    @Override
    public String toString()
    {
        return "Unknown Renderer";
    }
}
