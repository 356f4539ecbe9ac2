/*
 * Encodes confirmed service 20 with a state enumeration in context tag 0 and, when given, a
 * password string in context tag 1. The response carries nothing, and parseResponse always returns
 * null.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReinitializeDeviceInitiator implements BACnetConfirmedServiceInitiator {
    private final String password;
    private final ReinitializeState state;

    /**
     * States are encoded by ordinal, so declaration order is the value sent: coldstart 0,
     * warmstart 1, through abortrestore 6. Reordering or inserting constants changes what goes on
     * the wire.
     */
    enum ReinitializeState {
        coldstart, warmstart, startbackup, endbackup, startrestore, endrestore, abortrestore
    }

    public ReinitializeDeviceInitiator(ReinitializeState state, String password) {
        this.state = state;
        this.password = password;
    }
    /**
     * Equivalent to passing a null password, so tag 1 is never written.
     */
    public ReinitializeDeviceInitiator(ReinitializeState state) {
        this.state = state;
        this.password = null;
    }

    @Nullable
    @Override
    public Void parseResponse(@NotNull ServiceDecoder response) throws EncodeDecodeException {
        return null;
    }

    @Override
    public int getServiceNumber() {
        return 20;
    }

    @Override
    public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
        request.forContext(0).enumeratedAsInt(state.ordinal());
        // A null password and an empty password both leave out tag 1 entirely.
        if ((password != null) && (!password.isEmpty()))
            request.forContext(1).stringAsString(password);
    }

}
