package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * A fill pattern: a small tile, drawn in a foreground and a background colour, that is repeated to
 * fill an area. The tile is anchored at the pattern's offset.
 */
public abstract class FillPattern implements Pattern
{
    /**
     * @param foreground colour of the pattern's lines or dots
     * @param background colour behind them; null leaves the background transparent
     * @return one tile of the pattern
     */
    public abstract BufferedImage getPattern(Color foreground, Color background);

    /**
     * Sets the graphics paint to the repeated tile, anchored at the offset.
     */
    public void setPatternPaint(Graphics2D g2d, Color foreground, Color background)
    {
        BufferedImage tile = getPattern(foreground, background);
        // A null offset anchors the tile at the origin.
        Point offSet = getOffSet();
        int x = offSet == null ? 0 : offSet.x;
        int y = offSet == null ? 0 : offSet.y;
        // TexturePaint repeats the tile from this anchor in every direction, so any fill lines up
        // on one grid. The anchor has the tile's size, so the tile is not scaled.
        g2d.setPaint(new TexturePaint(tile, new Rectangle(x, y, tile.getWidth(), tile.getHeight())));
    }

    /**
     * Fills a rectangle of the given size at the origin with the pattern, leaving the paint as it
     * was.
     */
    public void paint(Graphics2D g2d, Color foreground, Color background, Dimension patternDim)
    {
        // Only the paint is restored. The fill spans 0,0 to the given size in the current
        // transform.
        Paint oldPaint = g2d.getPaint();
        setPatternPaint(g2d, foreground, background);
        g2d.fillRect(0, 0, patternDim.width, patternDim.height);
        g2d.setPaint(oldPaint);
    }

    public String toString()
    {
        return getName();
    }
}
