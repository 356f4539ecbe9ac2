/*
 * Marker type with no methods that stands for a BACnet connection.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

public interface Connection {
    // marker interface
}
