/*
 * Callbacks that bracket a change to an object's identifier or name: beginChange, then check the
 * proposed value, then perform the rekeying, then endChange. The list implementation locks in
 * beginChange and unlocks in endChange.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;

public interface ObjIdOrNameChangeListener {
    void beginChange();

    boolean checkChangeId(BACnetObjectIdentifier toId);

    void performChangeId(BACnetObjectIdentifier fromId, BACnetObjectProperties object);

    boolean checkChangeName(BACnetString toName);

    void performChangeName(BACnetString fromName, BACnetObjectProperties object);

    void endChange();
}
