/*
 * Sets the contract shared by encodable values: a context tag, a writable flag, encode and decode
 * against an ASN buffer, and isOptional defaulting to false.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public interface Encodable
{
    boolean isWritable();
    void setContext(int context);
    int getContext();
    void encodeProperty(ASNBuffer buf) throws CommException;
    void decodeProperty(ASNBuffer buf) throws CommException;

    default boolean isOptional()
    {
        return false;
    }
}
