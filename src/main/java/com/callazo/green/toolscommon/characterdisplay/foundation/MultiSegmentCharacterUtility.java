package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Makes images of segment displays.
 */
public class MultiSegmentCharacterUtility
{
    private MultiSegmentCharacterUtility()
    {
    }

    /**
     * @return an image (transparent background) of the whole text in seven-segment characters, at
     * least one character wide
     */
    public static BufferedImage generateFullSevenSegmentDisplayImage(String text, Color color)
    {
        String value = text == null ? "" : text;
        // At least one character wide, so a null or empty text still gives a display of one blank
        // character.
        MultiSegmentCharacterDisplay display = new MultiSegmentCharacterDisplay(Math.max(1, value.length()), color, new SevenSegmentCharacterRenderer(), 1.0f);
        display.setText(value);
        Dimension size = display.getSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try
        {
            // Offset 0 draws from the first character. The display has one place per character, so
            // the whole text fits without scrolling.
            display.paint(graphics, 0, 0, 0);
        }
        finally
        {
            // Done in finally so the graphics are released even if painting throws.
            graphics.dispose();
        }
        return image;
    }
}
