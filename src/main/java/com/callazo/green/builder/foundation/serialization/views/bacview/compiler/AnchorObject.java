package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * AnchorObject converts anchor information to the compiled format.<br>
 * The format that is writen to disk is: <br>
 * nameP (anchor name) (int)
 * hrefP (filename) (int)
 * labelP (int)
 * hrefNameP (int)
 * softkey (short)
 * UNUSED (byte)
 * access level (byte)
 * anchor name (nameP bytes of space for a '\0' terminated string)
 * href name (hrefP bytes of space for a '\0' terminated string - if nameP and hrefP match, the space is not used again)
 * label (labelP bytes of space for a '\0' terminated string)
 */
public class AnchorObject implements CompilerObject {
    private short softkey;		// softkey, if anchor is a result of a hotkey or extended keyboard key
    private byte access;		// access level
    private String name;		// anchor name as string
    private String href;		// anchor file
    private String label;		// anchor label
    private int hrefOffset;	// Pointer to Href's name in given hotkeys
    private int initialSize;

    public AnchorObject() {
        name = "";
        href = "";
        label = "";
        hrefOffset = 0;
        // 20 bytes of fixed header: four ints (16), one short (2) and two bytes (2). It must match
        // the writes in write().
        initialSize = 20;
    }

    public int getSize() {
        // When href equals name, the name bytes are shared and href adds no space. For example,
        // with name "AB\0\0" (4), a matching href and label "X\0" (2), the size is 20+4+2=26.
        if (!href.equals(name)) {
            return initialSize + name.length() + href.length() + label.length();
        }
        else {
            return initialSize + name.length() + label.length();
        }
    }

    public void write(DataOutputStream data, int dataSize) {
        int namePointer, hrefPointer, labelPointer;

        if (name.length()>0) {
            // Strings follow directly after the fixed header, so the absolute pointer is
            // HEADER_DATA_SIZE + this object's offset + 20.
            namePointer = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize;
        }
        else {
            namePointer = 0;
        }
        if (href.length()>0) {
            if (!href.equals(name)) {
                hrefPointer = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize+name.length();
            }
            else {
                // A shared href points at the name bytes; the order of the writes below has to
                // skip href in the same case or the offsets drift.
                hrefPointer = namePointer;
            }
        }
        else {
            hrefPointer = 0;
        }
        if (label.length()>0) {
            if (!href.equals(name)) {
                labelPointer = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize+name.length()+href.length();
            }
            else {
                labelPointer = BacviewCompiler.HEADER_DATA_SIZE+dataSize+initialSize+name.length();
            }
        }
        else {
            labelPointer = 0;
        }

        try {
            data.writeInt(namePointer);
            data.writeInt(hrefPointer);
            data.writeInt(labelPointer);
            // hrefOffset is written unchanged and isn't included in the offset math above.
            data.writeInt(hrefOffset);	// Pointer to Href's name in given hotkeys
            data.writeShort(softkey);
            // The unused byte keeps access on its fixed offset inside the header.
            data.writeByte(0);
            data.writeByte(access);
            if (name.length() > 0) data.writeBytes(name);
            if ((href.length() > 0) && (!href.equals(name))) data.writeBytes(href);
            if (label.length() > 0) data.writeBytes(label);
        }
        catch (IOException e) {}
    }

    public void setSoftkey(int softkey) {
        this.softkey = (short)softkey;
    }
    public void setAccess(int access) {
        this.access = (byte)access;
    }

    public void setName(String name) {
        if (name == null) {
            this.name = "";
        }
        else {
            this.name = name + "\0";
        }
        // Strings are NUL-terminated and padded to an even length, so every later pointer stays on
        // an even offset as long as the offset before it was even.
        this.name = ParseObject.makeStringEvenNumberOfBytes(this.name);
    }

    public void setHref(String href) {
        if (href == null) {
            this.href = "";
        }
        else {
            this.href = href + "\0";
        }
        this.href = ParseObject.makeStringEvenNumberOfBytes(this.href);
    }

    public void setLabel(String label) {
        if (label == null) {
            this.label = "";
        }
        else {
            this.label = label + "\0";
        }
        this.label = ParseObject.makeStringEvenNumberOfBytes(this.label);
    }

    public void setHrefOffset(int offset) { hrefOffset = offset; }
}
