package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Draws one character of a segment display.
 */
public interface MultiSegmentCharacterRenderer
{
    /**
     * @return the room one character takes at the scale, spacing included
     */
    public Dimension getCharacterSize(float scale);

    /**
     * Draws the character with its top left corner at x, y.
     */
    public void render(Graphics2D graphics, char character, int x, int y, float scale, Color color);
}
