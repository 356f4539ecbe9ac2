package com.callazo.salamander.foundation.project;

/**
 * A LonWorks mapping file of an equipment definition in a SAL: its file name and bytes.
 */
public class LonMapping {
    private final String fileName;
    private final byte[] data;

    public LonMapping(String fileName, byte[] data) {
        this.fileName = fileName;
        // The array is kept as given, so changes to it by the caller show through getData.
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}
