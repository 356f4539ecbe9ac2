/*
 * Collects BACnet/IPv6 connection settings through chained setters and builds an IPv6Connection
 * from them. Each setter stores one value and returns the same builder. The raw address setters
 * convert a hex string with CommUtility.convertHexToIpv6Address and, on failure, log the error and
 * keep the earlier value. create copies every field into IPv6ConnectionParameters and wraps the
 * resulting IPv6Connection in ConnectionImpl without further data link setup. Fields are never
 * reset, so one builder can create several connections with the same settings.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.IPv6ConnectionBuilder;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.connection.IPv6Connection;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class IPv6ConnectionBuilderImpl implements IPv6ConnectionBuilder
{
    private static final CJTrace trace = new CJTrace(IPv6ConnectionBuilderImpl.class);

    private static final String DEFAULT_IP_ADDRESS = "";
    private static final String DEFAULT_ZONE_INDEX = "";
    /**
     * Used as the multicast address unless multicastAddress or rawMulticastAddress replaces it;
     * the port and the multicast port share the same default.
     */
    private static final String DEFAULT_MULTICAST_ADDRESS = "ff02::bac0";
    private static final int DEFAULT_PREFIX_LENGTH = 0;
    private static final int DEFAULT_NETWORK_NUMBER = 0;
    private static final int DEFAULT_PORT = 47808;
    private static final int DEFAULT_MULTICAST_PORT = 47808;

    private String ipAddress = DEFAULT_IP_ADDRESS;
    private String zoneIndex = DEFAULT_ZONE_INDEX;
    private String multicastAddress = DEFAULT_MULTICAST_ADDRESS;
    private int multicastPort = DEFAULT_MULTICAST_PORT;
    private int prefixLength = DEFAULT_PREFIX_LENGTH;
    private int port = DEFAULT_PORT;
    private int networkNumber = DEFAULT_NETWORK_NUMBER;
    /**
     * 4194303 is 2^22 − 1, the largest value that fits in 22 bits.
     */
    private int deviceInstance = 4194303;        /* default to wildcard */
    private int ipMode = 0;
    private boolean acceptFDRegistration = false;
    /**
     * Default settings object, kept when bacnetWhitelistSettings() is never called.
     */
    private BACnetWhitelistSettings bacnetWhitelistSettings = new BACnetWhitelistSettingsImpl();

    @NotNull
    @Override
    public IPv6ConnectionBuilder ipAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder rawIpAddress(String rawIpAddress)
    {
        // A failed conversion is logged and leaves ipAddress unchanged; no exception reaches the
        // caller.
        try
        {
            String ipv6Address = CommUtility.convertHexToIpv6Address(rawIpAddress);
            this.ipAddress = ipv6Address;
        }
        catch (CJException e)
        {
            trace.error(e.getMessage(), e);
        }
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder prefixLength(int prefixLength)
    {
        this.prefixLength = prefixLength;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder zoneIndex(String zoneIndex)
    {
        this.zoneIndex = zoneIndex;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder multicastAddress(String multicastAddress)
    {
        this.multicastAddress = multicastAddress;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder rawMulticastAddress(String rawMulticastAddress)
    {
        try
        {
            // Assigned only when the conversion returns normally; a CJException leaves the
            // previous address, ff02::bac0 by default, in place.
            this.multicastAddress = CommUtility.convertHexToIpv6Address(rawMulticastAddress);
        }
        catch (CJException e)
        {
            trace.error(e.getMessage(), e);
        }
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder port(int port)
    {
        this.port = port;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder multicastPort(int multicastPort)
    {
        this.multicastPort = multicastPort;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder deviceInstance(int deviceInstance)
    {
        this.deviceInstance = deviceInstance;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder networkNumber(int networkNumber)
    {
        this.networkNumber = networkNumber;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder ipMode(int ipMode)
    {
        this.ipMode = ipMode;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder acceptFDRegistration(boolean acceptFDRegistration)
    {
        this.acceptFDRegistration = acceptFDRegistration;
        return this;
    }

    @NotNull
    @Override
    public IPv6ConnectionBuilder bacnetWhitelistSettings(BooleanSupplier isWhitelistEnabledSupplier, Predicate<InetAddress> isInRangeFunction)
    {
        // Replaces the whole whitelist object; every connection created afterwards from this
        // builder receives this same instance.
        bacnetWhitelistSettings = new BACnetWhitelistSettingsImpl(isWhitelistEnabledSupplier, isInRangeFunction);
        return this;
    }

    @NotNull
    @Override
    @SuppressWarnings("rawtypes")
    public Connection create()
    {
        // Arguments are positional and their order differs from the field declarations; port,
        // multicastPort, networkNumber and prefixLength are adjacent ints, so swapping any two
        // here compiles but silently exchanges their values.
        IPv6Connection.IPv6ConnectionParameters ipv6ConnectionParameters = new IPv6Connection.IPv6ConnectionParameters(
                ipAddress,
                multicastAddress,
                deviceInstance,
                port,
                multicastPort,
                networkNumber,
                prefixLength,
                zoneIndex,
                ipMode,
                acceptFDRegistration,
                bacnetWhitelistSettings);

        IPv6Connection ipv6Connection = new IPv6Connection(ipv6ConnectionParameters);

        // Unlike the IPv4 builder, no routing or service-port setup is applied to the data link
        // before returning.
        return new ConnectionImpl(ipv6Connection);
    }
}
