/*
 * Callbacks that report an object's identifier and name changes as before/after pairs, plus a
 * boolean check on a proposed name.
 */
package com.callazo.green.addonsupport.bacnet.api.object;

import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;

public interface ObjectChangeListener {
    void changeIdentifier(BACnetObjectIdentifier beforeType, BACnetObjectIdentifier afterType);
    void changeName(BACnetString beforeChange, BACnetString afterChange);
    boolean validateName(BACnetString afterChange);
}
