/*
 * Callback pair the notifier invokes, under its lock, when ports are announced or withdrawn.
 */
package com.callazo.green.core.comm.connection.netport;

@SuppressWarnings("unused")
public interface NetworkPortListener {
    void added(BACnetNetworkPortObject networkPortObject);
    void removed(BACnetNetworkPortObject networkPortObject);
}
