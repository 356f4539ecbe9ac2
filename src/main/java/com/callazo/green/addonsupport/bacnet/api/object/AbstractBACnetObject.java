package com.callazo.green.addonsupport.bacnet.api.object;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract class that should be used to create your BACnetObjects to expose
 * various services that you want your Add-on to expose.
 *
 * @see com.callazo.green.addonsupport.bacnet.api.hosted.AbstractHostedObject
 */
public class AbstractBACnetObject implements BACnetObject {
    /**
     * Stays null until setBACnetObjectProperties is called, and getProperties throws until then.
     */
    private BACnetObjectProperties bacnetObjectProperties;

    public void setBACnetObjectProperties(@NotNull BACnetObjectProperties bacnetObjectProperties) {
        this.bacnetObjectProperties = bacnetObjectProperties;
    }

    @Override
    public @NotNull BACnetObjectProperties getProperties() {
        // Throwing here, instead of returning null, keeps the NotNull contract of getProperties.
        if (bacnetObjectProperties == null) {
            throw new IllegalStateException("BACnetObject not properly created");
        }
        return bacnetObjectProperties;
    }

    /**
     * Override this method to define additional properties of the applicable {@link BACnetObject}
     * @param builder the {@link BACnetObjectBuilder}
     */
    public void defineProperties(@NotNull BACnetObjectBuilder builder) {

    }
}
