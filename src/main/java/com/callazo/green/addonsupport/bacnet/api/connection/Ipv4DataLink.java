/*
 * IPv4-specific link view, reached through DataLink.asIPv4, that sends a BVLC function to a MAC
 * address and exposes its port.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.MACAddress;

public interface Ipv4DataLink {
    TunnelResponseData sendBVLC(int function, MACAddress destAddress, byte[] data, byte direction) throws BACnetException;
    int getPort();
}
