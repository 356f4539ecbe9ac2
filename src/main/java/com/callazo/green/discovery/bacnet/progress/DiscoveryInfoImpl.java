/*
 * Holds a network number together with a progress message, both fixed at construction, so
 * discovery progress can be reported per network through the DiscoveryInfo interface.
 */
package com.callazo.green.discovery.bacnet.progress;

public class DiscoveryInfoImpl implements DiscoveryInfo {

    private int network;
    private String msg;

    public static final String FIND_ROUTERS_ON_NET="Searching_for_Routers_on_Network";

    public DiscoveryInfoImpl(int network, String msg) {
        this.network = network;
        this.msg = msg;
    }

    public int getNetwork() {
        return network;
    }

    public String getMsg() {
        return msg;
    }
}
