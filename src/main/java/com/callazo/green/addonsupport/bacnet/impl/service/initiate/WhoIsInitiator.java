/*
 * Encodes unconfirmed service 8 with an optional device-instance range. A low bound of -1 sends no
 * parameters at all; otherwise the low bound goes in context tag 0 and the high bound in tag 1.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;

import org.jetbrains.annotations.NotNull;

public class WhoIsInitiator implements BACnetUnconfirmedServiceInitiator {
    int devidLow = -1;
    int devidHigh = -1;

    public WhoIsInitiator(int low, int high) {
        devidLow = low;
        devidHigh = high;
    }

    @Override
    public int getServiceNumber() {
        return 8;
    }

    @Override
    public void invoke(@NotNull ServiceEncoder request) throws BACnetException {
        // When low is -1 the high bound is ignored: (-1, 500) encodes nothing. (100, -1) encodes
        // 100 and 4194303, and (100, 500) encodes 100 and 500.
        if (devidLow != -1) {
            request.forContext(0).unsigned(new BACnetUnsigned(devidLow));
            if (devidHigh == -1) {
                request.forContext(1).unsigned(new BACnetUnsigned(4194303)); // highest device instance number
            } else {
                request.forContext(1).unsigned(new BACnetUnsigned(devidHigh));
            }
        }
    }
}
