/*
 * A device's BACnet object: name, description and instance can be set, while the id, the type
 * number and the ObjectType are read-only.
 */
package com.callazo.green.addonsupport.access.bacnet;

import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import org.jetbrains.annotations.NotNull;

/**
 * A BACnet object of a device.
 */
public interface BACnetObject {
    void setName(@NotNull String objectName);

    long getObjectId();

    int getObjectInstance();

    void setObjectInstance(int instance);

    int getObjectTypeNumber();

    void setDescription(@NotNull String description);

    @NotNull
    String getName();

    /**
     * Declares IllegalArgumentException, while getObjectTypeNumber returns the raw number without
     * that risk.
     */
    @NotNull
    ObjectType getType() throws IllegalArgumentException;

    @NotNull
    String getDescription();
}
