/*
 * Builds the binary record for a password entry: setters fill the editable flag, size and name,
 * and write emits a fixed 26-byte block followed by the optional name. The name's offset is
 * derived from that same fixed size, so getSize and write must agree.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class that encapsulates what has to be compiled to create a BACview Password for a screen.
 *
 */
public class PasswordObject implements CompilerObject {
    private short editable;
    private short size;
    private char[] entryString;
    String name = "";

    /**
     * Fixed part emitted by write: 2-byte type, 4-byte name offset, 2-byte editable flag, 2-byte
     * size and 16 entry bytes, so 10 + 16 = 26.
     */
    private int initialSize = 26;

    public int getSize() {
        return (initialSize + name.length());
    }

    public PasswordObject() {
        entryString = new char[16];
    }

    @Override
    public void write(DataOutputStream data, int dataSize) {

        int nameOffset = 0;
        if (name.length() > 0) {
            nameOffset = BacviewCompiler.HEADER_DATA_SIZE + dataSize + initialSize;
        }

        try {
            data.writeShort(CompilerConstants.PASSWORD);     //    2
            data.writeInt(nameOffset);                        //    6
            data.writeShort(editable);                        //    8
            data.writeShort(size);                            //    10
            data.writeBytes(String.valueOf(entryString));
            if (name.length() > 0) {
                data.writeBytes(name);
            }

        } catch (IOException e) {
        }
    }

    public void setEditable(boolean isEditable) {
        if (isEditable) {
            editable = 1;
        } else {
            editable = 0;
        }

    }

    public void setSize(int size) {
        this.size = (short) size;

    }

    public void setName(String value) {
        if (value == null)
            this.name = "";
        else
            this.name = value + '\0';

        // A name "ab" becomes "ab\0" and then "ab\0\0", four bytes. A null name gives "", so write
        // emits offset 0 and no name bytes.
        this.name = ParseObject.makeStringEvenNumberOfBytes(this.name);
    }
}
