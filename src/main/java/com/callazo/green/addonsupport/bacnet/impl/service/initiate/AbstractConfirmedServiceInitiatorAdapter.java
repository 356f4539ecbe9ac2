/*
 * Base for confirmed-service initiators that do their work outside the encoder/decoder path. It
 * stores only a service number and makes both invoke and parseResponse throw
 * UnsupportedOperationException. Subclasses implement invokeSpecial, which runs the whole request
 * against a device through a Context and returns a ReadResult.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractConfirmedServiceInitiatorAdapter<T> implements BACnetConfirmedServiceInitiator<T> {
    private final int serviceNumber;

    public AbstractConfirmedServiceInitiatorAdapter(int serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    @Override
    public int getServiceNumber() {
        return serviceNumber;
    }

    @Override
    public void invoke(@NotNull ServiceEncoder encoder) throws BACnetException {
        throw new UnsupportedOperationException();
    }

    @Override
    public T parseResponse(@NotNull ServiceDecoder decoder) throws EncodeDecodeException {
        throw new UnsupportedOperationException();
    }

    /**
     * Receives the target device's identifier and the shared Context, and must carry out the
     * request itself.
     */
    public abstract ReadResult<T> invokeSpecial(BACnetObjectIdentifier device, Context context);
}
