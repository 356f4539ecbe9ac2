package com.callazo.green.comm.bacnet.protocol;

/**
 * Constants to define the configuration type of a BACnet protocol.
 * Use DEVICE_BACNETSTACK to configure a protocol as a
 * BACnet device only.  ROUTER_BACNETSTACK is used to create
 * a BACnet router.
 */
public enum BACnetStackType {
    DEVICE_BACNETSTACK,

    ROUTER_BACNETSTACK
}
