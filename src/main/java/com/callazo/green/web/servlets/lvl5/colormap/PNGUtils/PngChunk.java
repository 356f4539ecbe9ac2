package com.callazo.green.web.servlets.lvl5.colormap.PNGUtils;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * One chunk of a PNG file: its 4-letter type, its data (when read) and the length and CRC it had
 * in the file. getLength and getCrc are computed from the current type and data, so a chunk whose
 * bytes were changed is written back with a matching CRC.
 */
public class PngChunk {
    /**
     * These are package-private so code in this package can fill them directly.
     */
    String type;
    byte[] data;
    private int originalLength;
    private int originalCrc;

    public String getType() {
        return type;
    }

    public boolean isType(String chunkType) {
        return chunkType.equals(type);
    }

    public byte[] getData() {
        return data;
    }

    public byte getData(int index) {
        // This throws when no data was read.
        return data[index];
    }

    public void setData(int index, byte value) {
        data[index] = value;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(int originalLength) {
        this.originalLength = originalLength;
    }

    public int getOriginalCrc() {
        return originalCrc;
    }

    public void setOriginalCrc(int originalCrc) {
        this.originalCrc = originalCrc;
    }

    /**
     * @return the length of the current data (the original length when no data was read)
     */
    public int getLength() {
        return data == null ? originalLength : data.length;
    }

    /**
     * @return the PNG CRC-32 over the type and the current data
     */
    public int getCrc() {
        // With no data there are no bytes to compute a CRC from, so the CRC read from the file is
        // returned.
        if (data == null) {
            return originalCrc;
        }
        CRC32 crc = new CRC32();
        // The PNG CRC covers the type bytes and then the data, but not the length. ISO-8859-1
        // gives one byte per type letter.
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        // The cast keeps the low 32 bits. A CRC above 0x7FFFFFFF becomes negative but keeps the
        // same bits when written as 4 bytes.
        return (int) crc.getValue();
    }
}
