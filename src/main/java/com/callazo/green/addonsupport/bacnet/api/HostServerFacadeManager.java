/*
 * Looks up or creates a host BACnet server per user and connection, and accepts connection–server
 * pairs as a BiConsumer.
 */
package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;

import java.util.function.BiConsumer;

public interface HostServerFacadeManager extends BiConsumer<Connection, BACnetServer> {
    HostBACnetServer findOrCreateHostServer(HostServerUser user, Connection connection);
}
