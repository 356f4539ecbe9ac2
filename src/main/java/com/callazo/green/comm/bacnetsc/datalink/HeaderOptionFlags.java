/*
 * Reads a header option byte whose upper three bits are flags, tested with isPresent, and whose
 * lower five bits are the option type.
 */
package com.callazo.green.comm.bacnetsc.datalink;

public enum HeaderOptionFlags {
        MORE_OPTIONS(128),
        MUST_UNDERSTAND(64),
        HEADER_DATA_FLAG(32);


    public static final byte CONTROL_MASK = 31;
    byte value;

    HeaderOptionFlags(int value)
        {
            this.value = (byte) value;
        }

    public static byte getType(byte data)
    {
        // Example: 0xA1 gives type 1, with MORE_OPTIONS and HEADER_DATA_FLAG present.
        return (byte) (data & CONTROL_MASK);
    }


    boolean isPresent(byte data)
    {
        return (data & value) != 0;
    }
    };
