/*
 * Collects IPv4 BACnet connection settings through chained setters and turns them into a
 * connection. Each setter stores one value in a field and returns the same builder. The raw
 * variants first convert a hex string through CommUtility and keep the old value if the conversion
 * fails. create and createWithDataLink both pack the current fields into IPConnection parameters,
 * build the IPConnection, wrap it in ConnectionImpl and then adjust its BACnet data link for
 * routing and service-port use. Setters may be called in any order before create, and fields are
 * never reset, so one builder can produce several connections with the same settings.
 */
package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.IPConnectionBuilder;
import com.callazo.green.addonsupport.bacnet.api.connection.Ipv4DataLink;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettings;
import com.callazo.green.comm.bacnet.BACnetWhitelistSettingsImpl;
import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class IPConnectionBuilderImpl implements IPConnectionBuilder
{
    private static final CJTrace trace = new CJTrace(IPConnectionBuilderImpl.class);

    private static final String DEFAULT_IP_ADDRESS = "";
    private static final String DEFAULT_SUBNET_MASK = "255.255.255.0";
    private static final String DEFAULT_DEFAULT_GATEWAY = "0.0.0.0";
    /**
     * 47808 is the well-known BACnet/IP UDP port, used unless port() is called with another value.
     */
    private static final int DEFAULT_PORT = 47808;
    private static final int DEFAULT_NETWORK_NUMBER = 0;

    private String ipAddress = DEFAULT_IP_ADDRESS;
    private String subnetMask = DEFAULT_SUBNET_MASK;
    private String defaultGateway = DEFAULT_DEFAULT_GATEWAY;
    private int port = DEFAULT_PORT;
    private int networkNumber = DEFAULT_NETWORK_NUMBER;
    private int ipMode = 0;
    private boolean acceptFDRegistration = false;
    /**
     * Starts with the no-argument whitelist settings; bacnetWhitelistSettings() replaces the whole
     * object rather than changing it.
     */
    private BACnetWhitelistSettings bacnetWhitelistSettings = new BACnetWhitelistSettingsImpl();
    private boolean isRoutable = true;
    private boolean isServicePort = false;

    @NotNull
    @Override
    public IPConnectionBuilder ipAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder rawIpAddress(String rawIpAddress)
    {
        // On a CJException the error is only logged and ipAddress keeps its earlier value, so a
        // bad raw string does not break the call chain and no exception reaches the caller.
        try
        {
            String ipAddress = CommUtility.convertHexToIpAddress(rawIpAddress);
            this.ipAddress = ipAddress;
        }
        catch (CJException e)
        {
            trace.error(e.getMessage(), e);
        }
        return this;
    }


    @NotNull
    @Override
    public IPConnectionBuilder subnetMask(String subnetMask)
    {
        this.subnetMask = subnetMask;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder rawSubnetMask(String rawSubnetMask)
    {
        try
        {
            String subnetMask = CommUtility.convertHexToIpAddress(rawSubnetMask);
            this.subnetMask = subnetMask;
        }
        catch (CJException e)
        {
            trace.error(e.getMessage(), e);
        }
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder defaultGateway(String defaultGateway)
    {
        this.defaultGateway = defaultGateway;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder rawDefaultGateway(String rawDefaultGateway)
    {
        try
        {
            String defaultGateway = CommUtility.convertHexToIpAddress(rawDefaultGateway);
            this.defaultGateway = defaultGateway;
        }
        catch (CJException e)
        {
            trace.error(e.getMessage(), e);
        }
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder port(int port)
    {
        this.port = port;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder networkNumber(int networkNumber)
    {
        this.networkNumber = networkNumber;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder ipMode(int ipMode)
    {
        this.ipMode = ipMode;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder acceptFDRegistration(boolean acceptFDRegistration)
    {
        this.acceptFDRegistration = acceptFDRegistration;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder bacnetWhitelistSettings(BooleanSupplier isWhitelistEnabledSupplier, Predicate<InetAddress> isInRangeFunction)
    {
        // Both functions go into a new BACnetWhitelistSettingsImpl, and that one object is then
        // passed to every connection that this builder creates afterwards.
        bacnetWhitelistSettings = new BACnetWhitelistSettingsImpl(isWhitelistEnabledSupplier, isInRangeFunction);
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder routable(boolean value)
    {
        isRoutable = value;
        return this;
    }

    @NotNull
    @Override
    public IPConnectionBuilder servicePort(boolean value)
    {
        isServicePort = value;
        return this;
    }

    @NotNull
    @Override
    public Connection create()
    {
        // Arguments are positional and several adjacent ones are ints (port, networkNumber,
        // ipMode), so reordering them here still compiles but mixes up the values.
        IPConnection.IPConnectionParameters ipConnectionParameters =
                new IPConnection.IPConnectionParameters(ipAddress, subnetMask, defaultGateway, port, networkNumber, ipMode, acceptFDRegistration, bacnetWhitelistSettings);

        IPConnection ipConnection = new IPConnection(ipConnectionParameters);
        ConnectionImpl connection = new ConnectionImpl(ipConnection);

        /* set up BACnet */
        /* routable, if so desired */
        BACnetDataLink dataLinkIP = ipConnection.getDatalink();
        // Routing is set on every connection, true unless routable(false) was called, and only
        // after IPConnection has built its data link.
        dataLinkIP.setRoutable(isRoutable);
        // The data link type and port identifier are changed only for a service port; otherwise
        // they keep whatever IPConnection assigned.
        if( isServicePort ) {
            dataLinkIP.setDatalinkType(0x11);
            dataLinkIP.setPortIdentifier(0x03);
        }

        return connection;
    }

    /**
     * Runs the same construction steps as create, so a change to parameter order or data link
     * setup has to be made in both methods; it then pairs the connection with an IPv4 data link
     * view.
     */
    public ConnectionWithDataLink createWithDataLink()
    {
        IPConnection.IPConnectionParameters ipConnectionParameters =
                new IPConnection.IPConnectionParameters(ipAddress, subnetMask, defaultGateway, port, networkNumber, ipMode, acceptFDRegistration, bacnetWhitelistSettings);

        IPConnection ipConnection = new IPConnection(ipConnectionParameters);
        ConnectionImpl connection = new ConnectionImpl(ipConnection);

        /* set up BACnet */
        /* routable, if so desired */
        BACnetDataLink dataLinkIP = ipConnection.getDatalink();
        dataLinkIP.setRoutable(isRoutable);
        if( isServicePort ) {
            dataLinkIP.setDatalinkType(0x11);
            dataLinkIP.setPortIdentifier(0x03);
        }

        return new ConnectionWithDataLinkImpl(connection);
    }

    /**
     * As a non-static inner class, each instance also holds a reference to the builder that
     * created it.
     */
    public class ConnectionWithDataLinkImpl implements ConnectionWithDataLink
    {
        Connection connection;
        Ipv4DataLink dataLink;

        public ConnectionWithDataLinkImpl(Connection connection)
        {
            this.connection = connection;
            // The wrapper chain is built once here, so getDataLink returns the same object on
            // every call.
            this.dataLink = new StandardIpv4DatalinkWrapper(new StandardDatalinkWrapper(connection));
        }

        @Override
        public Connection getConnection()
        {
            return connection;
        }

        @Override
        public Ipv4DataLink getDataLink()
        {
            return dataLink;
        }
    }

    public interface ConnectionWithDataLink
    {
        Connection getConnection();

        Ipv4DataLink getDataLink();
    }
}
