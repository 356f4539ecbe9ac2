/*
 * Fluent builder for an IPv6 connection that chains setters and ends in create. Unlike the IPv4
 * builder, it takes a prefix length, a zone index, a multicast address and port, and a device
 * instance, but it has no gateway, routable or service-port settings.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public interface IPv6ConnectionBuilder {
    @NotNull IPv6ConnectionBuilder ipAddress(String ipAddress);

    @NotNull IPv6ConnectionBuilder rawIpAddress(String ipAddress);

    @NotNull IPv6ConnectionBuilder prefixLength(int prefixLength);

    @NotNull IPv6ConnectionBuilder zoneIndex(String zoneIndex);

    @NotNull IPv6ConnectionBuilder multicastAddress(String multicastAddress);

    @NotNull IPv6ConnectionBuilder rawMulticastAddress(String multicastAddress);

    @NotNull IPv6ConnectionBuilder port(int port);

    @NotNull IPv6ConnectionBuilder multicastPort(int multicastPort);

    @NotNull IPv6ConnectionBuilder deviceInstance(int instance);

    @NotNull IPv6ConnectionBuilder networkNumber(int network);

    @NotNull IPv6ConnectionBuilder ipMode(int ipMode);

    @NotNull IPv6ConnectionBuilder acceptFDRegistration(boolean acceptFDRegistration);

    @NotNull IPv6ConnectionBuilder bacnetWhitelistSettings(BooleanSupplier whitelistEnabled, Predicate<InetAddress> isAllowed);

    /**
     * Returns a non-null Connection built from the accumulated settings.
     */
    @NotNull Connection create();
}
