/*
 * Renders a text value as a black seven-segment display image and writes it to the caller's stream
 * as PNG.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJTrace;
import com.callazo.green.toolscommon.characterdisplay.foundation.MultiSegmentCharacterUtility;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class CharacterDisplayHelper
{
    private static final CJTrace trace = new CJTrace(CharacterDisplayHelper.class);

    /**
     * The output stream is written but not closed; the caller owns it.
     */
    public void generateNewPNG(String value, OutputStream os) throws IOException
    {
        // generate buffered image
        BufferedImage pngImage = MultiSegmentCharacterUtility.generateFullSevenSegmentDisplayImage(value, Color.BLACK);
        // write PNG out to the output stream.
        ImageIO.write(pngImage, "png", os);
    }
}
