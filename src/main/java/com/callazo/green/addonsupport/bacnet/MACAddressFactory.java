/*
 * Builds MACAddress objects for each BACnet data link type through static methods that delegate to
 * per-type implementation classes. ARCNET, MS/TP and router-to-router addresses share the
 * single-value implementation, while Ethernet, IPv4, IPv6, VMAC and Secure Connect each use their
 * own. Parsing and validation happen in those implementation classes, which may throw
 * IllegalArgumentException, as the signatures declare.
 */
package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressEthernetImpl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressIPv4Impl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressIPv6Impl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressImpl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressSCImpl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressSimpleImpl;
import com.callazo.green.addonsupport.bacnet.impl.mac.MACAddressVMACImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Declared abstract so it is not instantiated directly; every member is static.
 */
public abstract class MACAddressFactory {

    /// ARCNET
    @NotNull
    public static MACAddress createArcnetAddress(int val) throws IllegalArgumentException {
        // ARCNET, MS/TP and RNET all call MACAddressSimpleImpl.createFrom, so
        // createArcnetAddress(5) and createMSTPAddress(5) follow the same path and the data link
        // type shows only in the method name.
        return MACAddressSimpleImpl.createFrom(val);
    }
    @NotNull
    public static MACAddress createArcnetAddress(String val) throws IllegalArgumentException {
        return MACAddressSimpleImpl.createFrom(val);
    }

    /// ETHERNET
    @NotNull
    public static MACAddress createEthernetAddress(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
        // Takes the six octets of an Ethernet address in order, from b1 to b6.
        return MACAddressEthernetImpl.createFrom(b1, b2, b3, b4, b5, b6);
    }
    @NotNull
    public static MACAddress createEthernetAddress(@NotNull String val) throws IllegalArgumentException {
        return MACAddressEthernetImpl.createFrom(val);
    }

    /// IPv4
    @NotNull
    public static MACAddress createIPv4Address(byte b1, byte b2, byte b3, byte b4) {
        // The four-byte overload passes no port; the five-argument overload below also hands a
        // port to the implementation.
        return MACAddressIPv4Impl.createFrom(b1, b2, b3, b4);
    }
    @NotNull
    public static MACAddress createIPv4Address(byte b1, byte b2, byte b3, byte b4, int port) {
        // The port is an int, and any range check is left to MACAddressIPv4Impl.
        return MACAddressIPv4Impl.createFrom(b1, b2, b3, b4, port);
    }
    @NotNull
    public static MACAddress createIPv4Address(@NotNull String val) throws IllegalArgumentException {
        return MACAddressIPv4Impl.createFrom(val);
    }

    /// MS/TP
    @NotNull
    public static MACAddress createMSTPAddress(int val) throws IllegalArgumentException {
        return MACAddressSimpleImpl.createFrom(val);
    }
    @NotNull
    public static MACAddress createMSTPAddress(String val) throws IllegalArgumentException {
        return MACAddressSimpleImpl.createFrom(val);
    }

    /// ROUTER-TO-ROUTER (RNET)
    @NotNull
    public static MACAddress createRnetAddress(int val) throws IllegalArgumentException {
        return MACAddressSimpleImpl.createFrom(val);
    }
    @NotNull
    public static MACAddress createRnetAddress(String val) throws IllegalArgumentException {
        return MACAddressSimpleImpl.createFrom(val);
    }


    /// VMAC
    @NotNull
    public static MACAddress createVMACAddress(int val) throws IllegalArgumentException {
        // An int value becomes a VMAC address through the VMAC implementation.
        return MACAddressVMACImpl.createFrom(val);
    }

    /// Secure Connect
    @NotNull
    public static MACAddress createVMACAddress(byte[] val) throws IllegalArgumentException {
        // Despite sharing its name with the int overload, a byte array produces a Secure Connect
        // address through MACAddressSCImpl, so the argument type decides which implementation
        // runs.
        return MACAddressSCImpl.createFrom(val);
    }

    /// IPv6
    public static MACAddress createIPV6Address(byte[] val) throws IllegalArgumentException {
        // Builds an IPv6 address from raw bytes through the IPv6 implementation.
        return MACAddressIPv6Impl.createFrom(val);
    }

    /**
     * Builds an address from raw bytes that is not tied to a particular data link type, through
     * MACAddressImpl.create.
     */
    public static MACAddress createMACAddress(byte[] macAddress) throws IllegalArgumentException {
        return MACAddressImpl.create(macAddress);
    }

}
