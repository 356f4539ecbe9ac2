package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The start of the parse chain for a screen element. The object contains a list of attributes common to all
 * screen elements. It also contains a Compiler object that contains the attributes unique to each Screen Element
 * type.
 *
 */
public class ParseObject implements CompilerObject {

    private short token;
    private int offset;
    private int nextParseObjectOffset;
    CompilerObject subObject;

    public void setNextParseObjectOffset(int offset) {
        nextParseObjectOffset = offset;
    }

    private int initialSize = 10;

    /**
     * Ten bytes for this record's header: a 2-byte token and two 4-byte offsets, plus whatever the
     * sub-object reports.
     */
    public int getSize() {
        if (subObject != null)
            return initialSize + subObject.getSize();
        return initialSize;
    }

    public ParseObject(int aToken, int aOffset, CompilerObject subObject) {
        this.token = (short) aToken;
        this.offset = aOffset;
        this.subObject = subObject;
    }

    @Override
    public void write(DataOutputStream data, int dataSize) {

        try {
            data.writeShort(token);    // 2 
            // The header bytes are counted into dataSize so the sub-object can compute absolute
            // offsets for strings placed after its fixed part.
            dataSize += 2;
            data.writeInt(offset);        // 4
            dataSize += 4;
            data.writeInt(nextParseObjectOffset);    // 4
            dataSize += 4;
        } catch (IOException e) {
        }

        if (subObject != null)
            subObject.write(data, dataSize);
    }

    /**
     * Pads to an even length by appending one NUL, e.g. "AB\0" (3) becomes "AB\0\0" (4); even
     * input is returned unchanged.
     */
    public static String makeStringEvenNumberOfBytes(String stringData) {
        if (stringData.length() % 2 == 1)
            stringData += '\0';
        return stringData;
    }
}
