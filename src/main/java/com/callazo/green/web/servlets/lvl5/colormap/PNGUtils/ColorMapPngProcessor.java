/*
 * Streams a PNG chunk by chunk. Only IHDR and PLTE are loaded into memory, checked and written
 * back; every other chunk is copied through byte for byte. IHDR gives the color type, and each
 * PLTE entry is replaced by the first matching ColorChange. Processing ends after IEND or when
 * processChunk returns false. A null output stream reads the image without writing it.
 */
package com.callazo.green.web.servlets.lvl5.colormap.PNGUtils;

import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;
import com.callazo.green.web.servlets.lvl5.colormap.ColorMapFileProcessor;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColorMapPngProcessor implements ColorMapFileProcessor {
    /**
     * Shared with subclasses; setColorChanges swaps in the caller's list.
     */
    List<ColorChange> colorTransforms = new ArrayList<>();
    /**
     * Starts as 3, indexed color, until IHDR is read. In IHDR data, width and height take four
     * bytes each and bit depth one, so byte 9 is the color type.
     */
    byte colorType = 3;

    public boolean handlesChunkType(String type) {
        if (type.equals("PLTE") || type.equals("IHDR")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean processChunk(PngChunk chunk) throws IOException
    {
        // IHDR comes first in a PNG, so colorType is set before any PLTE is checked against it.
        if (chunk.isType("IHDR")) {
            colorType = chunk.getData(9);
        }

        if (chunk.isType("PLTE")) {
            if (colorType != 3) {
                // A palette in a non-indexed image is refused, and the whole image fails.
                throw new IOException("Can't modify this png image's palette, it does not have a color palette defined");
            }
            int index = 0;
            // Entries are three bytes each and index counts entries, so dataIndex 6 is palette
            // entry 2.
            for (int dataIndex = 0; dataIndex < chunk.getData().length; dataIndex += 3) {
                int red = chunk.getData(dataIndex) & 0xff;
                int green = chunk.getData(dataIndex+1) & 0xff;
                int blue = chunk.getData(dataIndex+2) & 0xff;
                Color color = new Color(red, green, blue);
                Iterator iterator = colorTransforms.iterator();
                while (iterator.hasNext()) {
                    ColorChange colorTransform = (ColorChange)iterator.next();
                    // The first matching change wins and later ones are skipped for this entry.
                    if (colorTransform.match(index, color)) {
                        // Bytes are overwritten in place, so the chunk length never changes.
                        chunk.setData(dataIndex, (byte)colorTransform.getNewColor().getRed());
                        chunk.setData(dataIndex+1, (byte)colorTransform.getNewColor().getGreen());
                        chunk.setData(dataIndex+2, (byte)colorTransform.getNewColor().getBlue());

                        // out of this loop, color has been found in the list
                        break;
                    }
                }
                index++;
            }
        }
        // Always true here, so the read loop goes on; a subclass returns false to stop early.
        return true;
    }

    /**
     * Adds to whatever list is current, which after setColorChanges is the caller's own list.
     */
    public void addColorChange(int index, Color oldColor, Color newColor) {
        colorTransforms.add(new ColorChange(index, oldColor, newColor));
    }

    @Override
    public void setColorChanges(List<ColorChange> changes)
    {
        // A null list becomes an empty one so the palette loop runs with no matches; any other
        // list is kept by reference, not copied.
        if (changes == null) {
            changes = new ArrayList<>(0);
        }
        colorTransforms = changes;
    }

    @Override
    public String getContentType() {
        return "image/png";
    }

    @Override
    public void processImage(InputStream in, OutputStream out)
            throws IOException
    {
        processSignature(in, out);
        boolean load = true;
        while (load) {
            PngChunk chunk = readChunkMetaData(in);
            if (handlesChunkType(chunk.getType())) {
                readChunkData(chunk, in);
                // The chunk is written after processChunk so the output carries the rewritten
                // palette.
                load = processChunk(chunk);
                writeChunk(out, chunk);
            } else {
                // stream it
                if (out != null) {
                    // A copied chunk has its length and type written back from the header just
                    // read, then length plus 4 bytes (data and CRC) are copied, so a 13-byte chunk
                    // copies 17 bytes.
                    out.write(get4bytesFromInt(chunk.getOriginalLength()));
                    out.write(chunk.type.getBytes());
                }
                for (int i = 0; i < chunk.getOriginalLength() + 4; i++) {
                    int b = in.read();
                    if (b < 0) {
                        throw new IOException("Unexpected end of file");
                    }
                    if (out != null) {
                        out.write(b);
                    }
                }
            }

            // Nothing after IEND is read.
            if (chunk.isType("IEND"))
                break;
        }
    }

    void processSignature(InputStream in, OutputStream out) throws IOException {
        byte[] PNG_SIG = { -119, 80, 78, 71, 13, 10, 26, 10 };
        byte[] sig = new byte[8];
        in.read(sig);
        for (int i = 0; i < sig.length; i++) {
            // Any byte that differs from the PNG signature throws before any output is written.
            if (sig[i] != PNG_SIG[i]) {
                throw new IOException("Not a valid png file");
            }
        }
        if (out != null) {
            out.write(sig);
        }
    }

    public PngChunk readChunkMetaData(InputStream in) throws IOException {
        byte[] fourBytes = new byte[4];

        PngChunk chunk = new PngChunk();

        //read length
        if (in.read(fourBytes) < 0) {
            throw new IOException("Unexpected end of file");
        }
        chunk.setOriginalLength(getIntFrom4bytes(fourBytes));

        //read type
        if (in.read(fourBytes) < 0) {
            throw new IOException("Unexpected end of file");
        }
        // The four type bytes become a string so they can be compared with names such as "IHDR".
        chunk.type = new String(fourBytes);

        return chunk;
    }

    public void readChunkData(PngChunk chunk, InputStream in) throws IOException {
        // read data
        chunk.data = new byte[chunk.getOriginalLength()];
        // The full data must arrive in one read, and a shorter read counts as end of file.
        if (in.read(chunk.getData()) < chunk.getOriginalLength()) {
            throw new IOException("Unexpected end of file");
        }

        // read crc
        byte[] fourBytes = new byte[4];
        if (in.read(fourBytes) < 0) {
            throw new IOException("Unexpected end of file");
        }
        // Kept on the chunk so writeChunk can write a CRC after the data.
        chunk.setOriginalCrc(getIntFrom4bytes(fourBytes));
    }

    public void writeChunk(OutputStream out, PngChunk chunk) throws IOException {
        // write length, type, data and crc
        if (out != null) {
            out.write(get4bytesFromInt(chunk.getLength()));
            out.write(chunk.getType().getBytes());
            out.write(chunk.getData());
            out.write(get4bytesFromInt(chunk.getCrc()));
        }
    }

    /**
     * Reads big-endian, so {0, 0, 0, 13} gives 13 and {0, 0, 1, 0} gives 256.
     */
    public static int getIntFrom4bytes(byte[] fourBytes) {
        return ((fourBytes[0] & 0xFF) << 24) + ((fourBytes[1] & 0xFF) << 16) + ((fourBytes[2] & 0xFF) << 8)
                + (fourBytes[3] & 0xFF);
    }

    /**
     * Same split as the version below, but it fills an array the caller supplies.
     */
    public static void get4bytesFromInt(int integer, byte[] fourBytes) {
        fourBytes[0] = (byte) ((integer & 0xFF000000) >>> 24);
        fourBytes[1] = (byte) ((integer & 0xFF0000) >>> 16);
        fourBytes[2] = (byte) ((integer & 0xFF00) >>> 8);
        fourBytes[3] = (byte) (integer & 0xFF);
    }

    /**
     * Inverse of getIntFrom4bytes: 13 gives {0, 0, 0, 13}, high byte first.
     */
    public static byte[] get4bytesFromInt(int integer) {
        byte[] fourBytes = new byte[4];
        fourBytes[0] = (byte) ((integer & 0xFF000000) >>> 24);
        fourBytes[1] = (byte) ((integer & 0xFF0000) >>> 16);
        fourBytes[2] = (byte) ((integer & 0xFF00) >>> 8);
        fourBytes[3] = (byte) (integer & 0xFF);
        return fourBytes;
    }
}
