package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MetaObject converts metadata to the compiled format.<br>
 * The format that is written to disk is: <br>
 * type (byte)
 * bNum (byte)
 * sNum1 (short)
 * sNum2 (short)
 * ulNum (uint)
 * pStr1 (int)
 * pStr2 (int)
 * str1 (bytes to '\0' for string)
 * str2 (bytes to '\0' for string)
 */
public class MetaObject implements CompilerObject {
    private byte typeCode;	// type of data that is being written
    private byte bNum;		// byte sized data
    private short sNum1;	// first short sized data
    private short sNum2;	// second short sized data
    /**
     * Held in a Java int, so values above 2^31-1 appear negative here while the bytes written stay
     * the same.
     */
    private int ulNum;		// unsigned long data
    private int pStr1;		// pointer to first string 
    private int pStr2;		// pointer to second string
    private String str1;	// first string
    private String str2;	// second string
    /**
     * 18 = 2 bytes + 2 shorts + 3 ints, which matches the fixed part written in write().
     */
    private int initialSize = 18;

    /**
     * These pointers are meaningful only after write(), which computes them; before that they read
     * 0.
     */
    public int getString1Pointer()
    {
        return(pStr1);
    }

    public int getString2Pointer()
    {
        return(pStr2);
    }

    public MetaObject(int typeCode) {
        this.str1 = "";
        this.str2 = "";
        this.typeCode = (byte)typeCode;
    }

    public int getSize() {
        return initialSize + str1.length() + str2.length();
    }

    public void write(DataOutputStream data, int dataSize) {
        // determine the string offsets:
        pStr1 = 0;
        pStr2 = 0;

        if (str1.length() > 0) {
            pStr1 = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize;
        }
        if (str2.length() > 0) {
            // str2 follows str1 directly, so an empty str1 puts str2 right after the header.
            pStr2 = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize+str1.length();
        }

        try {
            // Meta Data Object write:
            data.writeByte(typeCode);
            data.writeByte(bNum);
            data.writeShort(sNum1);
            data.writeShort(sNum2);
            data.writeInt(ulNum);
            data.writeInt(pStr1);
            data.writeInt(pStr2);
            // Actual strings:
            if (str1.length() > 0)
                {
                    data.writeBytes(str1);
                }
            if (str2.length() > 0)
                {
                    data.writeBytes(str2);
                }
        }
        catch (IOException e) {
        }
    }

    public void setByteValue(int value) {
        this.bNum = (byte)value;
    }
    public void setShortValue1(int value) {
        this.sNum1 = (short)value;
    }
    public void setShortValue2(int value) {
        this.sNum2 = (short) value;
    }
    public void setIntValue(int value) {
        this.ulNum = value;
    }
    public void setString1(String value) {
        if (value == null) {
            str1 = "";
        }
        else {
            str1 = value + "\0";
        }
        str1 = ParseObject.makeStringEvenNumberOfBytes(str1);
    }
    public void setString2(String value) {
        if (value == null) {
            str2 = "";
        }
        else {
            str2 = value + "\0";
        }
        str2 = ParseObject.makeStringEvenNumberOfBytes(str2);
    }
}
