package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

public interface Pattern {
    /**
     *
     * @return The pattern key.
     * TODO: can this just be the "name"?
     */
    public String getKey();

    /**
     * Implementations set up the graphics paint so later fills use this pattern in the given
     * colours.
     */
    public void setPatternPaint(Graphics2D g2d, Color foreground, Color background);
    public void setOffSet(final Point offSet);
    public Point getOffSet();
    public String getName();   

    /**
     * @param g2d contains transform information
     * @param foreground pattern foreground color
     * @param background pattern background color
     * TODO: Note clear what the pattern dimensions are for.
     */
    public void paint(Graphics2D g2d, Color foreground, Color background, Dimension patternDim);

}
