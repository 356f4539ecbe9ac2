/*
 * Immutable value that pairs a one-byte type with a mustUnderstand flag and optional data; the
 * two-argument constructor leaves data null.
 */
package com.callazo.green.comm.bacnet.protocol;

import org.jetbrains.annotations.Nullable;

public class DataAttributeProtocol {
    public final byte type;
    public final boolean mustUnderstand;
    @Nullable public final byte[] data;

    public DataAttributeProtocol(byte type,boolean mustUnderstand){
        this(type,mustUnderstand,null);
    }
    public DataAttributeProtocol(byte type,boolean mustUnderstand,@Nullable byte[] data){
        this.type=type;
        this.mustUnderstand= mustUnderstand;
        this.data = data;
    }

}
