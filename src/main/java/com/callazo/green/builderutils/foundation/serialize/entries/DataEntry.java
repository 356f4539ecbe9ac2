/*
 * Contract shared by archive entries: a name, their bytes, and a reported size that
 * implementations choose.
 */
package com.callazo.green.builderutils.foundation.serialize.entries;

public interface DataEntry
{
    public String getName();
    public byte[] getBuffer();
    public long getSize();
}
