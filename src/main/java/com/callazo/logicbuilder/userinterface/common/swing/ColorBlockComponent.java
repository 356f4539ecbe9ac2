package com.callazo.logicbuilder.userinterface.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Paints a block in the foreground color, inset from the component edges by the border width,
 * and outlines it in gray.
 */
public class ColorBlockComponent extends JComponent
{
    /**
     * A width of 0 fills the whole component. Widths over half the size give negative extents, and
     * then nothing is painted.
     */
    private int borderWidth = 2;

    public ColorBlockComponent()
    {
    }

    public ColorBlockComponent(Color foregroundColor)
    {
        setForeground(foregroundColor);
    }

    /**
     * @param borderWidth the separation between the component edge and the painted block
     */
    public void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Dimension d = getSize();
        // Example: a 20x10 component with the default border of 2 gives a 16x6 block at position
        // (2,2).
        int doubleBorderWidth = 2*borderWidth;

        g.setColor(getForeground());
        g.fillRect(borderWidth, borderWidth, d.width - (doubleBorderWidth), d.height - (doubleBorderWidth));

        g.setColor(Color.gray);
        g.drawRect(borderWidth, borderWidth, d.width - (doubleBorderWidth), d.height - (doubleBorderWidth));

    }
}
