package com.callazo.green.common.ui;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A colour of the global colour table is found and replaced, and the rest of the image is copied
 * unchanged.
 */
class GIFUtilsTest {

    // header, 1x1 screen with a 2-colour global table (red, blue), then a trailer byte
    private static final byte[] IMAGE = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 255, 0, 0, 0, 0, (byte) 255, 0x3b};

    @Test
    void replacesColourAndCopiesTheRest() throws Exception {
        GIFUtils.GIFInputStream in = new GIFUtils.GIFInputStream(new ByteArrayInputStream(IMAGE));
        GIFUtils.GIFImage image = new GIFUtils.GIFImage(in, false);
        // The index into the global colour table, or -1 when the colour is absent.
        assertEquals(1, image.getIndexOfColor(Color.BLUE));
        assertEquals(-1, image.getIndexOfColor(Color.GREEN));
        image.setColorAtIndex(1, Color.GREEN);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // fastWrite reads the rest of the image from the input stream, so everything after the
        // table must come through byte for byte.
        image.fastWrite(new GIFUtils.GIFOutputStream(bytes), in);
        byte[] expected = IMAGE.clone();
        // Colour 1 starts at 16: 6 bytes of header, 7 of screen descriptor and colour 0's 3 bytes
        // come first. Only these three bytes change, to green.
        expected[16] = 0;
        expected[17] = (byte) 255;
        expected[18] = 0;
        assertArrayEquals(expected, bytes.toByteArray());
    }

    @Test
    void refusesDataThatIsNotGif() {
        // Data without the GIF signature throws IOException from the constructor.
        assertThrows(IOException.class, () -> new GIFUtils.GIFImage(new GIFUtils.GIFInputStream(new ByteArrayInputStream("PNG.....".getBytes())), false));
    }
}
