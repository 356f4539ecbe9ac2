/*
 * Builds a PTP network-port object with the base defaults, then completes the builder with
 * create() once the superclass has registered its properties.
 */
package com.callazo.green.core.comm.connection.netport;

@SuppressWarnings("unused")
public class BACnetPTPNetworkPortObject extends BACnetNetworkPortObject {
    public BACnetPTPNetworkPortObject(int instance, String name) {
        super(instance, name, BACnetNetworkType.PTP);
        bacnetObjectProperties = objectBuilder.create();
    }
}
