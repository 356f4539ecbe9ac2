package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * InputButtonObject converts button information to the compiled format.<br>
 * The format that is writen to disk is: <br>
 * type (short)
 * namePointer (int)
 * valuePointer (int)
 * softkey (short) - which softkey (if applicable) this input is linked to
 * buttonSubType (byte)
 * accessLevel (byte)
 * name (bytes to '\0' for string)
 * value (bytes to '\0' for string)
 */
public class InputButtonObject implements CompilerObject {
    private short softkey;		// which softkey (if applicable) this input is linked to
    private byte buttonSubType;// button sub type (see CompilerConstants)
    private byte accessLevel;	// access level
    private String name;		// name string
    private String value;		// value string
    private int initialSize;
	
    public InputButtonObject() {
        this.name = "";
        this.value = "";
        // 14 = short + 2 ints + short + 2 bytes, which must match the fixed part written in
        // write().
        this.initialSize = 14;
    }

    public int getSize() {
        return initialSize + name.length() + value.length();
    }

    public void write(DataOutputStream data, int dataSize) {
        int namePointer, valuePointer;

        if (name.length() > 0) {
            namePointer = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize;
        }
        else {
            namePointer = 0;
        }
        if (value.length() > 0) {
            // The value string is placed right after the name, so its pointer skips name.length().
            valuePointer = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize+name.length();
        }
        else {
            valuePointer = 0;
        }

        try {
            // The type field is always BUTTON (3), no matter which subtype is set.
            data.writeShort((short)CompilerConstants.BUTTON);
            data.writeInt(namePointer);
            data.writeInt(valuePointer);
            data.writeShort(softkey);
            data.writeByte(buttonSubType);
            data.writeByte(accessLevel);
            if (name.length() > 0) data.writeBytes(name);
            if (value.length() > 0) data.writeBytes(value);
        }
        catch (IOException e) {}
    }

    public void setSoftkey(int softkey) {
        this.softkey = (short)softkey;
    }
    public void setButtonSubType(int buttonSubType) {
        this.buttonSubType = (byte)buttonSubType;
    }
    public void setAccessLevel(int accessLevel) {
        this.accessLevel = (byte)accessLevel;
    }

    public void setName(String name) {
        if (name == null) {
            this.name = "";
        }
        else {
            this.name = name + "\0";
        }
        this.name = ParseObject.makeStringEvenNumberOfBytes(this.name);
    }

    public void setValue(String value) {
        if (value == null) {
            this.value = "";
        }
        else {
            this.value = value + "\0";
        }
        this.value = ParseObject.makeStringEvenNumberOfBytes(this.value);
    }
}
