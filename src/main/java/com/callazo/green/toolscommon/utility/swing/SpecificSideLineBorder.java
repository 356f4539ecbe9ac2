/*
 * Paints solid bars of one color and thickness along the chosen sides of a component only. The
 * insets it reports match those sides, so content is laid out clear of the drawn sides and up
 * against the others.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A line border drawn only on the chosen sides.
 */
public class SpecificSideLineBorder extends AbstractBorder
{
    private final Color color;
    private final int thickness;
    private final boolean top;
    private final boolean left;
    private final boolean bottom;
    private final boolean right;

    public SpecificSideLineBorder(Color color, int thickness, boolean top, boolean left, boolean bottom, boolean right)
    {
        this.color = color;
        this.thickness = thickness;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color old = g.getColor();
        g.setColor(color);
        // Each side is filled across the full width or height, so a corner where two chosen sides
        // meet is painted by both.
        if (top)
            g.fillRect(x, y, width, thickness);
        if (bottom)
            g.fillRect(x, y + height - thickness, width, thickness);
        if (left)
            g.fillRect(x, y, thickness, height);
        if (right)
            g.fillRect(x + width - thickness, y, thickness, height);
        // The previous color is restored so later painting with the same Graphics is unaffected.
        g.setColor(old);
    }

    public Insets getBorderInsets(Component c)
    {
        return new Insets(top ? thickness : 0, left ? thickness : 0, bottom ? thickness : 0, right ? thickness : 0);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        // This overload fills the caller's Insets object in place and returns it.
        insets.set(top ? thickness : 0, left ? thickness : 0, bottom ? thickness : 0, right ? thickness : 0);
        return insets;
    }
}
