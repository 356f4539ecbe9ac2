/*
 * Turns a character into a set of lit segments and draws each lit segment as a filled rectangle.
 * getSegments maps the character to a bit mask, and render tests each bit against the mask.
 * Segment thickness and length scale with the given factor. getCharacterSize reports the cell each
 * character occupies, spacing included.
 */
package com.callazo.green.toolscommon.characterdisplay.foundation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Draws characters with seven segments: a (top), b (top right), c (bottom right), d (bottom),
 * e (bottom left), f (top left), g (middle). Characters that seven segments cannot show are
 * drawn blank.
 */
public class SevenSegmentCharacterRenderer implements MultiSegmentCharacterRenderer
{
    /**
     * Each segment is a distinct power of two, so a character is the OR of its segments and each
     * one is tested with AND; '7' is A|B|C = 7.
     */
    private static final int A = 1, B = 2, C = 4, D = 8, E = 16, F = 32, G = 64;

    /**
     * Sizes in pixels at scale 1.
     */
    private static final int SEGMENT_LENGTH = 10;
    private static final int SEGMENT_THICKNESS = 2;
    private static final int SPACING = 4;

    /**
     * @return the segments lit for the character (0 for none)
     */
    public static int getSegments(char character)
    {
        // Several characters share one pattern; '0', 'O' and 'D' all light the six outer segments.
        // Any character not listed falls to default and gets mask 0, so nothing is drawn for it.
        switch (character)
        {
            case '0': case 'O': case 'D': return A | B | C | D | E | F;
            case '1': case 'l': return B | C;
            case '2': case 'Z': case 'z': return A | B | D | E | G;
            case '3': return A | B | C | D | G;
            case '4': return B | C | F | G;
            case '5': case 'S': case 's': return A | C | D | F | G;
            case '6': return A | C | D | E | F | G;
            case '7': return A | B | C;
            case '8': case 'B': return A | B | C | D | E | F | G;
            case '9': case 'g': return A | B | C | D | F | G;
            case 'A': case 'a': return A | B | C | E | F | G;
            case 'b': return C | D | E | F | G;
            case 'C': return A | D | E | F;
            case 'c': return D | E | G;
            case 'd': return B | C | D | E | G;
            case 'E': case 'e': return A | D | E | F | G;
            case 'F': case 'f': return A | E | F | G;
            case 'G': return A | C | D | E | F;
            case 'H': return B | C | E | F | G;
            case 'h': return C | E | F | G;
            case 'I': case 'i': return E | F;
            case 'J': case 'j': return B | C | D | E;
            case 'L': return D | E | F;
            case 'n': case 'N': return C | E | G;
            case 'o': return C | D | E | G;
            case 'P': case 'p': return A | B | E | F | G;
            case 'q': case 'Q': return A | B | C | F | G;
            case 'r': case 'R': return E | G;
            case 't': case 'T': return D | E | F | G;
            case 'U': case 'V': return B | C | D | E | F;
            case 'u': case 'v': return C | D | E;
            case 'y': case 'Y': return B | C | D | F | G;
            case '-': return G;
            case '_': return D;
            case '=': return D | G;
            default: return 0;
        }
    }

    public Dimension getCharacterSize(float scale)
    {
        // At scale 1 the cell is 10+4+4 = 18 wide and 20+6+4 = 30 high. Each total is rounded once
        // after scaling.
        return new Dimension(Math.round((SEGMENT_LENGTH + 2 * SEGMENT_THICKNESS + SPACING) * scale),
                Math.round((2 * SEGMENT_LENGTH + 3 * SEGMENT_THICKNESS + SPACING) * scale));
    }

    public void render(Graphics2D graphics, char character, int x, int y, float scale, Color color)
    {
        int segments = getSegments(character);
        // Both values are kept at least 1, so small scales still draw something; at scale 0.1 the
        // thickness rounds from 0.2 to 0 and is raised to 1.
        int t = Math.max(1, Math.round(SEGMENT_THICKNESS * scale));
        int l = Math.max(1, Math.round(SEGMENT_LENGTH * scale));
        graphics.setColor(color);
        // Horizontal segments start at x+t, leaving room for the vertical ones. They sit at y,
        // y+t+l and y+2t+2l; at scale 1 that is y, y+12 and y+24.
        if ((segments & A) != 0) graphics.fillRect(x + t, y, l, t);
        // Upper verticals start at y+t and lower ones at y+2t+l, so they meet the middle bar
        // without overlapping it.
        if ((segments & B) != 0) graphics.fillRect(x + t + l, y + t, t, l);
        if ((segments & C) != 0) graphics.fillRect(x + t + l, y + 2 * t + l, t, l);
        if ((segments & D) != 0) graphics.fillRect(x + t, y + 2 * t + 2 * l, l, t);
        if ((segments & E) != 0) graphics.fillRect(x, y + 2 * t + l, t, l);
        if ((segments & F) != 0) graphics.fillRect(x, y + t, t, l);
        if ((segments & G) != 0) graphics.fillRect(x + t, y + t + l, l, t);
    }
}
