package com.callazo.green.addonsupport.bacnet.api.device;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract class that should be used to create your DeviceObjects to expose
 * various services that you want your Add-on to expose.
 *
 * @see com.callazo.green.addonsupport.bacnet.api.hosted.AbstractHostedObject
 * @see DeviceObject
 */
public class AbstractDeviceObject implements DeviceObject {
    /**
     * Stays null until setDeviceObjectProperties is called, and getProperties throws until then.
     */
    private DeviceObjectProperties deviceObjectProperties;

    /**
     * The value is stored as given, so passing null puts the object back into the state where
     * getProperties throws.
     */
    public void setDeviceObjectProperties(DeviceObjectProperties deviceObjectProperties) {
        this.deviceObjectProperties = deviceObjectProperties;
    }

    @Override
    public @NotNull DeviceObjectProperties getProperties() {
        // Throwing here, instead of returning null, keeps the NotNull contract of getProperties.
        if (deviceObjectProperties == null) {
            throw new IllegalStateException("BACnetDevice not properly created");
        }
        return deviceObjectProperties;
    }

    /**
     * Override this method to define additional properties of the applicable {@link DeviceObject}
     * @param builder the {@link DeviceObjectBuilder}
     */
    public void defineProperties(DeviceObjectBuilder builder) {

    }

}
