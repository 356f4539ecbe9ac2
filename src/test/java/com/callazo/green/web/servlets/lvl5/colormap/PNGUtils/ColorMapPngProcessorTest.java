/*
 * Writes a palette PNG chunk by chunk into memory, with a text chunk between the header and the
 * palette. It then runs PngIndexProcessor over the bytes with a null output to learn which palette
 * index holds an old colour.
 */
package com.callazo.green.web.servlets.lvl5.colormap.PNGUtils;

import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Reading a PNG's palette without writing the image (as the colour-map tag finds the palette index
 * of each old colour): chunks before the palette that are not decoded are skipped.
 */
class ColorMapPngProcessorTest
{
    private static void chunk(DataOutputStream png, String type, byte[] data) throws Exception
    {
        // Each chunk is its length, its four-letter type and its data, followed by four zero bytes
        // in the CRC field.
        png.writeInt(data.length);
        png.writeBytes(type);
        png.write(data);
        png.writeInt(0);
    }

    @Test
    void paletteIndexFoundAfterATextChunk() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(bytes);
        png.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        chunk(png, "tEXt", "Title\0Lamp".getBytes());
        chunk(png, "PLTE", new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        chunk(png, "IEND", new byte[0]);

        ColorChange blue = new ColorChange(ColorChange.NO_INDEX, Color.BLUE, Color.GREEN);
        PngIndexProcessor processor = new PngIndexProcessor();
        processor.setColorChanges(List.of(blue));
        processor.processImage(new ByteArrayInputStream(bytes.toByteArray()), null);
        // PLTE holds two three-byte entries and the second is pure blue, so the ColorChange
        // created with NO_INDEX now carries index 1.
        assertEquals(1, blue.getIndex());
    }
}
