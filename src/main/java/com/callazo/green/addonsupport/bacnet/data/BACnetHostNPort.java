/*
 * Pairs a host address with a port number as an immutable value; equality and hashing delegate to
 * both parts, so two instances match only when the address choice, its data and the port all
 * match.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet host-n-port.
 */
@SuppressWarnings({"unused"})
public class BACnetHostNPort implements BACnetAny {
    @NotNull
    private final BACnetHostAddress hostAddress;
    @NotNull
    private final BACnetUnsigned hostPort;

    public BACnetHostNPort(@NotNull BACnetHostAddress hostAddress, @NotNull BACnetUnsigned port) {
        this.hostAddress = hostAddress;
        this.hostPort = port;
    }

    @NotNull
    public BACnetHostAddress getHostAddress() {
        return hostAddress;
    }
    @NotNull
    public BACnetUnsigned getHostPort() {
        return hostPort;
    }

    public String toString() {
        return "BACnetHostNPort{" +
               "hostAddress" + hostAddress +
               ", port=" + hostPort +
               '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BACnetHostNPort that = (BACnetHostNPort) o;

        // Relies on BACnetHostAddress.equals, which compares the choice first and then the held
        // data, treating two absent data values as equal.
        if (!hostAddress.equals(that.hostAddress)) return false;
        return hostPort.equals(that.hostPort);
    }

    public int hashCode() {
        int result = hostAddress.hashCode();
        result = 31 * result + hostPort.hashCode();
        return result;
    }
}
