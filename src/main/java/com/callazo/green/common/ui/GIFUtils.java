package com.callazo.green.common.ui;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and rewrites the colour table of GIF images without decoding the pixels: the header,
 * the logical screen descriptor and the global colour table are read, colours can be changed, and
 * the image is written back with the rest of the data copied unchanged.
 */
public class GIFUtils
{
    /**
     * Holds only static members and nested classes; no instances.
     */
    private GIFUtils()
    {
    }

    /**
     * Input of a GIF image.
     */
    public static class GIFInputStream extends FilterInputStream
    {
        public GIFInputStream(InputStream in)
        {
            super(in);
        }

        /**
         * @throws EOFException if the data ends first
         */
        public void readFully(byte[] buffer) throws IOException
        {
            int offset = 0;
            while (offset < buffer.length)
            {
                // read may return fewer bytes than asked, so the loop goes on until the buffer is
                // full; a negative count means the stream ended.
                int count = read(buffer, offset, buffer.length - offset);
                if (count < 0)
                {
                    throw new EOFException("GIF data ends early");
                }
                offset += count;
            }
        }
    }

    /**
     * Output of a GIF image.
     */
    public static class GIFOutputStream extends FilterOutputStream
    {
        public GIFOutputStream(OutputStream out)
        {
            super(out);
        }

        /**
         * FilterOutputStream's own version of this method writes one byte at a time; this passes
         * the whole range to the underlying stream in one call.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException
        {
            out.write(buffer, offset, length);
        }
    }

    /**
     * The header and global colour table of a GIF image.
     */
    public static class GIFImage
    {
        /**
         * Width (2 bytes), height (2 bytes), packed flags, background colour index and pixel
         * aspect ratio.
         */
        private static final int SCREEN_DESCRIPTOR_SIZE = 7;

        /**
         * The signature and version, "GIF87a" or "GIF89a".
         */
        private final byte[] header = new byte[6];
        private final byte[] screenDescriptor = new byte[SCREEN_DESCRIPTOR_SIZE];
        private final byte[] colorTable;
        private final byte[] rest;

        /**
         * @param readAll whether to read the rest of the image now; else fastWrite copies it from
         *        the stream
         * @throws IOException if the data is not a GIF image or ends early
         */
        public GIFImage(GIFInputStream in, boolean readAll) throws IOException
        {
            in.readFully(header);
            // ISO-8859-1 maps each byte to one char, so the check compares bytes whatever the
            // default charset is.
            String signature = new String(header, "ISO-8859-1");
            if (!signature.equals("GIF87a") && !signature.equals("GIF89a"))
            {
                throw new IOException("Not a GIF image");
            }
            in.readFully(screenDescriptor);
            int packed = screenDescriptor[4] & 0xff;
            // Bit 7 of the packed byte says a global table follows; the low 3 bits N give 2^(N+1)
            // colours of 3 bytes each. For example, N = 7 gives 256 colours (768 bytes) and N = 0
            // gives 2 colours (6 bytes). With no table the array is empty and readFully reads
            // nothing.
            colorTable = (packed & 0x80) != 0 ? new byte[3 * (1 << ((packed & 7) + 1))] : new byte[0];
            in.readFully(colorTable);
            // Without readAll, the same stream must be passed to fastWrite, still positioned just
            // after the colour table.
            if (readAll)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                copy(in, buffer);
                rest = buffer.toByteArray();
            }
            else
            {
                rest = null;
            }
        }

        public int getWidth()
        {
            // Little-endian: bytes 0x40, 0x01 give 0x0140 = 320.
            return (screenDescriptor[0] & 0xff) | (screenDescriptor[1] & 0xff) << 8;
        }

        public int getHeight()
        {
            return (screenDescriptor[2] & 0xff) | (screenDescriptor[3] & 0xff) << 8;
        }

        /**
         * @return the number of colours of the global colour table
         */
        public int getColorCount()
        {
            return colorTable.length / 3;
        }

        public Color getColorAtIndex(int index)
        {
            return new Color(colorTable[3 * index] & 0xff, colorTable[3 * index + 1] & 0xff, colorTable[3 * index + 2] & 0xff);
        }

        /**
         * @return the first index of the colour in the global colour table, -1 if absent
         */
        public int getIndexOfColor(Color color)
        {
            for (int i = 0; i < getColorCount(); i++)
            {
                // getRGB includes alpha. Table colours are always opaque, so alpha is forced to
                // 0xff on the given colour, and it matches whatever its alpha is.
                if (getColorAtIndex(i).getRGB() == (color.getRGB() | 0xff000000))
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * @throws IndexOutOfBoundsException if the table has no such index
         */
        public void setColorAtIndex(int index, Color color)
        {
            if (index < 0 || index >= getColorCount())
            {
                throw new IndexOutOfBoundsException("No colour " + index + " in a table of " + getColorCount());
            }
            // Alpha is dropped. Values 128 to 255 are stored as negative bytes and read back with
            // & 0xff.
            colorTable[3 * index] = (byte) color.getRed();
            colorTable[3 * index + 1] = (byte) color.getGreen();
            colorTable[3 * index + 2] = (byte) color.getBlue();
        }

        /**
         * Writes the image: header and colour table as held here, then the rest of the data, read
         * now or copied from the stream the image was read from.
         */
        public void fastWrite(GIFOutputStream out, GIFInputStream in) throws IOException
        {
            // The order must match the read order. The descriptor is written unchanged, so its
            // table size still matches the table, whose length never changes.
            out.write(header, 0, header.length);
            out.write(screenDescriptor, 0, screenDescriptor.length);
            out.write(colorTable, 0, colorTable.length);
            if (rest != null)
            {
                out.write(rest, 0, rest.length);
            }
            else
            {
                // Copies from wherever the stream now stands to its end, so nothing else may have
                // read from it since the constructor.
                copy(in, out);
            }
            // Flushed so the whole image reaches the underlying stream before the method returns.
            out.flush();
        }

        private static void copy(InputStream in, OutputStream out) throws IOException
        {
            byte[] buffer = new byte[8192];
            int count;
            // Copies until the stream ends.
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
        }
    }
}
