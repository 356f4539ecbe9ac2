/*
 * Holds a data attribute as a type byte, a must-understand flag and optional payload bytes, and
 * provides a shared secure-path instance plus a one-element list of it; toString renders all three
 * compactly.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DataAttribute {
    public static final byte TYPE_SECURE_PATH = 1;
    public static final byte TYPE_PROPRIETARY = 31;

    public static final DataAttribute SECURE_PATH = new DataAttribute(TYPE_SECURE_PATH, true);
    /**
     * List.of gives an unmodifiable list, so callers cannot add to this shared constant.
     */
    public static final List<DataAttribute> SECURE_PATH_LIST = List.of(DataAttribute.SECURE_PATH);

    public final byte type;
    public final boolean mustUnderstand;
    public final @Nullable byte[] data;

    public DataAttribute(byte type, boolean mustUnderstand) {
        // Leaves data null, which toString treats the same as an empty array.
        this(type, mustUnderstand, null);
    }

    public DataAttribute(byte type, boolean mustUnderstand, @Nullable byte[] data) {
        this.type = type;
        this.mustUnderstand = mustUnderstand;
        this.data = data;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(type);
        if (mustUnderstand) {
            result.append("/must");
        }
        if (data != null && data.length > 0) {
            result.append("/[");
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    result.append(' ');
                }
                // Masking with 0xff stops sign extension, so byte -1 prints as ff; no zero padding
                // is added, so 0x05 prints as 5. Example: type 1, must-understand, data {0x0A,
                // 0xFF} gives "1/must/[a ff]".
                result.append(Integer.toHexString(data[i] & 0xff));
            }
            result.append(']');
        }
        return result.toString();
    }

}
