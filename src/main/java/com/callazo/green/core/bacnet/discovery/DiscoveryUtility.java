/*
 * Prepares a database for a Field Assistant discovery run and supplies helpers used during
 * discovery. prepareNetForFieldAssistant reads system properties to choose Rnet, service port,
 * IPv6 or IPv4. It points the first primary network of the first site at the matching connection
 * node, writes that node's address settings, applies a time zone, renames the geographic tree
 * after the system directory, and commits. The other methods find a usable connection, map devices
 * found by the discovery manager to database nodes, and report a device's download state.
 * findArea, serialized on a shared lock, finds or creates the geographic area for a device's
 * network.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.SourceFileUploader;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.BACnetHardwareDeviceUtility;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.DiscoveryManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** Utility methods for the discovery process and device configuration. */
public class DiscoveryUtility
{
    private static final CJTrace trace = new CJTrace(DiscoveryUtility.class);


    public static final String FIND_ROUTERS_ON_NET = "Searching_for_Routers_on_Network";
    /**
     * Monitor held by findArea while it looks up or creates an area; it is also visible to
     * subclasses and to classes in this package.
     */
    protected static final Object lock = new Object();

    /** The BACnet Rnet connection for the Connection Manager */
    private static final String THE_RNET_CONNECTION = "/trees/config/connections/bacnetrnet";
    /** The BACnetIP connection for the Connection Manager */
    public static final String THE_IP_CONNECTION = "/trees/config/connections/bacnetip";

    public static final String THE_IPv6_CONNECTION = "/trees/config/connections/bacnetipv6";
    public static final String THE_IP__SERVICE_PORT_CONNECTION = "/trees/config/connections/bacnetipserviceport";
    /**
     * Last path segment of THE_IP__SERVICE_PORT_CONNECTION.
     */
    public static final String THE_IP__SERVICE_PORT_CONNECTION_REFNAME = "bacnetipserviceport";
    /** The list of connections for the Connection Manager */
    public static final String THE_CONNECTION_LIST = "/trees/config/connections";

    /** Area reference name prefix. */
    private static final String AREA_REFERENCE_NAME_PREFIX = "#area";
    /** The system property for the ip network to interrogate. Format is a.b.c.d  */
    public static final String IP_NETWORK = "ip.network";
    /**
     * Names of system properties read by setupIPv6Network; each value is copied into the IPv6
     * connection node as given.
     */
    public static final String IPv6_NETWORK = "ipv6.network";
    public static final String IPv6_PREFIX_LENGTH = "ipv6.prefix.length";
    public static final String IPv6_MULTICAST_NETWORK = "ipv6.multicast.network";
    public static final String IPv6_MULTICAST_PORT = "ipv6.multicast.port";
    public static final String BACnet_PORT = "bacnet.port";
    public static final String IPv6_ZONE_INDEX = "ipv6.zone.index";
    /** The system property for the BACnetRnet comm port */
    public static final String RNET_COMM_PORT = "rnet.comm.port";
    public static final String USE_SERVICE_PORT_FLAG  = "use.serviceport.flag";
    public static final String USE_RNET_FLAG = "use.rnet.flag";
    public static final String USE_IPv6_FLAG = "use.ipv6.flag";
    /**
     * Time zone id applied by prepareNetForFieldAssistant; its mere presence makes
     * isOverridingTimeZone true.
     */
    public static final String TIME_ZONE = "fa.time.zone";

    private DiscoveryUtility(){}

    /** Find a connected connection supporting discovery, or a service port connection that is not yet connected or is connecting.
     * @return The connection found. */
    public static Connection findConnectedConnection() throws ConnectionException
    {
        // Returns the first match in the order ConnectionManager lists connections: a connected
        // connection whose type supports discovery, or a service port connection that is not
        // connected or still connecting. A connected service port qualifies only through the
        // discovery check.
        for (Connection connection: ConnectionManager.getConnections())
        {
            if (connection.getState() == Connection.CONNECTED)
            {
                if (connection.getType().supportsDiscovery())
                {
                    return connection;
                }
            }
            else if (connection.getType() == ConnectionType.BACNET_IP_SERVICE_PORT)
            {
                if (connection.getState() == Connection.NOT_CONNECTED || connection.getState() == Connection.CONNECTING)
                {
                    return connection;
                }
            }
        }
        // Reached when no connection qualifies, which includes an empty connection list.
        throw new ConnectionException("No connected BACnetIP, Service Port, or RNet Connections in the system.  AutoDiscovery is not available.");
    }

    /** Sets the net address and connection information for the database's FA network node.  This is done
     * prior to running an FA discovery against the targeted database. */
    public static void prepareNetForFieldAssistant()
    {
        CoreDataSession session;
        try
        {
            session = CoreDataSession.open(5);
        }
        catch (CoreDatabaseException e)
        {
            // A session that cannot be opened is logged, and the whole preparation is skipped
            // instead of throwing.
            CJProduct.logFault("prepareNetForFieldAssistant cannot open session", e);
            return;
        }

        try
        {
            // Rnet wins over service port, which wins over IPv6, and IPv4 is the fallback. The
            // setup methods throw CJRuntimeException on failure; that skips the commit, but the
            // finally block still closes the session.
            boolean useRnet = isUsingRnet();
            boolean useServicePort = isUsingServicePort();
            boolean useIPv6 = isUsingIPv6();
            if (useRnet)
            {
                setupRnetNetwork(session);
            }
            else if (useServicePort)
            {
                setupServicePortNetwork(session);
            }
            else if (useIPv6)
            {
                setupIPv6Network(session);
            }
            else
            {
                setupIpNetwork(session);
            }

            // With no time zone property set, the machine's own time zone is used (as getTimeZone
            // does).
            String tzId = System.getProperty(TIME_ZONE, TimeZone.getDefault().getID());
            // When the site's stored zone differs, setTimeZone commits the session itself, which
            // already saves the network changes made above.
            setTimeZone(TimeZone.getTimeZone(tzId), session);

            //Reassign the system name to match this targeted client site's name
            try
            {
                // Any failure here, including a missing geographic tree, is swallowed, so the
                // rename can never block the commit below.
                CoreNode geoNode = session.getRoot().evalToNode("/trees/geographic");
                String systemName = convertDatabaseNameToSystemName(Core.getSystemDirectory().getName());
                // Only the display name for the system locale is replaced.
                geoNode.setAttribute(NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, LanguageManager.getSystemLocale()), systemName);
            }
            catch (Exception ignored)
            { }

            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Only presence matters, so an empty value still counts as an override.
     */
    public static boolean isOverridingTimeZone()
    {
        return System.getProperty(TIME_ZONE) != null;
    }

    /**
     * With the override property set, returns the zone stored on the discovered site, which
     * prepareNetForFieldAssistant wrote from that property. Otherwise, or when no site exists, it
     * returns the JVM default. An unrecognized stored id yields GMT, as TimeZone.getTimeZone does.
     */
    public static TimeZone getTimeZone(CoreDataSession session)
    {
        try
        {
         if (isOverridingTimeZone())
         {
             final CoreSiteNode site = getDiscoveredSite(session);
             return TimeZone.getTimeZone(site.getTimeZone());
         }
        }
        catch (CoreNotFoundException ignored) {}
        return TimeZone.getDefault();
    }

    /**
     * Writes only when the site's stored id differs from tz. It then stores the id, sets the
     * daylight offset node in minutes, commits, and resets the database's default DST entries for
     * tz. Every CJException is dropped.
     */
    public static void setTimeZone(TimeZone tz, CoreDataSession session)
    {
        try
        {
            final CoreSiteNode site = getDiscoveredSite(session);

            String oldTzId = site.getTimeZone();
            if (oldTzId == null || !oldTzId.equals(tz.getID()))
            {
                site.setTimeZone(tz.getID(),false);
                // getDSTSavings is in milliseconds: 3600000 / 1000 / 60 = 60 minutes, and a zone
                // without daylight saving gives 0.
                int savings = (tz.getDSTSavings() / 1000 / 60);
                CoreNode offsetNode = site.evalToNode("/trees/config/system/miscellaneous/dsoffset");
                offsetNode.setValueString(String.valueOf(savings));
                // The commit comes before the DST update, so the id and offset stay saved even if
                // setDefaultDSTentries then throws.
                session.commit();

                //must update the DST entries in the db also
                CoreDatabaseServer.setDefaultDSTentries(tz);
            }

        }
        catch (CJException e)
        {
            //swallow all exceptions
        }
    }





    /**
     * Boolean.valueOf yields true only for the text "true" in any letter case; an unset property
     * gives false. The same holds for the two flags below.
     */
    public static boolean isUsingRnet()
    {
        return Boolean.valueOf(System.getProperty(DiscoveryUtility.USE_RNET_FLAG));
    }

    public static boolean isUsingServicePort()
    {
        return Boolean.valueOf(System.getProperty(DiscoveryUtility.USE_SERVICE_PORT_FLAG));
    }

    public static boolean isUsingIPv6()
    {
        return Boolean.valueOf(System.getProperty(DiscoveryUtility.USE_IPv6_FLAG));
    }
    /**
     * Converts a database directory name to a display name by splitting it on '-', '_' and spaces
     * and capitalizing each word.
     * given "Test_target011_BACnet" return "Test Target011 BACnet"
     * @param name Undisplayable name to convert to suggested name.
     * @return Suggested displayable name.
     */
    private static String convertDatabaseNameToSystemName(String name)
    {
        // Leading or repeated separators give empty pieces, which the loop skips, so "a__b"
        // becomes "A B" with a single space, and an empty name yields an empty string.
        String[] string = Pattern.compile("[-_ ]").split(name);
        StringBuilder methodNameBuffer = new StringBuilder(name.length());
        for (String nextWord : string)
        {
            if (nextWord.isEmpty())
            {
                continue;
            }
            if (methodNameBuffer.length() > 0)
            {
                methodNameBuffer.append(" ");
            }
            // Only the first letter is raised and the rest keeps its case, so "BACnet" stays
            // "BACnet".
            methodNameBuffer.append(Character.toUpperCase(nextWord.charAt(0))).append(nextWord.substring(1));
        }
        return methodNameBuffer.toString();
    }

    private static CoreNode setupRnetNetwork(CoreDataSession session)
    {
        try
        {
            // Creates the Rnet connection node from its prototype when it is missing, and that
            // step commits the session on its own.
            CoreNode connNode = getConnectionNode(session, ConnectionType.BACNET_RNET);
            // The comm port is taken from the property with no format check.
            String commPort = System.getProperty(RNET_COMM_PORT);
            connNode.getExpectedChild("portname").setValueString(commPort);
            CoreNetwork networkNode = getDiscoveredNetwork(session);
            // Points the discovered network's connection reference at this connection node.
            networkNode.getExpectedChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, connNode);
            return connNode;
        }
        catch (CJException e)
        {
            // Checked failures become unchecked, so they propagate out of
            // prepareNetForFieldAssistant and skip its final commit.
            throw new CJRuntimeException("Failed to initialize rnet connection", e);
        }
    }

    private static CoreNode setupServicePortNetwork(CoreDataSession session)
    {
        try
        {
            // Unlike the Rnet and IP setups, no address settings are written and the network's
            // media type is not checked.
            CoreNode connNode = getConnectionNode(session, ConnectionType.BACNET_IP_SERVICE_PORT);
            CoreNetwork networkNode = getDiscoveredNetwork(session);
            networkNode.getExpectedChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, connNode);
            return connNode;
        }
        catch (CJException e)
        {
            throw new CJRuntimeException("Failed to initialize service port connection. " + e.getMessage(), e);
        }
    }

    /**
     * Only BACnet/IP fits a run without the IPv6 flag, and only BACnet/IPv6 fits a run with it;
     * every other media type is reported as wrong in both cases.
     */
    private static boolean isNetworkCorrectTypeForConnection(CoreNetwork networkNode)
    {
        MediaType mt = networkNode.getMediaType();
        if (mt == MediaType.BACNET_IP && !isUsingIPv6())
            return true;
        else if (mt == MediaType.BACNET_IPV6 && isUsingIPv6())
            return true;
        else return false;
    }



    /**
     * Rewrites the network's media type to match the IPv6 flag when it does not fit, then checks
     * the devices under the network whether or not the type changed.
     */
    private static void fixUpNetworkNodeMediaType(CoreNetwork networkNode) throws CJDataValueException, AddressWrongForConnectionException
    {
        if (!isNetworkCorrectTypeForConnection(networkNode))
        {
            if (isUsingIPv6())
                networkNode.setMediaTypeForFieldAssistant(MediaType.BACNET_IPV6.toString());
            else
                networkNode.setMediaTypeForFieldAssistant(MediaType.BACNET_IP.toString());
        }
        validateDevicesAreCorrectForNetworkType(networkNode);
    }

    /**
     * Reads the BACnet address of each hardware device child; a failure to read it is treated as
     * the device being addressed for another connection type.
     */
    private static void validateDevicesAreCorrectForNetworkType(CoreNode networkNode) throws AddressWrongForConnectionException
    {
        // 4352: hardware device category
        List<CoreNode> devices = networkNode.getChildrenByCategory(4352);
        for (CoreNode device: devices)
        {
            CoreBACnetHWDevice bdevice = (CoreBACnetHWDevice) device;
            try
            {
                bdevice.getBACnetAddress();
            }
            catch(CJException e)
            {
                // The label is used only in the message text.
                String connectionType  = isUsingIPv6() ? "ipv6"     : (isUsingRnet() ? "rnet" : (isUsingServicePort() ? "service port" : "ipv4"));
                String msg = "Connection type (" + connectionType + ") is not the expected type for device " + bdevice + ".  " +
                             "Select a different database or create a new one.";
                // The property defaults to true, so by default a bad address is only traced and
                // the loop goes on; set to false, the first bad device aborts the whole setup.
                if (CJProduct.getBooleanProperty("fieldassistant.ignore_wrong_address", true))
                {
                    if (trace.general)
                        trace.info(msg);
                }
                else
                {
                    throw new AddressWrongForConnectionException(msg);
                }
            }
        }
    }


    private static CoreNode setupIpNetwork(CoreDataSession session)
    {
        try
        {
            // The IPv4 connection node is looked up, not cloned from a prototype as
            // getConnectionNode does for Rnet and service port.
            CoreNode connNode = session.getExpectedNode(THE_IP_CONNECTION);

            CoreNetwork networkNode = getDiscoveredNetwork(session);
            // The media type is fixed before linking, so an AddressWrongForConnectionException
            // leaves the network's connection reference untouched.
            fixUpNetworkNodeMediaType(networkNode);
            networkNode.getExpectedChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, connNode);


            String ipAddress = System.getProperty(IP_NETWORK);

            // InetAddress.getByName accepts literals and also resolves host names; an unset
            // property (null) gives the loopback address instead of failing.
            try
            {
                //noinspection ResultOfMethodCallIgnored
                InetAddress.getByName(ipAddress); // Simple IP format
            }
            catch (UnknownHostException e)
            {
                throw new CJRuntimeException("Invalid IP address " + ipAddress);
            }
            connNode.getChild("ip_address").setValueString(ipAddress);
            String subnet = new RetrieveSubnetMask().getSubnetMask(ipAddress);
            if ("255.255.255.255".equals(subnet))
                throw new CJRuntimeException("Failed to determine the correct IPv4 subnetmask for " + ipAddress);
            connNode.getChild("subnetmask").setValueString(subnet);
             return connNode;
        }
        catch (AddressWrongForConnectionException ex) {throw new CJRuntimeException(ex.getMessage(),ex);}
        catch (CJException e)
        {
            // The narrower catch above keeps the device message as the runtime message; other
            // checked failures get this generic text.
            throw new CJRuntimeException("Failed to initialize bacnet/ip connection. ", e);
        }
    }

    /**
     * Returns the connection of the type (reference name: the type's name, e.g. the service port's
     * THE_IP__SERVICE_PORT_CONNECTION), cloning it from the connection type's prototype under the
     * connection list and committing when it does not exist yet.
     */
    private static CoreNode getConnectionNode(CoreDataSession session, ConnectionType type) throws CoreNotFoundException
    {
        try
        {
            // The type's toString serves as its reference name under the connection list, and any
            // evaluation failure is taken to mean the node does not exist.
            return session.getRoot().evalToNode(THE_CONNECTION_LIST + "/" + type);
        }
        catch (CoreExpressionException e)
        {
            //does not exist so create it
            try
            {
                CoreNode parent = session.getExpectedNode(THE_CONNECTION_LIST);
                CoreNode prototype = session.getExpectedNode(type.getCloneSource());
                CoreNode connection = prototype.clone(parent, type.toString());
                // Commits at once, so the cloned connection is saved even if later setup steps
                // fail.
                session.commit();
                return connection;
            }
            catch (CoreIntegrityException ex)
            {
                // The integrity exception is not attached as a cause; only the type name reaches
                // the message.
                throw new CoreNotFoundException("Problem accessing/creating the " + type + " connection");
            }
        }
    }

    private static CoreNode setupIPv6Network(CoreDataSession session)
    {
        try
        {
            // As with IPv4, this node is looked up and is never created here.
            CoreNode connNode = session.getExpectedNode(THE_IPv6_CONNECTION);

            CoreNetwork networkNode = getDiscoveredNetwork(session);
            fixUpNetworkNodeMediaType(networkNode);
            networkNode.getExpectedChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, connNode);


            // All six values come straight from system properties; only the two addresses below
            // get any check.
            String ipv6Address = System.getProperty(IPv6_NETWORK);
            String ipv6PrefixLength = System.getProperty(IPv6_PREFIX_LENGTH);
            String ipv6MulticastAddress = System.getProperty(IPv6_MULTICAST_NETWORK);
            String ipv6MulticastPort = System.getProperty(IPv6_MULTICAST_PORT);
            String bacnetPort = System.getProperty(BACnet_PORT);
            String zoneIndex = System.getProperty(IPv6_ZONE_INDEX);

            // Unlike IPv4, an address that fails to resolve is only printed; setup goes on and
            // stores the value anyway.
            try
            {
                //noinspection ResultOfMethodCallIgnored
                InetAddress.getByName(ipv6Address); // sanity check addr
                //noinspection ResultOfMethodCallIgnored,ResultOfMethodCallIgnored
                InetAddress.getByName(ipv6MulticastAddress); // sanity check mcast address
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
            connNode.getChild("ipv6_address").setValueString(ipv6Address);
            connNode.getChild("prefix_length").setValueString(ipv6PrefixLength);
            connNode.getChild("ipv6_multicast_address").setValueString(ipv6MulticastAddress);
            connNode.getChild("ipv6_multicast_port").setValueString(ipv6MulticastPort);
            connNode.getChild("port").setValueString(bacnetPort);
            connNode.getChild("ipv6_zone_index").setValueString(zoneIndex);

            return connNode;
        }
        catch (AddressWrongForConnectionException ex) {throw new CJRuntimeException(ex.getMessage(),ex);} 
        catch (CJException e)
        {
            throw new CJRuntimeException("Failed to initialize IPv6 connection. " + e.getMessage(), e);
        }
    }



    /** Get the first primary network of the discovered site. */
    public static CoreNetwork getDiscoveredNetwork(CoreDataSession session) throws CoreNotFoundException
    {
        CoreSiteNode site = getDiscoveredSite(session);
        // 202: network node type
        List<CoreNode> networks = site.getChildrenByType((short) 202);
        // After sorting, the first network whose media type counts as primary is returned, so the
        // sort order decides which network is chosen when there are several.
        CoreNode.sort(networks);

        for (CoreNode network : networks)
        {
            CoreNetwork net = (CoreNetwork) network;
            if (MediaTypeUtility.isPrimaryNetwork(net.getMediaType())) return net;
        }
        throw new CoreNotFoundException("No ip networks in this system");
    }

    /**
     * Takes the first site child of /trees/network after sorting; extra sites raise no error and
     * are ignored.
     */
    private static CoreSiteNode getDiscoveredSite(CoreDataSession session) throws CoreNotFoundException
    {
        // 105: site node type
        List<CoreNode> sites = session.getExpectedNode("/trees/network").getChildrenByType((short) 105);
        CoreNode.sort(sites);
        if (sites.isEmpty()) throw new CoreNotFoundException("No sites in this system");
        return (CoreSiteNode) sites.get(0);
    }

    /**
     * Asks the discovery manager for the database id of the device behind this Rnet host on the
     * connection's path, then loads that node. The session check comes after the lookup, so the
     * lookup runs even with a null session.
     */
    public static CoreHWDevice findDevice(RnetHost host, BACnetRnetConnection connection, CoreDataSession session) throws CJException
    {
        DiscoveryManager bacnetDiscovery = DiscoveryFactory.instance().getDiscoveryManager();
        Long deviceDbid = bacnetDiscovery.findDeviceOnRnetHost(host, connection.getConnectionPath());
        if(session == null)
        {
            throw new CJException("Data Session has closed.");
        }

        if(deviceDbid == null)
        {
            throw new CJException("findDeviceOnRnetHost failed");
        }
        // The cast requires the id to name a hardware device node.
        return (CoreHWDevice) session.getNode(deviceDbid);
    }

    /**
     * Same as the Rnet form, except that the device is located from the service port's routing
     * info.
     */
    public static CoreHWDevice findDevice(BACnetIPServicePortConnection connection, CoreDataSession session) throws CJException
    {
        DiscoveryManager bacnetDiscovery = DiscoveryFactory.instance().getDiscoveryManager();
        Long deviceDbid = bacnetDiscovery.findDeviceOnServicePort(connection.getRoutingInfo(), connection.getConnectionPath());
        if(session == null)
        {
            throw new CJException("Data Session has closed.");
        }

        if(deviceDbid == null)
        {
            throw new CJException("findDeviceOnServicePort failed");
        }
        return (CoreHWDevice) session.getNode(deviceDbid);
    }

    /**
     * True only when a network task exists for the device and its wait state is queued; having no
     * task counts as not queued.
     */
    public static boolean isDeviceQueued(CoreHWDevice device)
    {
        try
        {
            return (new NetworkStatus().getTaskFor(device).getWaitState().isQueued());
        }
        catch (NetworkTaskNotFoundException ignored)
        {
            return false;
        }

    }

    /**
     * Busy when any network task affects the device or a source file upload for it is in progress;
     * a fresh NetworkStatus is built on each call.
     */
    public static boolean isDeviceBusy(CoreHWDevice device)
    {
        return new NetworkStatus().isDeviceAffected(device) || SourceFileUploader.isBusy(device);
    }

    /**
     * Removes the first '#' and the run of lowercase letters, digits and hyphens after it, so
     * "prog#ab12-c.eqx" becomes "prog.eqx". An uppercase letter ends the run, and any later '#' is
     * kept.
     */
    public static String stripDownloadSignature(String fileName)
    {
        if (fileName.contains("#"))
            fileName = fileName.replaceFirst("\\#[a-z0-9\\-]*","");
        return fileName;
    }

    /**
     * Returns the area the hardware device utility reports for multi-program IP devices if there
     * is one. Otherwise it returns an existing child of the system location named "#area" plus the
     * network number, or else a newly cloned area named after the router or the device. When
     * neither of those is a BACnet device node, the system location itself is returned.
     */
    public static CoreNode findArea(CoreNode devNode, int net) throws CJDataValueException, CoreExpressionException
    {

        // Serialized so that devices on the same network find or create a single shared area
        synchronized (lock)
        {
            Optional<CoreNode> optional = new BACnetHardwareDeviceUtility().getMultiProgramIPbasedBHWDGeoArea(devNode);
            if(optional.isPresent())
            {
                return optional.get();
            }

            // For a BACnet device node, the number of its network child replaces the net argument;
            // without such a child the argument is kept.
            try
            {
                // 233: BACnet device node type, 202: network node type
                if (devNode.getNodeType() == 233)
                {
                    CoreBACnetNetwork network = (CoreBACnetNetwork) devNode.getChildByType((short) 202);
                    net = network.getNetworkNumber();
                }
            }
            catch (CoreNotFoundException ignored){}

            // For example, net 1600 gives the reference name "#area1600".
            String refName = AREA_REFERENCE_NAME_PREFIX + net;
            CoreNode geoRoot = devNode.getSession().getSystemLocation();
            try
            {
                return geoRoot.getChild(refName);
            }
            catch (CoreNotFoundException e)
            {
                CoreNode newArea = geoRoot.evalToNode("/defs/core/new_area");
                CoreNode area = newArea.clone(geoRoot, refName);

                // The device's grandparent is tried first as the name source; the device itself is
                // used only when the grandparent is not a BACnet device node.
                CoreNode router = devNode.getParent().getParent();
                if (router.getNodeType() == 233)
                {
                    setAreasDisplayName(router,area, geoRoot);
                    return area;
                }
                else if (devNode.getNodeType() == 233)
                {
                    setAreasDisplayName(devNode,area, geoRoot);
                    return area;
                }
                else
                {
                    return geoRoot;
                }
            }
        }
    }

    /**
     * Copies the display name in the system locale, re-sorts the siblings of the area, and
     * commits, which also saves the clone made in findArea.
     */
    private static void setAreasDisplayName(CoreNode sourceOfNameNode, CoreNode areaNode, CoreNode geoRoot) throws CJDataValueException
    {
        LanguageHelper.setDisplayNameInSystemLocale(sourceOfNameNode,areaNode);
        NodeTypeSort.sortMyChildren(areaNode.getParent());
        geoRoot.getSession().commit();
    }


}
