package com.callazo.green.addonsupport.bacnet.api.hosted;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

/**
 * A listener for all Change Of Value events
 *
 */
public interface HostedObjectCOVProvider {

    /**
     * Called with the old and the new value of a change of value event
     * @param oldValue - the old value
     * @param newValue - the new value
     * @throws BACnetException if the update fails
     */
    public void updateValue(BACnetAny oldValue, BACnetAny newValue) throws BACnetException;
}
