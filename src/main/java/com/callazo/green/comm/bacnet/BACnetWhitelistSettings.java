/*
 * Contract for deciding whether a peer IP address passes the whitelist.
 */
package com.callazo.green.comm.bacnet;

import java.net.InetAddress;

public interface BACnetWhitelistSettings {
    boolean checkWhitelist(InetAddress ip);
}
