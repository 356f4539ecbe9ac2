package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * InputObject converts input information to the compiled format.<br>
 * The format that is writen to disk is: <br>
 * inputType (short)
 * namePointer (int)
 * rValue (float)
 * rHoldValue (float)
 * editable (short)
 * bitPackedFormatSpecifier (short)
 * cstyleFormatSpecifier (char, fixed at 8 bytes)
 * minimumValue (float)
 * maximumValue (float)
 * name (bytes to '\0' for string)
 */
public class InputObject implements CompilerObject {
    private short inputType;		// the input type.  See CompilerConstants.java for more type specifics
    private float rValue;			// real value of pointer
    private short editable;            // If BacView can modify the value of this pointer, 1 means yes
    private float rHoldValue;		// real value that has been modified, but not published
    String name;			// name of pointer (in specific format)
    private short bitPackedFormatSpecifier;		// bit packed format specifier
    private char [] cstyleFormatSpecifier;		// cstyle format specifier
    private float minimumValue;		// minimum value (acceptable range of pointer)
    private float maximumValue;		// maximum value (acceptable range of pointer)
    private int initialSize;
	
    public InputObject(int inputType) {
        this.name = "";
        // 34 = short(2)+int(4)+2 floats(8)+2 shorts(4)+8 format bytes+2 floats(8). The format
        // array must stay 8 characters long or the name pointer will be off.
        this.initialSize = 34;
        this.inputType = (short)inputType;
        this.cstyleFormatSpecifier = new char[8];
    }

    public int getSize() {
        return initialSize + name.length();
    }

    /**
     * Writes the input data to disk.
     * @param data the output stream
     * @param dataSize the position of this object relative to the start of the data
     */
    public void write(DataOutputStream data, int dataSize) {
        int namePointer;

        if (name.length() > 0) {
            namePointer = BacviewCompiler.HEADER_DATA_SIZE + dataSize+ initialSize;
        }
        else {
            namePointer = 0;
        }

        try {
            data.writeShort(inputType);
            data.writeInt(namePointer);
            data.writeFloat(rValue);
            data.writeFloat(rHoldValue);
            data.writeShort(editable);
            data.writeShort(bitPackedFormatSpecifier);
            // writeBytes keeps only the low byte of each char, so exactly 8 bytes are written,
            // including the zero padding.
            data.writeBytes(String.valueOf(cstyleFormatSpecifier));
            data.writeFloat(minimumValue);
            data.writeFloat(maximumValue);
            if (name.length() > 0) data.writeBytes(name);
        }
        catch (IOException e) {}
    }

    /**
     * Sets the real value of the input
     * @param rValue real value
     */
    public void setRValue(float rValue) {
        this.rValue = rValue;
    }

    /**
     * Sets the real hold value of the input.
     * @param rHoldValue The hold value of the input.
     */
    public void setRHoldValue(float rHoldValue) {
        this.rHoldValue = rHoldValue;
    }

    /**
     * Sets if the input is editable by BacView or not
     * @param editable editable value
     */
    public void setEditable(boolean editable) {
        if (editable) {
            this.editable = 1;
        }
        else {
            this.editable = 0;
        }
    }

    /**
     * Modifies the format specifier for use by BacView.
     * @param leadingNumbers the total width of the formatted value
     * @param decimalPlaces the number of digits to the right of the decimal point
     * @param alignment how to align the number (right align, leading zeros, left justified)
     * @param showDecimalPointAlways whether the decimal point is always shown
     */
    public void setFormat(int leadingNumbers, int decimalPlaces, byte alignment, boolean showDecimalPointAlways) {
        String firstDigits = "";
        if (alignment == CompilerConstants.LEADING_ZEROS) {
            firstDigits = "%0";
        }
        else {
            firstDigits = "%";
        }

        // For example, leadingNumbers 7, decimalPlaces 2 and LEADING_ZEROS give "%07.2f". Only the
        // first 8 characters are kept, so a longer format is cut short with no terminating NUL.
        String cstyleFormat = firstDigits + leadingNumbers + "." + decimalPlaces + "f";
        setCStyleFormatSpecifier(cstyleFormat);
        setBitPackedFormatSpecifier(leadingNumbers, decimalPlaces, alignment, showDecimalPointAlways);
    }

    /**
     * Sets the format specifier, using cstyle formatting (e.g. "%07.2f").
     * @param cstyleFormatSpecifier the format specifier.
     */
    private void setCStyleFormatSpecifier(String cstyleFormatSpecifier) {
        for (int index = 0; index < this.cstyleFormatSpecifier.length; ++index ) {
            if (index < cstyleFormatSpecifier.length()) {
                this.cstyleFormatSpecifier[index] = cstyleFormatSpecifier.charAt(index);
            }
            else {
                this.cstyleFormatSpecifier[index] = 0;	// pad the remaining bytes with 0s
            }
        }
    }

    private void setBitPackedFormatSpecifier(int leadingNumbers, int trailingNumbers, byte align, boolean showDecimal) {

        // Only 6 bits are reserved for decimal places. A value of 64 or more, or an alignment
        // above 3, spills into the neighbouring fields.
        byte trailingNumbersByte = (byte)trailingNumbers;
        byte showDecimalByte = 0;

        if (showDecimal) {
            showDecimalByte = 1;
        }

        // format for bits, from high to low:
        // total size | right digits (6) | align (2) | showdecimal (1) | 0 (1)
        bitPackedFormatSpecifier = (short)leadingNumbers;
		
        bitPackedFormatSpecifier <<= 6;
        bitPackedFormatSpecifier += trailingNumbersByte;
        bitPackedFormatSpecifier <<= 2;
        // alignment Option
        bitPackedFormatSpecifier += align;
        bitPackedFormatSpecifier <<= 1;
        // decimal point show option
        bitPackedFormatSpecifier += showDecimalByte;
        bitPackedFormatSpecifier <<= 1;
    }


    /**
     * Sets the lowest acceptable value for this input.
     * @param minimumValue the minimum value.
     */
    public void setMinimumValue(float minimumValue) {
        this.minimumValue = minimumValue;
    }

    /**
     * Sets the highest acceptable value for this input
     * @param maximumValue the maximum value.
     */
    public void setMaximumValue(float maximumValue) {
        this.maximumValue = maximumValue;
    }

    /**
     * Sets the name of this input.
     * @param name the new name of this input.
     */
    public void setName(String name) {
        if (name == null) {
            this.name = "";
        }
        else {
            this.name = name + "\0";
        }
        this.name = ParseObject.makeStringEvenNumberOfBytes(this.name);
    }

}
