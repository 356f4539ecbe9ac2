package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

/**
 * Fill pattern whose 8x8 tile is a fixed set of one pixel wide lines (a line from a point to
 * itself is a dot), drawn in the foreground over the background. As in the other patterns, a
 * missing foreground is drawn as a transparent version of the background.
 */
abstract class LinePattern extends FillPattern
{
    private Point offSet;

    /**
     * @return lines of the tile, each {x1, y1, x2, y2}
     */
    protected abstract int[][] getLines();

    public BufferedImage getPattern(Color foreground, Color background)
    {
        // Line coordinates must lie in 0 to 7; anything outside is clipped from the tile.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        // Src replaces pixels, alpha included, instead of blending, so a transparent foreground
        // cuts transparent lines through the background.
        g2.setComposite(AlphaComposite.Src);
        if (background != null)
        {
            g2.setColor(background);
            g2.fill(new Rectangle(0, 0, 8, 8));
            if (foreground == null)
            {
                // Alpha 0 makes the lines transparent; the colour channels never show.
                foreground = new Color(background.getBlue(), background.getGreen(), background.getRed(), 0);
            }
        }
        // Without a background the tile stays transparent around the lines, and a missing
        // foreground draws black.
        if (foreground == null)
        {
            foreground = Color.black;
        }
        g2.setColor(foreground);
        Line2D.Double line = new Line2D.Double();
        for (int[] points : getLines())
        {
            line.setLine(points[0], points[1], points[2], points[3]);
            g2.draw(line);
        }
        g2.dispose();
        return image;
    }

    public void setOffSet(Point offSet)
    {
        this.offSet = offSet;
    }

    public Point getOffSet()
    {
        return offSet;
    }
}
