/*
 * Describes an outgoing service by its service number and a method that writes its request through
 * the supplied encoder.
 */
package com.callazo.green.addonsupport.bacnet.service.initiate;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.service.ServiceEncoder;

import org.jetbrains.annotations.NotNull;

public interface BACnetUnconfirmedServiceInitiator {
    int getServiceNumber();
    void invoke(@NotNull ServiceEncoder encoder) throws BACnetException;
}
