/*
 * Adds reply decoding to the inherited request encoding, so one object both writes a request and
 * reads its typed answer.
 */
package com.callazo.green.addonsupport.bacnet.service.initiate;

import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BACnetConfirmedServiceInitiator<T> extends BACnetUnconfirmedServiceInitiator{
    @Nullable
    T parseResponse(@NotNull ServiceDecoder serviceDecoder) throws EncodeDecodeException;
}
