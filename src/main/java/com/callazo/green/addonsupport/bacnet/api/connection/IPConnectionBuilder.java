/*
 * Fluent builder for an IPv4 connection: each setter returns the builder so calls chain, and
 * create produces the Connection. Address, mask and gateway each come in a plain and a raw form,
 * and the whitelist settings pair an on/off supplier with a per-address allow test.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public interface IPConnectionBuilder {
    @NotNull IPConnectionBuilder ipAddress(String ipAddress);

    @NotNull IPConnectionBuilder rawIpAddress(String ipAddress);

    @NotNull IPConnectionBuilder subnetMask(String subnetMask);

    @NotNull IPConnectionBuilder rawSubnetMask(String subnetMask);

    @NotNull IPConnectionBuilder defaultGateway(String gateway);

    @NotNull IPConnectionBuilder rawDefaultGateway(String gateway);

    @NotNull IPConnectionBuilder port(int port);

    @NotNull IPConnectionBuilder networkNumber(int network);

    @NotNull IPConnectionBuilder ipMode(int ipMode);

    @NotNull IPConnectionBuilder acceptFDRegistration(boolean acceptFDRegistration);

    @NotNull IPConnectionBuilder bacnetWhitelistSettings(BooleanSupplier whitelistEnabled, Predicate<InetAddress> isAllowed);

    @NotNull IPConnectionBuilder routable(boolean isRoutable);

    @NotNull IPConnectionBuilder servicePort(boolean isServicePort);

    /**
     * Called after the setters; returns a non-null Connection built from them.
     */
    @NotNull Connection create();
}
