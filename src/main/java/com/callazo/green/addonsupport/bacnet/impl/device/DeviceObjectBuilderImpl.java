/*
 * Builds device objects by handing a DeviceObjectPropertiesImpl to the generic object builder and
 * layering device-specific options on it. Each setter casts the superclass's bacnetObject back to
 * DeviceObjectPropertiesImpl, changes it and returns this for chaining. Both constructors supply
 * that type, and the casts and create rely on it.
 */
package com.callazo.green.addonsupport.bacnet.impl.device;

import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectProperties;
import com.callazo.green.addonsupport.bacnet.impl.object.BACnetObjectBuilderImpl;

import org.jetbrains.annotations.NotNull;

public class DeviceObjectBuilderImpl extends BACnetObjectBuilderImpl implements DeviceObjectBuilder {
    public DeviceObjectBuilderImpl(int instance, int vendorId) {
        // The object name defaults to "dev" plus the instance, so instance 1234 is named
        // "dev1234".
        super(new DeviceObjectPropertiesImpl(instance, "dev" + instance, vendorId));
    }

    public DeviceObjectBuilderImpl() {
        super(new DeviceObjectPropertiesImpl());
    }

    /**
     * The four expose setters share this pattern and act on the same object that create later
     * returns, so they must be called before create to shape its result.
     */
    @Override
    @NotNull
    public DeviceObjectBuilder setBACnetExposeApduTimeout(boolean expose) {
        ((DeviceObjectPropertiesImpl)bacnetObject).setBACnetExposeApduTimeout(expose);
        return this;
    }

    @Override
    @NotNull
    public DeviceObjectBuilder setBACnetExposeNumberOfApduRetries(boolean expose) {
        ((DeviceObjectPropertiesImpl)bacnetObject).setBACnetExposeNumberOfApduRetries(expose);
        return this;
    }

    @Override
    @NotNull
    public DeviceObjectBuilder setBACnetExposeDescription(boolean expose) {
        ((DeviceObjectPropertiesImpl)bacnetObject).setBACnetExposeDescription(expose);
        return this;
    }

    @Override
    @NotNull
    public DeviceObjectBuilder setBACnetExposeApduSegmentTimeout(boolean expose) {
        ((DeviceObjectPropertiesImpl)bacnetObject).setBACnetExposeApduSegmentTimeout(expose);
        return this;
    }

    @Override
    @NotNull
    public DeviceObjectProperties create() {
        // cast for covariant return
        return (DeviceObjectProperties) super.create();
    }
}
