package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A row of a fixed number of segment characters showing a window of a text; a longer text is seen
 * a window at a time by moving the offset.
 */
public class MultiSegmentCharacterDisplay
{
    private final int characterCount;
    private final Color color;
    private final MultiSegmentCharacterRenderer renderer;
    private final float scale;
    private String text = "";

    public MultiSegmentCharacterDisplay(int characterCount, Color color, MultiSegmentCharacterRenderer renderer, float scale)
    {
        this.characterCount = characterCount;
        this.color = color;
        this.renderer = renderer;
        this.scale = scale;
    }

    public int getCharacterCount()
    {
        return characterCount;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // Null becomes "" so the length arithmetic below never meets null.
        this.text = text == null ? "" : text;
    }

    /**
     * @return the offsets a scrolling window can take: 1 if the text fits
     */
    public int getOffsetCount()
    {
        // A 10-character text in an 8-character display gives 3 offsets (0 to 2); a text of 8 or
        // fewer gives 1.
        return Math.max(1, text.length() - characterCount + 1);
    }

    public Dimension getSize()
    {
        Dimension character = renderer.getCharacterSize(scale);
        // Width is one character width times the character count; height is one character.
        return new Dimension(character.width * characterCount, character.height);
    }

    /**
     * Draws the characters from the offset on, as many as fit, top left at x, y.
     */
    public void paint(Graphics2D graphics, int x, int y, int offset)
    {
        // The character size is taken once per paint.
        Dimension character = renderer.getCharacterSize(scale);
        for (int i = 0; i < characterCount; i++)
        {
            int index = offset + i;
            // Positions outside the text, including those from a negative offset, draw as blanks,
            // so no offset makes paint fail.
            char c = index >= 0 && index < text.length() ? text.charAt(index) : ' ';
            renderer.render(graphics, c, x + i * character.width, y, scale, color);
        }
    }
}
