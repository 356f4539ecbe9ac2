/*
 * Builds a 256-slot palette as four byte rows (red, green, blue and alpha), in the form
 * IndexColorModel takes.
 */
package com.callazo.green.builder.foundation.association.serialization;

import java.awt.Color;

public class IndexedColorPaletteGenerator {

    /**
     * The given colors fill slots from 0 in order, and every later slot is opaque black; at most
     * 256 colors fit.
     */
    public byte[][] generateIndexedColorPaletteByteArray(Color[] colors)
    {
        byte[][] colorBytes = new byte[4][256];
        populateArrayWithColors(colors, colorBytes);

        populateRemainingWithBlack(colorBytes, colors.length);

        return colorBytes;
    }

    private void populateArrayWithColors(Color[] colors, byte[][] colorBytes) {
        for(int index = 0; index < colors.length; index++)
        {
            Color color = colors[index];

            colorBytes[0][index] = (byte) (color.getRed() & 0xff);
            colorBytes[1][index] = (byte) (color.getGreen() & 0xff);
            colorBytes[2][index] = (byte) (color.getBlue() & 0xff);
            // Alpha is copied as it is, so a transparent color stays transparent in the palette.
            colorBytes[3][index] = (byte) (color.getAlpha());
        }
    }

    private void populateRemainingWithBlack(byte[][] colorBytes, int startingIndex) {
        for (int index = startingIndex; index < 256; index++)
        {
            Color color = Color.black;

            colorBytes[0][index] = (byte) (color.getRed() & 0xff);
            colorBytes[1][index] = (byte) (color.getGreen() & 0xff);
            colorBytes[2][index] = (byte) (color.getBlue() & 0xff);
            colorBytes[3][index] = (byte) (color.getAlpha() & 0xff);
        }
    }
}
