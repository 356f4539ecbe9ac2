package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * HotKeyObject converts hotkey information to the compiled format.<br>
 * The format that is writen to disk is: <br>
 * typeCode (byte)
 * accessLevel (byte)
 * preDefinedScreenCode (short)
 * hotkeyNumber (short)
 * screenDataPointer (uint)
 * hotkeyLabelTextPointer (int) always set to NULL
 * maskedVariableErrorStringPointer (int) always set to NULL
 */
public class HotKeyObject implements CompilerObject {
    private byte typeCode;    // part of data structure...
    private byte accessLevel;    // access level
    private short preDefinedScreenCode;
    private short hotkeyNumber;    // which hotkey
    private int screenDataPointer;    // pointer to the anchor's data
    /**
     * 18 bytes = 2 bytes + 2 shorts + 3 ints, which matches write().
     */
    private int initialSize = 18;

    public HotKeyObject(int hotkeyNumber, int accessLevel, int predefinedScreenCode, int screenDataPointer) {
        // HOTKEY is 19, so the narrowing cast to byte keeps its value.
        this.typeCode = (byte) CompilerConstants.HOTKEY;
        this.hotkeyNumber = (short) hotkeyNumber;
        this.accessLevel = (byte) accessLevel;
        this.preDefinedScreenCode = (short) predefinedScreenCode;
        this.screenDataPointer = screenDataPointer;
    }

    public int getSize() {
        return initialSize;
    }

    public void write(DataOutputStream data, int dataSize) {
        try {
            data.writeByte(typeCode);                    // part of data structure...
            data.writeByte(accessLevel);                // access level
            data.writeShort(preDefinedScreenCode);
            data.writeShort(hotkeyNumber);                // which hotkey
            data.writeInt(screenDataPointer);            // pointer to the anchor's data
            // Both trailing pointers are always zero.
            data.writeInt(0);                            // label text pointer
            data.writeInt(0);                            // masked variable error string pointer
        }
        catch (IOException e) {
        }
    }
}
