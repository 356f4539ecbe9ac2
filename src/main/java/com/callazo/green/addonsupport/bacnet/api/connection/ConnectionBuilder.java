/*
 * Entry point that picks an IPv4 or IPv6 builder for a connection.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import org.jetbrains.annotations.NotNull;

public interface ConnectionBuilder {
    @NotNull IPConnectionBuilder forIp();

    IPv6ConnectionBuilder forIpv6();
}
