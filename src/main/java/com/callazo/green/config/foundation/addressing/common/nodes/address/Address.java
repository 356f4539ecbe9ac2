/*
 * Holds one device address: its value text and AddressType, plus a dial flag, subnet mask and
 * default gateway for IP addresses, or a device instance number. The three shorter constructors
 * delegate to the six-argument one and fill the parts they don't take with false, null or
 * UNUSED_DEVICE_INSTANCE. All instance fields are final.
 */
package com.callazo.green.config.foundation.addressing.common.nodes.address;

public class Address {
    /**
     * Marker value -1 for "no device instance"; AddressUniquenessValidator skips addresses
     * carrying it when counting instances.
     */
    public static int UNUSED_DEVICE_INSTANCE = -1;

    private final AddressType type;
    private final boolean useDial;
    private final int deviceInstance;
    private final String value;
    private final String subnetMask;
    private final String defaultGateway;

    public Address(String value, AddressType type) {
        this(type, false, UNUSED_DEVICE_INSTANCE, value, null, null);
    }

    public Address(AddressType type, boolean useDial, String value, String subnetMask, String defaultGateway) {
        this(type, useDial, UNUSED_DEVICE_INSTANCE, value, subnetMask, defaultGateway);
    }

    public Address(int deviceInstance, String value, AddressType type) {
        this(type, false, deviceInstance, value, null, null);
    }

    public Address(AddressType type, boolean useDial, int deviceInstance, String value, String subnetMask, String defaultGateway) {
        this.type = type;
        this.useDial = useDial;
        this.deviceInstance = deviceInstance;
        this.value = value;
        this.subnetMask = subnetMask;
        this.defaultGateway = defaultGateway;
    }

    public AddressType getType() {
        return type;
    }

    public boolean useDial() {
        return useDial;
    }

    public int getDeviceInstance() {
        return deviceInstance;
    }

    public String getValue() {
        return value;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(value);
        if (subnetMask != null) {
            builder.append(", Sub:").append(subnetMask);
        }
        if (defaultGateway != null) {
            builder.append(", GW:").append(defaultGateway);
        }
        return builder.toString();
    }
}
