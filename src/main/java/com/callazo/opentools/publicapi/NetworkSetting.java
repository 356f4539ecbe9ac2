/*
 * Describes one network a device is set up on: its kind from Type, its number, port identifier,
 * MAC address and IP-to-SC flag.
 */
package com.callazo.opentools.publicapi;

public interface NetworkSetting {
    enum Type {
        BACNET_IP,
        MSTP,
        ARCNET,
        BACNET_IPV6,
        BACNET_SC,
        ETHERNET
    }

    Type getType();

    Integer getNumber();

    Integer getPortIdentifier();

    String getMacAddress();

    Boolean allowIPtoSC();
}
