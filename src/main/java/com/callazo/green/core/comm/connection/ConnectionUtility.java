/*
 * Reads a connection's settings from the children of its CoreNode and turns each into a typed
 * value. When a child is missing or cannot be read, it falls back to a caller-supplied default, or
 * to null, -1 or an empty array, and logs through the shared trace. It also resolves local IPv4
 * and IPv6 addresses: configured text is converted with CommUtility, and blank settings fall back
 * to a host-name lookup and then to a scan of the network interfaces. It finds the CoreNetwork a
 * connection uses, either named directly or found through its static bindings and filtered by
 * media type. It also clears dead-node lists on BACnet or CMnet request processors and parses
 * "TYPE:INSTANCE" strings into object ids. The methods are static and keep no state besides the
 * trace field.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.protocol.CMnet;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers; the private constructor at the end keeps it from being instantiated.
 */
public class ConnectionUtility {
    /**
     * Shared logger; its detail, general and verbose flags gate each message, so normal runs skip
     * building the strings.
     */
    private static final CJTrace trace = new CJTrace(ConnectionUtility.class);

    /**
     * Reads the boolean disable_field_events child. Any CJException from the lookup or conversion,
     * such as a child missing from an older database, yields def instead. getMonitored and
     * getAppendSite follow the same pattern for their own children.
     */
    public static boolean getDisableFieldEvents(CoreNode node, boolean def) {
        try {
            boolean disable = node.getChild("disable_field_events").asBoolean().getValue();
            if (trace.detail) {
                trace.info("disable_field_events from database is " + disable);
            }
            return disable;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid Disable Field Events entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Same fallback rule as getDisableFieldEvents, applied to the monitored child.
     */
    public static boolean getMonitored(CoreNode node, boolean def) {
        try {
            boolean monitored = node.getChild("monitored").asBoolean().getValue();
            if (trace.detail) {
                trace.info("monitored from database is " + monitored);
            }
            return monitored;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid Monitor Connection entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Same fallback rule as getDisableFieldEvents, applied to the appendsite child.
     */
    public static boolean getAppendSite(CoreNode node, boolean def) {
        try {
            boolean appendsite = node.getChild("appendsite").asBoolean().getValue();
            if (trace.detail) {
                trace.info("Append site from database is " + appendsite);
            }
            return appendsite;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid append site entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Returns def both when the port lookup throws CJException and when its value is null or
     * empty, so a blank field means use the default.
     */
    public static int getPort(CoreNode node, int def) {
        try {
            CoreNode portNode = node.getChild("port");
            if (portNode.getValueString() == null || portNode.getValueString().length() == 0) return def;
            int port = Integer.parseInt(portNode.getValueString());
            if (trace.detail) {
                // Logged in hex, so a port of 8080 appears as 1f90.
                trace.info("port from database is " + Integer.toHexString(port));
            }
            return port;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid Port entered on Connections page.  Using default " + Integer.toHexString(def));
            }
            return def;
        }
    }

    /**
     * Same rules as getPort, but for ipv6_multicast_port; a blank value again returns def, and the
     * trace also shows hex.
     */
    public static int getMulticastPort(CoreNode node, int def) {
        try {
            CoreNode portNode = node.getChild("ipv6_multicast_port");
            if (portNode.getValueString() == null || portNode.getValueString().length() == 0) return def;
            int port = Integer.parseInt(portNode.getValueString());
            if (trace.detail) {
                trace.info("ipv6 multicast port from database is " + Integer.toHexString(port));
            }
            return port;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid IPv6 Multicast Port entered on Connections page.  Using default " + Integer.toHexString(def));
            }
            return def;
        }
    }

    /**
     * No default here: a missing via_connection child leaves connString null, which is still
     * handed to ConnectionManager, and a null result from it is returned to the caller as is.
     */
    public static Connection getViaConnection(CoreNode node) {
        String connString = null;
        try {
            connString = node.getChild("via_connection").getValueString();
        } catch (CJException e) {
            // ignore
        }
        Connection conn = ConnectionManager.getConnection(connString);
        if (conn == null && trace.general) {
            trace.info("Invalid Via Connnection entered on Connections page.");
        }
        return conn;
    }

    /**
     * Because NumberFormatException is also caught, an empty or non-numeric value falls back to
     * def just like a missing child.
     */
    public static int getEstablishmentTimeout(CoreNode node, int def) {
        try {
            CoreNode estNode = node.getChild("establishment_timeout");
            return Integer.parseInt(estNode.getValueString());
        } catch (CJException | NumberFormatException e) {
            if (trace.general) {
                trace.info("Invalid Establishment Timeout entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * def is used only when the child lookup fails; an existing but empty phone_number value is
     * returned unchanged.
     */
    public static String getDialNumber(CoreNode node, String def) {
        try {
            return node.getChild("phone_number").getValueString();
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid Dial Number entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Same rule as getDialNumber: an existing child's value string is returned even if empty, and
     * def replaces only a failed lookup.
     */
    public static String getPassword(CoreNode node, String def) {
        try {
            return node.getChild("password").getValueString();
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid password entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * The passed node serves only to resolve an absolute path, so every connection reads the same
     * system-wide device_instance. A missing node or non-numeric text returns def.
     */
    public static int getDeviceInstance(CoreNode node, int def) {
        try {
            int deviceInstance = Integer.parseInt(node.evalToNode("/trees/config/system/device_instance").getValueString());
            if (trace.detail) {
                trace.info("device instance from database is " + deviceInstance);
            }
            return deviceInstance;
        } catch (CJException | NumberFormatException e) {
            if (trace.general) {
                trace.info("Invalid Device Instance entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Like getDeviceInstance, reads the system-wide system_id by absolute path; a present node's
     * value string is returned even when empty.
     */
    public static String getSystemName(CoreNode node, String def) {
        try {
            String systemName = node.evalToNode("/trees/config/system/system_id").getValueString();
            if (trace.detail) {
                trace.info("system name from database is " + systemName);
            }
            return systemName;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid System Name entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Unparseable station text falls back to def as well as a missing child, since
     * NumberFormatException is caught too.
     */
    public static int getStation(CoreNode node, int def) {
        try {
            int station = Integer.parseInt(node.getChild("station").getValueString());
            if (trace.detail) {
                trace.info("station from database is " + station);
            }
            return station;
        } catch (CJException | NumberFormatException e) {
            if (trace.general) {
                trace.info("Invalid Station entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Reads the element child as an integer; a CJException from the lookup turns into def.
     */
    public static int getElement(CoreNode node, int def) {
        try {
            int station = Integer.parseInt(node.getChild("element").getValueString());
            if (trace.detail) {
                trace.info("element from database is " + station);
            }
            return station;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid Element entered on Connections page.  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Checks that the given address is bound to some local interface. InetAddress.getByAddress
     * accepts only 4 or 16 bytes and throws UnknownHostException otherwise.
     * NetworkInterface.getByInetAddress returns null when no interface owns the address, which
     * becomes the not-available error.
     */
    public static void validateIPAddress(byte[] address) throws ConnectionInitializationException {
        InetAddress ia = null;
        try {
            ia = InetAddress.getByAddress(address);
            NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
            if (ni == null)
                throw new ConnectionInitializationException("Address (" + ia + ") is not available on this computer.  Modify the connection settings to correct this problem");
        } catch (UnknownHostException uhe) {
            // The message rebuilds the address from its first four bytes.
            throw new ConnectionInitializationException("Address (" + address[0] + "." + address[1] + "." + address[2] + "." + address[3] + ") is invalid.  Modify the connection settings to correct this problem");
        } catch (SocketException se) {
            throw new ConnectionInitializationException("Could not validate address (" + ia + ").  Check computer network configuration. " + se.getMessage());
        }
    }

    /**
     * Compares against every local interface address instead of asking NetworkInterface directly,
     * and returns at the first equal one. Reaching the end of the list means the address is not
     * local and raises ConnectionInitializationException.
     */
    public static void validateIPv6Address(Inet6Address addressToBeValidated) throws ConnectionInitializationException {
        try {
            List<InetAddress> allAddresses = getAllAddresses();
            for (InetAddress localInetAddress : allAddresses) {
                if (addressToBeValidated.equals(localInetAddress)) {
                    return;
                }
            }
            throw new ConnectionInitializationException("Could not validate address (" + addressToBeValidated + ").  Check computer network configuration. ");
        } catch (SocketException |CJException se) {
            // A failure while enumerating interfaces is rethrown with only its message kept.
            throw new ConnectionInitializationException(se.getMessage());
        }
    }

    @NotNull
    private static List<InetAddress> getAllAddresses() throws SocketException {
        List<InetAddress> allAddresses = new ArrayList<>();
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            List<InterfaceAddress> interfaces = networkInterface.getInterfaceAddresses();
            for (InterfaceAddress anInterface : interfaces) {
                InetAddress address = anInterface.getAddress();
                allAddresses.add(address);
            }
        }
        return allAddresses;
    }

    /**
     * Returns address bytes. A configured ip_address is converted by CommUtility, and a blank one
     * triggers findIpAddressForHost. A CJException from the lookup or conversion gives null, which
     * the caller must handle.
     */
    public static byte[] getIpAddress(CoreNode node) {
        try {
            CoreNode ipAddressNode = node.getChild("ip_address");
            String valueString = ipAddressNode.getValueString();
            if (valueString == null || valueString.length() == 0) {
                return findIpAddressForHost();
            } else {
                if (trace.detail)
                    trace.info("ip address from database is " + valueString);
                return CommUtility.convertIpAddress(valueString);
            }
        } catch (CJException e) {
            if (trace.general)
                trace.info("Invalid IP Address entered on Connections page.  Will be determined by finding localHost address.");
            return null;
        }
    }

    /**
     * IPv6 counterpart of getIpAddress, returning raw bytes. A blank value uses the first
     * non-loopback IPv6 address found for this host, or null when there is none.
     */
    public static byte[] getIpv6Address(CoreNode node) {
        try {
            CoreNode ipAddressNode = node.getChild("ipv6_address");
            String valueString = ipAddressNode.getValueString();
            if (valueString == null || valueString.length() == 0) {
                Inet6Address hostAddress = findInet6AddressForHost();
                // findInet6AddressForHost may return null, so the bytes are taken only when an
                // address was found.
                return hostAddress == null ? null : hostAddress.getAddress();
            } else {
                if (trace.detail)
                    trace.info("ipv6 address from database is " + valueString);
                return CommUtility.convertIpv6Address(valueString);
            }
        } catch (CJException e) {
            if (trace.general)
                trace.info("Invalid IPv6 Address entered on Connections page.  Will be determined by finding localHost address.");
            return null;
        }
    }

    /**
     * Unlike getIpv6Address, a configured value is not just converted. It is returned only if it
     * matches an IPv6 address owned by this host, otherwise null, so the caller gets a local
     * Inet6Address or nothing.
     */
    public static Inet6Address getInet6Address(CoreNode node) {
        try {
            CoreNode ipAddressNode = node.getChild("ipv6_address");
            String valueString = ipAddressNode.getValueString();
            if (valueString == null || valueString.length() == 0) {
                return findInet6AddressForHost();
            } else {
                if (trace.detail)
                    trace.info("ipv6 address from database is " + valueString);
                return findInet6AddressForHost(valueString);
            }
        } catch (CJException e) {
            if (trace.general)
                trace.info("Invalid IPv6 Address entered on Connections page.  Will be determined by finding localHost address.");
            return null;
        }
    }

    /**
     * No host fallback here: a blank multicast address returns null, as does a missing child or a
     * value CommUtility cannot convert.
     */
    public static byte[] getIpv6MulticastAddress(CoreNode node) {
        try {
            CoreNode ipAddressNode = node.getChild("ipv6_multicast_address");
            String valueString = ipAddressNode.getValueString();
            if (valueString == null || valueString.isEmpty())
                return null;

            if (trace.detail)
                trace.info("ipv6 multicast address from database is " + valueString);
            return CommUtility.convertIpv6Address(valueString);
        } catch (CJException e) {
            if (trace.general)
                trace.info("Invalid IPv6 Address entered on Connections page.  Will be determined by finding localHost address.");
            return null;
        }
    }

    /**
     * Prefers the address the local host name resolves to. When that lookup fails or gives
     * loopback, it takes the first non-loopback IPv4 address from the interfaces, and returns null
     * if neither source yields one.
     */
    public static byte[] findIpAddressForHost() {
        // try to get the ip address from the host name first
        InetAddress iaddr = null;
        try {
            iaddr = InetAddress.getLocalHost();
        } catch (UnknownHostException uhe) {
            if (trace.general) {
                trace.error("Cannot determine IP address from host name lookup. Determining address from network interface ", uhe);
            }
        }
        // A loopback result is treated like a failed lookup because other hosts cannot reach this
        // computer through it.
        if (iaddr == null || iaddr.isLoopbackAddress()) {
            // either no address or loopback detected.
            // lookup using other best methods.
            iaddr = findNonLoopbackIpAddress();
        }

        return iaddr == null ? null : iaddr.getAddress();
    }

    /**
     * Resolves the host name to all its addresses and keeps the first non-loopback IPv6 one, in
     * resolver order. If none is found, or the lookup fails, the interfaces are scanned instead.
     */
    public static Inet6Address findInet6AddressForHost() {
        // try to get the ipv6 address from the host name first
        Inet6Address iaddr = null;
        try {
            InetAddress[] localAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (InetAddress localAddr : localAddresses) {
                if (localAddr instanceof Inet6Address && !localAddr.isLoopbackAddress()) {
                    iaddr = (Inet6Address) localAddr;
                    break;
                }
            }
        } catch (UnknownHostException uhe) {
            if (trace.general) {
                trace.error("Cannot determine IPv6 address from host name lookup. Determining address from network interface ", uhe);
            }
        }
        if (iaddr == null) {
            // either no address or loopback detected.
            // lookup using other best methods.
            iaddr = findNonLoopbackInet6Address();
        }

        return iaddr;
    }

    /**
     * Searches for the local IPv6 address whose bytes equal the converted text, first among the
     * host name's addresses and then across the interfaces. If conversion throws, the error is
     * logged and the interface scan repeats the same conversion on the same text.
     */
    public static Inet6Address findInet6AddressForHost(String ipv6Address) {
        // try to get the ipv6 address from the host name first
        Inet6Address iaddr = null;
        try {
            byte[] convertedIpv6Address = CommUtility.convertIpv6Address(ipv6Address);
            InetAddress[] localAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (InetAddress localAddr : localAddresses) {
                if (localAddr instanceof Inet6Address && !localAddr.isLoopbackAddress()) {
                    // Compared byte for byte, so the match depends only on the converted address,
                    // not on how the text was written.
                    if (Arrays.equals(convertedIpv6Address, localAddr.getAddress())) {
                        iaddr = (Inet6Address) localAddr;
                        break;
                    }
                }
            }
        } catch (UnknownHostException | CJException uhe) {
            if (trace.general) {
                trace.error("Cannot determine IPv6 address from host name lookup. Determining address from network interface ", uhe);
            }
        }
        if (iaddr == null) {
            // either no address or loopback detected.
            // lookup using other best methods.
            iaddr = findNonLoopbackInet6Address(ipv6Address);
        }

        return iaddr;
    }

    /**
     * Walks interfaces and their addresses in the order the platform reports them. Returns the
     * first address that is neither loopback nor IPv6, or null if there is none or enumeration
     * fails.
     */
    public static InetAddress findNonLoopbackIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();

                Enumeration<InetAddress> iAddresses = anInterface.getInetAddresses();

                while (iAddresses.hasMoreElements()) {
                    InetAddress tmpAddr = iAddresses.nextElement();

                    if (tmpAddr.isLoopbackAddress())    // reject
                        continue;

                    // A colon in the textual form marks an IPv6 address, since IPv4 dotted text
                    // never contains one.
                    if (tmpAddr.getHostAddress().indexOf(':') != -1)  // ipv6
                        continue;

                    return tmpAddr;
                }
            }

        } catch (SocketException se) {
            if (trace.general) {
                trace.info("Exception when determining IP Address from network interfaces: ", se);
            }
        }

        return null;
    }

    /**
     * Returns the first non-loopback IPv6 address on any interface. Only loopback is excluded, so
     * a link-local address is chosen if it comes first.
     */
    public static Inet6Address findNonLoopbackInet6Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();

                Enumeration<InetAddress> iAddresses = anInterface.getInetAddresses();

                while (iAddresses.hasMoreElements()) {
                    InetAddress tmpAddr = iAddresses.nextElement();

                    if (tmpAddr instanceof Inet6Address && !tmpAddr.isLoopbackAddress()) {
                        return (Inet6Address) tmpAddr;
                    }
                }
            }

        } catch (SocketException se) {
            if (trace.general) {
                trace.info("Exception when determining IP Address from network interfaces: ", se);
            }
        }

        return null;
    }

    /**
     * Interface-scan half of findInet6AddressForHost(String). Returns the local IPv6 address equal
     * to the converted text, or null when none matches, the text cannot be converted, or the
     * interfaces cannot be listed.
     */
    public static Inet6Address findNonLoopbackInet6Address(String ipv6Address) {
        try {
            byte[] convertedIpv6Address = CommUtility.convertIpv6Address(ipv6Address);
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();

                Enumeration<InetAddress> iAddresses = anInterface.getInetAddresses();

                while (iAddresses.hasMoreElements()) {
                    InetAddress tmpAddr = iAddresses.nextElement();

                    if (tmpAddr instanceof Inet6Address && !tmpAddr.isLoopbackAddress() && Arrays.equals(convertedIpv6Address, tmpAddr.getAddress())) {
                        return (Inet6Address) tmpAddr;
                    }
                }
            }

        } catch (SocketException | CJException se) {
            if (trace.general) {
                trace.info("Exception when determining IP Address from network interfaces: ", se);
            }
        }

        return null;
    }

    // looks for address of 169.254.1.x
    public static byte[] findFirstServicePortIpAddress() {
        // a setting may name this computer's address on the service port's link
        String address = CJProduct.getProperty("connection.bacnetipserviceport.ipaddress", "");
        // A non-empty property wins outright: it is resolved by name and returned. An unresolvable
        // value gives an empty array rather than falling back to the interface scan.
        if (!address.isEmpty()) {
            try {
                return InetAddress.getByName(address).getAddress();
            } catch (UnknownHostException e) {
                return new byte[0];
            }
        }
        // Otherwise each interface address is tested; an empty array, not null, signals that
        // nothing matched.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();

                Enumeration<InetAddress> iAddresses = anInterface.getInetAddresses();

                while (iAddresses.hasMoreElements()) {
                    InetAddress tmpAddr = iAddresses.nextElement();
                    // getAddress gives 4 bytes for IPv4 and 16 for IPv6, and only the first four
                    // are examined below, so either length has enough bytes.
                    byte[] byteAddr = tmpAddr.getAddress();

                    if (trace.verbose)
                        trace.info("tmpAddr = " + tmpAddr + " and byteaddr=" + (byteAddr[0] & 0xff) + "." + (byteAddr[1] & 0xff) + "." + (byteAddr[2] & 0xff) + "." + (byteAddr[3] & 0xff));

                    if ((byteAddr[0] & 0xff) == 169 && (byteAddr[1] & 0xff) == 254 && (byteAddr[2] & 0xff) == 1 && (byteAddr[3] & 0xff) > 1 && (byteAddr[3] & 0xff) < 8) {
                        return byteAddr;
                    }
                }
            }

        } catch (SocketException se) {
            if (trace.general) {
                trace.info("Exception when determining IP Address from network interfaces: ", se);
            }
        }

        return new byte[0];
    }

    /**
     * Returns subnet mask bytes. A configured subnetmask is converted directly, and a blank one is
     * derived from the prefix length of the interface address equal to ipAddress. A missing child,
     * a null ipAddress, no matching interface address or any lookup failure gives null, leaving
     * the caller to pick a class-based default.
     */
    public static byte[] getSubnetMask(CoreNode node, byte[] ipAddress) {
        try {
            CoreNode subnetMaskNode = node.getChild("subnetmask");
            final String valueString = subnetMaskNode.getValueString();
            if (valueString == null || valueString.length() <= 0) {
                if (ipAddress != null) {
                    try {
                        InetAddress hostAddr = InetAddress.getByAddress(ipAddress);
                        NetworkInterface myNetworkInterface = NetworkInterface.getByInetAddress(hostAddr);
                        // NetworkInterface.getByInetAddress gives null when no interface owns the
                        // address; the exception this loop then raises is caught below and the
                        // method ends with null.
                        for (InterfaceAddress interfaceAddress : myNetworkInterface.getInterfaceAddresses()) {
                            if (interfaceAddress.getAddress().equals(hostAddr)) {
                                int prefixLength = interfaceAddress.getNetworkPrefixLength();
                                // Builds a 32-character bit string of prefixLength ones followed
                                // by zeros; a prefix of 20 gives twenty 1s and twelve 0s.
                                StringBuilder b = new StringBuilder(32);
                                for (int i = 0; i < 32; i++) {
                                    if (i < prefixLength) {
                                        b.append(1);
                                    } else {
                                        b.append(0);
                                    }
                                }
                                byte[] subnetMask = new byte[4];
                                for (int i = 0; i < subnetMask.length; i++) {
                                    // Each 8-character slice is parsed in base 2 and narrowed to a
                                    // byte. The prefix-20 string becomes 255, 255, 240, 0, and 240
                                    // is stored as the signed byte -16.
                                    subnetMask[i] = (byte) Integer.parseInt(b.substring(i * 8, (i + 1) * 8), 2);
                                }
                                return subnetMask;
                            }
                        }
                    } catch (Exception e) {
                        if (trace.general) {
                            trace.error("Cannot determine subnet mask from IP address: " + ipAddress + ". Using default based on IP classification.", e);
                        }
                    }
                }

            } else {
                if (trace.detail) {
                    trace.info("subnet mask from database is " + valueString);
                }
                return CommUtility.convertIpAddress(valueString);
            }
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid Subnet Mask entered on Connections page.  Using default based on IP classification.");
            }
        }
        return null;
    }

    /**
     * Same lookup as getSubnetMask, but returns the prefix length itself, such as 24 for a /24
     * interface address. -1 marks that none could be found.
     */
    public static int getPrefixLength(CoreNode node, byte[] ipAddress) {
        try {
            CoreNode prefixLengthNode = node.getChild("prefix_length");
            final String valueString = prefixLengthNode.getValueString();
            if (valueString == null || valueString.length() <= 0) {
                if (ipAddress != null) {
                    try {
                        InetAddress hostAddr = InetAddress.getByAddress(ipAddress);
                        NetworkInterface myNetworkInterface = NetworkInterface.getByInetAddress(hostAddr);
                        for (InterfaceAddress interfaceAddress : myNetworkInterface.getInterfaceAddresses()) {
                            if (interfaceAddress.getAddress().equals(hostAddr)) {
                                int prefixLength = interfaceAddress.getNetworkPrefixLength();
                                return prefixLength;
                            }
                        }
                    } catch (Exception e) {
                        if (trace.general) {
                            trace.error("Cannot determine prefix length from IP address: " + ipAddress + ". Using default based on IP classification.", e);
                        }
                    }
                }

            } else {
                if (trace.detail) {
                    trace.info("prefix length from database is " + valueString);
                }
                // A configured value is parsed as given and returned without comparing it to the
                // interface.
                return Integer.parseInt(valueString);
            }
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid Prefix length entered on Connections page.  Using default based on IP classification.");
            }
        }
        return -1;
    }

    /**
     * Resolves the connection's network, and a missing network_node child is an error. A blank
     * value means searching the networks bound to this connection, filtered by mt when mt is not
     * null. Otherwise the node referenced by the value attribute is used after confirming it is a
     * network.
     */
    private static CoreNetwork getNetworkNodeHelper(CoreNode node, MediaType mt) throws ConnectionException {
        CoreNode connNetNode;
        try {
            connNetNode = node.getChild("network_node");
        } catch (CoreNotFoundException cnfe) {
            throw new ConnectionException("Connection invalid.  Reason: " + cnfe.getMessage());
        }

        String valueString = connNetNode.getValueString();
        if (valueString == null || valueString.length() == 0) {
            try {
                // getNetworkNodeForConnection already casts each bound entry to CoreNetwork, so
                // this cast matches what it returns.
                return (CoreNetwork) getNetworkNodeForConnection(node, mt);
            } catch (CoreNotFoundException cnfe) {
                throw new ConnectionException("Default system network not found.  Reason: " + cnfe.getMessage());
            }
        }

        try {
            // The value attribute is read as a reference to another node rather than as text.
            CoreNode networkNode = connNetNode.getCoreNodeAttribute(CoreNode.VALUE);
            // 32768 is the network node category
            if (!networkNode.isInCategory(32768)) {
                throw new ConnectionException("System network invalid.  Not a network node.");
            }
            return (CoreNetwork) networkNode;
        } catch (CoreNotFoundException cnfe) {
            throw new ConnectionException("System network invalid.  Reason: " + cnfe.getMessage());
        }
    }

    /**
     * An unknown media type string becomes null, so the helper accepts any bound network. A
     * non-null mediaType then requires the chosen network's own media type to equal the parsed
     * value, or ConnectionException is thrown.
     */
    public static CoreNetwork getNetworkNode(CoreNode node, String mediaType) throws ConnectionException {
        MediaType testMediaType = MediaType.fromString(mediaType);
        if (testMediaType == MediaType.UNKNOWN)
            testMediaType = null;

        CoreNetwork networkNode = getNetworkNodeHelper(node, testMediaType);
        if (mediaType != null) {
            MediaType networkType = MediaType.fromString(networkNode.getAttribute(CoreNode.MEDIA_TYPE));
            if (networkType != testMediaType) {
                throw new ConnectionException("Network media type " + networkType + " is not allowed.");
            }
        }

        return networkNode;
    }

    /**
     * Blank and missing portName both return def; only a non-empty value overrides it.
     */
    public static String getPortName(CoreNode node, String def) {
        try {
            CoreNode portNameNode = node.getChild("portName");
            String valueString = portNameNode.getValueString();
            if (valueString == null || valueString.length() == 0) {
                if (trace.general) {
                    trace.info("No port name entered on Connections page. Default being used: " + def);
                }
                return def;
            } else {
                if (trace.detail) {
                    trace.info("Port name from database is " + valueString);
                }
                return valueString;

            }
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid port name entered on Connections page. Default being used: " + def);
            }
        }
        return def;
    }

    /**
     * Package-private. Reads dialInOnly as a boolean attribute; a missing child leaves def in
     * place and is only logged.
     */
    static boolean getDialInOnly(CoreNode connNode, boolean def) {
        boolean dialInOnly = def;
        try {
            CoreNode dialInOnlyNode = connNode.getChild("dialInOnly");
            dialInOnly = dialInOnlyNode.getBooleanAttribute(CoreNode.VALUE);
            if (trace.detail)
                trace.info("DialInOnly property of connection :" + connNode +" is :" + dialInOnly);
        } catch (CoreNotFoundException cnfe) {
           if (trace.general){
           trace.info("Error getting dialInOnly child of :" + connNode + ". Using dialInOnly = " + dialInOnly);
           }
        }
        return dialInOnly;
    }

    /**
     * A missing baudRate child returns def; otherwise the value text is parsed as an integer.
     */
    public static int getBaudRate(CoreNode node, int def) {
        try {
            CoreNode baudRateNode = node.getChild("baudRate");
            int baudRate = Integer.parseInt(baudRateNode.getValueString());
            if (trace.detail) {
                trace.info("Baud rate from database is " + baudRate);
            }
            return baudRate;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid baud rate entered on Connections page. Default being used: " + def);
            }
            return def;
        }
    }

    /**
     * The text AUTO, in any letter case, maps to -1 so callers can tell that setting from a fixed
     * rate; any other value is parsed as a number.
     */
    public static int getRnetBaudRate(CoreNode node, int def) {
        try {
            CoreNode baudRateNode = node.getChild("rnetBaudRate");
            String tmpBaud = baudRateNode.getValueString();
            int baudRate;
            if (tmpBaud.equalsIgnoreCase("AUTO"))
                baudRate = -1;
            else
                baudRate = Integer.parseInt(baudRateNode.getValueString());
            if (trace.detail) {
                trace.info("Baud rate from database is " + baudRate);
            }
            return baudRate;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid baud rate entered on Connections page. Default being used: " + def);
            }
            return def;
        }
    }

    /**
     * A missing dataBits child returns def; otherwise the text is parsed as an integer such as 8.
     */
    public static int getDataBits(CoreNode node, int def) {
        try {
            CoreNode dataBitsNode = node.getChild("dataBits");
            int dataBits = Integer.parseInt(dataBitsNode.getValueString());
            if (trace.detail) {
                trace.info("Data bits from database is " + dataBits);
            }
            return dataBits;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid data bits value entered on Connections page. Default being used: " + def);
            }
            return def;
        }
    }

    /**
     * 1.5 cannot be held in an int, so it gets its own code. Any other text is parsed directly, so
     * 1 and 2 come back unchanged.
     */
    public static int getStopBits(CoreNode node, int def) {
        try {
            CoreNode stopBitsNode = node.getChild("stopBits");
            String stopBitsString = stopBitsNode.getValueString();
            int stopBits;
            if (stopBitsString.equals("1.5")) {
                // 3 stands for one and a half stop bits
                stopBits = 3;
            } else
                stopBits = Integer.parseInt(stopBitsString);

            if (trace.detail) {
                trace.info("Stop bits from database is " + stopBits);
            }
            return stopBits;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid stop bits value entered on Connections page. Default being used: " + def);
            }
            return def;
        }
    }

    /**
     * Matching ignores case, and any text other than none, odd or even also yields 0, the same as
     * none. def is used when the child lookup fails.
     */
    public static int getParity(CoreNode node, int def) {
        try {
            CoreNode parityNode = node.getChild("parity");
            String parityString = parityNode.getValueString();

            // 0 = none, 1 = odd, 2 = even
            int parity = 0;
            if (parityString.equalsIgnoreCase("none")) {
                parity = 0;
            } else if (parityString.equalsIgnoreCase("odd")) {
                parity = 1;
            } else if (parityString.equalsIgnoreCase("even")) {
                parity = 2;
            }

            if (trace.detail) {
                trace.info("Parity from database is " + parity);
            }
            return parity;
        } catch (CJException e) {
            if (trace.general) {
                trace.info("Invalid parity value entered on Connections page. Default being used: " + def);
            }
            return def;
        }
    }

    /**
     * Two levels of default: a missing poll_interval child is caught here, while a present node
     * passes def to getIntAttribute as its own fallback.
     */
    public static int getPollInterval(CoreNode node, int def) {
        try {
            CoreNode pollNode = node.getChild("poll_interval");
            return pollNode.getIntAttribute(CoreNodeConstants.VALUE, def);
        } catch (CoreNotFoundException cnfe) {
            if (trace.general) {
                trace.error("Invalid poll interval setting on the connections page.  Could be you have an old database " +
                        "that is missing this node (poll_interval).  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Same two-level default as getPollInterval, applied to the boolean override_connect child.
     */
    public static boolean getOverrideConnect(CoreNode node, boolean def) {
        try {
            CoreNode overrideNode = node.getChild("override_connect");
            return overrideNode.getBooleanAttribute(CoreNodeConstants.VALUE, def);
        } catch (CoreNotFoundException cnfe) {
            if (trace.general) {
                trace.error("Invalid override connect setting on the connections page.  Could be you have an old database " +
                        "that is missing this node (override_connect).  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Same two-level default as getPollInterval, applied to the networknumber child.
     */
    public static int getNetworkNumber( CoreNode node, int def ) {
        try {
            CoreNode netNumberNode = node.getChild("networknumber");
            return netNumberNode.getIntAttribute(CoreNodeConstants.VALUE, def);
        } catch (CoreNotFoundException cnfe) {
            if (trace.general) {
                trace.error("Invalid network number setting on the connections page.  Could be you have an old database " +
                        "that is missing this node (networknumber).  Using default " + def);
            }
            return def;
        }
    }

    /**
     * Returns the first bound network in list order: any network when mt is null, otherwise the
     * first whose media type attribute parses to mt. An empty list or no match throws
     * CoreNotFoundException.
     */
    public static CoreNode getNetworkNodeForConnection(CoreNode connNode, MediaType mt) throws CoreNotFoundException {
        List networkList = StaticBindingUtility.findNetworksWithConnection(connNode.getSession(), connNode.getPath());
        Iterator iter = networkList.iterator();
        while (iter.hasNext()) {
            CoreNetwork net = (CoreNetwork) iter.next();
            if (mt == null)
                return net;
            MediaType networkType = MediaType.fromString(net.getAttribute(CoreNode.MEDIA_TYPE));
            if (networkType == mt)
                return net;
        }
        throw new CoreNotFoundException("Could not find a network using this connection " + connNode);
    }

    /**
     * Clears unresponsive node list for either a BACnetClientRequestProcessor or CMnetClientRequestProcessor.
     * @param service  A class that you cast to Service before calling clearDeadList().
     */
    public static void clearDeadList(Object service) {
        if (service == null)
            return;

        // service must be a Service; any other non-null object fails this cast with
        // ClassCastException.
        RequestProcessor rp = ((Service)service).getRequestProcessor();

        // BACnet processors clear through clearAllDead and CMnet ones through clearDeadList. Any
        // other processor type, or a null one, is left alone.
        if (rp instanceof BACnetClientRequestProcessor) {
            BACnetClientRequestProcessor processor = (BACnetClientRequestProcessor) ((Service)service).getRequestProcessor();
            processor.clearAllDead();
        } else if (rp instanceof CMnetClientRequestProcessor) {
            CMnetClientRequestProcessor processor = (CMnetClientRequestProcessor) rp;
            processor.clearDeadList();
        }
    }

    /**
     * Converts a string to an integer object id.
     * The format of the string is "TYPE:INSTANCE".  An invalid type or problem
     * parsing the object type and number will result in a value of -1.  An
     * instance number of -1 is taken as the wildcard instance.
     *
     * @param str A String in the format "TYPE:INSTANCE".
     * @return A value representing the object id of the given str.
     */
    public static int stringToInt(String str) {
        // Uses protocol -1, which selects the number-first path that then tries BACnet and CMnet
        // names.
        return stringToInt(str, -1);
    }


    // protocol 0 parses the type as BACnet, 1 as CMnet, anything else tries a number, then BACnet, then CMnet
    public static int stringToInt(String str, int protocol) {
        // Any exception, such as a null str, a missing token or a non-numeric instance, turns into
        // the -1 result.
        try {
            StringTokenizer tokens = new StringTokenizer(str, ":");
            int type;
            switch(protocol) {
                case 0: type = BACnet.objectTypeStringToInt(tokens.nextToken());
                    break;
                case 1: type = CMnet.objectTypeStringToInt(tokens.nextToken());
                    break;
                // Default path: a numeric type is taken as is, so "8:3" gives type 8 and instance
                // 3. Otherwise the BACnet name lookup is tried, and the CMnet one when BACnet
                // answers -1.
                default:
                    String myType = tokens.nextToken();
                    try {
                        type = Integer.parseInt(myType);
                    } catch (NumberFormatException nfe) {
                        type = BACnet.objectTypeStringToInt(myType);
                        if (type == -1)
                            type = CMnet.objectTypeStringToInt(myType);
                    }
                    break;
            }
            // Tokens after the second are ignored. The -1 wildcard reaches makeObjid as 0x3FFFFF,
            // the value with all 22 low bits set.
            int instance = Integer.parseInt(tokens.nextToken());
            return CommUtility.makeObjid(type, (instance == -1) ? 0x3FFFFF : instance);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private ConnectionUtility() {
    }
}
