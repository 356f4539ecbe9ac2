/*
 * Lists the kinds of address an Address can carry and maps a lower-case name back to its constant.
 */
package com.callazo.green.config.foundation.addressing.common.nodes.address;

public enum AddressType {
    DeviceInstance,
    Ipv4,
    SimpleNumber,
    Ethernet;

    /**
     * Compares against each constant's lower-cased name, so "ipv4" finds Ipv4, while "IPv4" or
     * null matches nothing and throws RuntimeException.
     */
    public static AddressType find(String typeInLowerCase) {
        for (AddressType value : values()) {
            if (value.name().toLowerCase().equals(typeInLowerCase)) {
                return value;
            }
        }
        throw new RuntimeException("Unknown type: '" + typeInLowerCase + "'");
    }

}
