/*
 * Capability queries for serializers that can write to a buffer.
 */
package com.callazo.logicbuilder.foundation.serialize;

public interface BufferSerializer
{
    public boolean serializesToZipBuffer();

    public boolean canSerializeOutToBuffer();
}
