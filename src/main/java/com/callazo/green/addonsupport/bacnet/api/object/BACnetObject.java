package com.callazo.green.addonsupport.bacnet.api.object;

import org.jetbrains.annotations.NotNull;

/**
 * The NotNull contract below means an implementation must either return properties or throw, as
 * AbstractBACnetObject does.
 */
public interface BACnetObject {
    /**
     * Getter for all the properties of this particular object.
     * @return Properties object, representing this BACnet Object
     */
    @NotNull
    public BACnetObjectProperties getProperties();
}
