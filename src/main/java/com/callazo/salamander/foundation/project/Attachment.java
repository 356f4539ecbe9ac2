package com.callazo.salamander.foundation.project;

/**
 * A file attached to an equipment definition in a SAL: its file name, a description and its bytes.
 */
public class Attachment {
    private final String name;
    private final String description;
    private final byte[] data;

    public Attachment(String name, String description, byte[] data) {
        this.name = name;
        this.description = description;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * This returns the stored array itself, not a copy, so a caller's changes show in the
     * attachment.
     */
    public byte[] getData() {
        return data;
    }
}
