/*
 * Holds the values for one property; space and type are small integer codes, and -1 means not set.
 */
package com.callazo.green.gcp;

public class PropertyDescriptorImpl implements PropertyDescriptor {
    public int space = -1;  // PARAMETER or STATUS
    public int type = -1;  // REAL or BOOL
    public String path;
    public String value;
    public String text;

    public int getSpace() {
        return space;
    }

    /**
     * Maps 1 to PARAMETER and 2 to STATUS; anything else, including the unset -1, gives ???.
     */
    public String getSpaceAsString() {
        return space == 1 ? "PARAMETER" : space == 2 ? "STATUS" : "???";
    }

    public int getType() {
        return type;
    }

    public String getTypeAsString() {
        // Codes 1, 2 and 3 name REAL, BOOL and UNSIGNED32; any other code gives ???.
        return type == 1 ? "REAL" : type == 2 ? "BOOL" : type == 3 ? "UNSIGNED32" : "???";
    }

    public String getPath() {
        return path;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
