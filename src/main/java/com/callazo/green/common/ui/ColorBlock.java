/*
 * Swing component painting a fixed-size swatch, a colour-filled rectangle with a black border,
 * redrawn when its colour changes.
 */
package com.callazo.green.common.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A small rectangle filled with a colour and outlined in black, as in colour pickers.
 */
public class ColorBlock extends JComponent
{
    private Color color;

    public ColorBlock()
    {
        this(Color.white, new Dimension(20, 20));
    }

    public ColorBlock(Color color, Dimension size)
    {
        this.color = color;
        // Preferred, minimum and maximum sizes are equal, so layouts that honour them never
        // stretch the swatch.
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        // Minus one keeps the outline inside the component: a 20-pixel block draws its border from
        // 0 to 19.
        int width = getWidth() - 1;
        int height = getHeight() - 1;
        // A null colour leaves the inside unpainted and draws only the outline.
        if (color != null)
        {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        }
        g.setColor(Color.black);
        g.drawRect(0, 0, width, height);
    }
}
