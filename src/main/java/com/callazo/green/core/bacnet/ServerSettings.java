/*
 * Manages BACnet server and network settings: network numbers for each media type, the server's
 * device and event-recipient ids, one device's id and object name, the UDP port, the MAC address
 * and connection tuning values. Most setters follow one pattern. They check the node type and
 * media type, open a fresh session with an audit log and map the caller's node into it. They then
 * validate, change database nodes and instance overrides, commit, and afterwards write to field
 * devices and refresh communication bindings. Database work goes through StaticOperations and
 * device work through FieldOperations, both held per instance and replaceable through the second
 * constructor. Static locks serialize concurrent changes of the same kind across all instances,
 * and FieldOperations has its own lock for network-number downloads to devices.
 */
package com.callazo.green.core.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.cmnet.protocol.CMnet;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.DeviceIdNotUniqueException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.BACnetGen5FieldAccess;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.gcp.FirmwareDownloadFactory;
import com.callazo.green.core.gcp.IFirmwareDownload;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ServerSettings {

    /**
     * Held by setBACnetIPNetworkNumber for its whole validate, database and router update. It is a
     * different object from ipv4Lock, which getLockObject returns for BACNET_IP networks, so the
     * two entry points use separate locks.
     */
    public static final Lock ipLock = new ReentrantLock();

    public static final Lock ipv4Lock = new ReentrantLock();

    public static final Lock ipv6Lock = new ReentrantLock();

    public static final Lock ethernetLock = new ReentrantLock();

    public static final Lock arcnetLock = new ReentrantLock();

    /**
     * This is a ReentrantLock, so setMSTPNetworkNumberToAuto can hold it and then take it again
     * inside setNetworkNumberForMediaType on the same thread. The nested acquisition only raises
     * the hold count, and each level releases its own hold in its finally block.
     */
    public static final Lock mstpLock = new ReentrantLock();

    public static final Lock scLock = new ReentrantLock();

    private static final CJTrace trace = new CJTrace(ServerSettings.class);

    /**
     * Sentinel 65535 meaning auto-assign. Writing it asks the router to choose a number, and
     * readers compare stored override values against it. validateNetworkNumber lets it through
     * without a range or uniqueness check.
     */
    public static final int AUTO_ASSIGN_MAGIC_NUMBER = 0xFFFF;

    /**
     * Database and instance-override helpers used by the setters; replaced as a whole through the
     * two-argument constructor.
     */
    private StaticOperations staticOperations;

    /**
     * Device-side helpers: bindings, property and override writes, field status and activation.
     */
    private FieldOperations fieldOperations;

    public ServerSettings() {
        this.staticOperations = new StaticOperations();
        this.fieldOperations = new FieldOperations();
    }

    /**
     * Uses the supplied helpers in place of the default ones. Neither argument is checked, so a
     * null helper fails only when a method first uses it.
     */
    public ServerSettings(StaticOperations staticOperations, FieldOperations fieldOperations) {
        this.staticOperations = staticOperations;
        this.fieldOperations = fieldOperations;
    }

    public int getMSTPNetworkNumber(CoreNetwork network) throws CJException {
        return getNetworkNumber(network, MediaType.MS_TP);
    }

    public int getArcnetNetworkNumber(CoreNetwork network) throws CJException {
        return getNetworkNumber(network, MediaType.ARCNET);
    }

    /**
     * The media type comes from the node itself, so the media check inside isNetworkAuto passes by
     * construction and only the node type is really tested.
     */
    public int getNetworkNumber(CoreNetwork network) throws CJException {
        var mt = network.getMediaType();
        return getNetworkNumber(network, mt);
    }

    /**
     * For an auto network the router's live auto-assigned number is returned, and the stored
     * number is corrected if it differs. Otherwise the stored number is returned. Any CJException,
     * including a wrong node or media type, is traced, logged and rethrown wrapped with the
     * network path.
     */
    private int getNetworkNumber(CoreNetwork network, MediaType mt) throws CJException {
        try {
            if (isNetworkAuto(network, mt)) {
                return getOrFixAutoNetworkNumberOnNetworkNode(network);
            } else {
                return network.getNetworkNumber();
            }
        } catch (CJException e)
        {
            final String msg = "Failed to get MSTP network number for network: " + network.getPath();
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);

            throw new CJException(msg, e);
        }
    }

    /**
     * Takes mstpLock before delegating, and the delegate takes it again on the same thread. A
     * ConnectionException is replaced by one with code 4024 and a message about auto-assignment;
     * the original exception is not attached as its cause.
     */
    public void setMSTPNetworkNumberToAuto(CoreNetwork network) throws CJException {
        mstpLock.lock();
        try {
            setMSTPNetworkNumber(network, AUTO_ASSIGN_MAGIC_NUMBER);
        } catch (ConnectionException e) {
            throw new ConnectionException(4024,
                    "Connection is stopped or otherwise unavailable.  Field device was not updated to use auto-assigned MSTP network number.");
        } finally {
            mstpLock.unlock();
        }
    }

    public boolean isMSTPNetworkAuto(CoreNetwork network) throws CJException {
        return isNetworkAuto(network, MediaType.MS_TP);
    }

    public boolean isArcnetNetworkAuto(CoreNetwork network) throws CJException {
        return isNetworkAuto(network, MediaType.ARCNET);
    }

    public boolean isNetworkAuto(CoreNetwork network) throws CJException {
        var mt = network.getMediaType();
        return isNetworkAuto(network, mt);
    }

    /**
     * Rejects anything other than a type 202 node with the expected media type, then asks the
     * parent router's instance override whether its number is auto. A missing router or override
     * parameter arrives as CoreNotFoundException and is logged and rethrown as CJException. Other
     * CJExceptions, including the wrong-type one thrown just above, pass through unchanged.
     */
    private boolean isNetworkAuto(CoreNetwork network, MediaType expectedMediaType) throws CJException {
        try {
            final short nodeType = network.getNodeType();
            final MediaType mediaType = network.getMediaType();
            if (!((nodeType == 202) &&
                    (mediaType == expectedMediaType))) {

                throw new CJException("Wrong network or media type.  Network type: " + nodeType + ", Media type: " + mediaType);
            }

            return staticOperations.isNetworkInstanceOverrideAuto(network);
        } catch (CoreNotFoundException e)
        {
            final String msg = "Failed to get " + expectedMediaType.toString() + " network number auto-assign flag for network: " + network.getPath();
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);

            throw new CJException(msg, e);
        }
    }

    public int getBACnetIPNetworkNumber(CoreNetwork bacnetIpNetwork) throws CJException {
        // A null network means the discovered network of a new session. That session is closed
        // once the number has been read.
        if (bacnetIpNetwork == null) {
            CoreDataSession session = null;
            try {
                session = CoreDataSession.open();
                bacnetIpNetwork = DiscoveryUtility.getDiscoveredNetwork(session);
                // Only CJException is wrapped here. A non-numeric attribute escapes as
                // NumberFormatException, and the finally block still closes the session.
                return Integer.parseInt(bacnetIpNetwork.getAttribute(CoreNodeConstants.NETWORK_NUMBER));
            } catch (CJException e) {
                final String msg = "Failed to get BACnet IP network number.";
                if (trace.on) {
                    trace.error(msg, e);
                }
                CJProduct.logFault(msg, e);
                throw new CJException(msg, e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }
        // With a given network no session is opened. The NETWORK_NUMBER attribute is parsed
        // directly, and parse failures are not caught.
        final String netNum = bacnetIpNetwork.getAttribute(CoreNodeConstants.NETWORK_NUMBER);
        return Integer.parseInt(netNum);
    }

    /**
     * The default also updates the live connection's local network binding, keeping it in step
     * with the database.
     */
    public void setBACnetIPNetworkNumber(CoreNetwork bacnetIpNetwork, int netNum)
            throws CJException {
        setBACnetIPNetworkNumber(bacnetIpNetwork, netNum, true);
    }

    /**
     * Changes the number of a primary network in one session. That session updates the node
     * itself, optionally the connection's local binding, and the IP and home-network overrides of
     * every uploaded router under it. The session is committed before the routers are written, so
     * a failure while writing to the routers leaves the new number in the database.
     */
    public void setBACnetIPNetworkNumber(CoreNetwork bacnetIpNetwork, int netNum, boolean updateCommBindings)
            throws CJException {
        // Refused before any lock or session is taken, so 65535 never reaches
        // validateNetworkNumber, which would otherwise let the sentinel through.
        if (AUTO_ASSIGN_MAGIC_NUMBER == netNum) {
            throw new CJException(1025,
                    "Setting IP network number in the database to auto-assign (" + netNum + ") is not supported.");
        }

        CoreDataSession tmpSession = null;
        CoreNetwork tmpIpNetwork = null;
        AuditLog auditLog = null;
        // Locked just before the try, so the unlock in finally always pairs with a successful
        // lock. The session and audit log are released in that same finally, after the unlock.
        ipLock.lock();
        try {
            final short nodeType = bacnetIpNetwork.getNodeType();
            final MediaType mediaType = bacnetIpNetwork.getMediaType();
            if (!((nodeType == 202) &&
                    MediaTypeUtility.isPrimaryNetwork(mediaType))) {

                throw new CJException("Wrong network or media type.  Network type: " + nodeType + ", Media type: " + mediaType);
            }

            // A separate session opened with openWritableNewSession carries the change. The
            // caller's node is mapped into it before any write, so the caller's own session is
            // never modified.
            tmpSession = staticOperations.openWritableNewSession();
            auditLog = staticOperations.createAuditLog(tmpSession, bacnetIpNetwork, "BACnet IP Network Number Change");

            tmpIpNetwork = (CoreNetwork) tmpSession.getCorrespondingCoreNode(bacnetIpNetwork);

            validateNetworkNumber(tmpIpNetwork, netNum);

            // The router list is taken before anything changes, so the same routers get both the
            // database overrides and, after the commit, the device download.
            final List<CoreBACnetHWDevice> routers = getUploadedRouters(tmpIpNetwork);

            final CoreDiscoveryKey discoveryKey = new CoreDiscoveryKey(tmpIpNetwork);
            // Drops the discovery entry keyed by this network before its number is changed.
            staticOperations.removeDiscovery(discoveryKey);

            tmpIpNetwork.setNetworkNumber(netNum, false, false);
            // Only the connection's local binding depends on this flag; the node and the router
            // overrides are updated either way.
            if (updateCommBindings) {
                fieldOperations.setLocalNetworkNumberBinding(tmpIpNetwork, netNum);
            }
            for (CoreBACnetHWDevice router : routers) {
                // IP network is set before the home network
                staticOperations.setNetworkInstanceOverride(netNum, router, InstanceOverrideParameter.BACNET_IP_NETWORK);
                staticOperations.setNetworkInstanceOverride(netNum, router, InstanceOverrideParameter.HOME_NETWORK);
            }

            try {
                // A commit failure is traced and logged here, then logged a second time by the
                // outer CJException handler, which keeps its error number.
                tmpSession.commit();
            } catch (Exception e) {
                final String msg = "Failed to set IP network number to " + netNum + " at path " + tmpIpNetwork.getPath() + ".  Reason: commit failed.";
                if (trace.on) {
                    trace.error(msg, e);
                }
                CJProduct.logFault(msg, e);
                throw new CJException(msg, e);
            }
            // Runs only after a successful commit. Routers that cannot be written are skipped, and
            // failures from the others are collected instead of stopping the loop.
            setIPNetworkNumberOnRouters(routers, netNum);
        } catch (ConnectionException e) {
            final String msg = "Failed to set IP network number to " + netNum + " at path '" + ((tmpIpNetwork != null) ? tmpIpNetwork.getPath() : "null network") + "'.";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);
            throw new ConnectionException(4024,
                    "Connection is stopped or otherwise unavailable.  Field device was not updated with new BACnet/IP network number.");
        } catch (CJException e) {
            final String msg = "Failed to set IP network number to " + netNum + " at path " + ((tmpIpNetwork != null) ? tmpIpNetwork.getPath() : "null network") + ".";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);

            throw new CJException(e.getErrorNumber(), msg, e);
        } finally {
            ipLock.unlock();
            if (auditLog != null) {
                auditLog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    /**
     * Reads the number of the discovered network from the site node's own session. No lock is
     * taken and no validation is done.
     */
    public int getBACnetNetworkNumber(CoreSiteNode siteNode) throws CJException {
        return DiscoveryUtility.getDiscoveredNetwork(siteNode.getSession()).getNetworkNumber();
    }

    /**
     * Changes the discovered primary network through setBACnetIPNetworkNumber, then schedules an
     * I-Am broadcast on a background thread. Only the path string is handed to the thread, because
     * this method closes its session in finally, independently of the thread.
     */
    public void setBACnetNetworkNumber(int networkNumber) throws CJException {
        CoreDataSession session = null;
        try {
            session = staticOperations.openNewSession();
            CoreNetwork bacnetIP = staticOperations.getDiscoveredNetwork(session);
            setBACnetIPNetworkNumber(bacnetIP, networkNumber);
            sendDelayedIAmThreaded(bacnetIP.getPath());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Starts a named thread and returns at once. The thread opens its own session, resolves the
     * network by path, waits two seconds and broadcasts I-Am through the client of that network's
     * connection. Interruptions and CJExceptions inside the thread are only traced and logged and
     * do not reach the caller.
     */
    private static void sendDelayedIAmThreaded(String bacnetIpNetworkPath) throws ConnectionException {
        new Thread(
                new Runnable() {
                    private final int TWO_SECONDS = 2000;

                    @Override
                    public void run() {
                        CoreDataSession session = null;
                        try {
                            session = CoreDataSession.open();

                            CoreNetwork bacnetIP = (CoreNetwork) session.getRoot().evalToNode(bacnetIpNetworkPath);

                            // Wait 2 seconds for device reinit
                            if (trace.general) {
                                trace.info("Waiting 2 seconds for device reinit.");
                            }

                            Thread.sleep(TWO_SECONDS);

                            // The cast assumes the connection's client service uses a
                            // BACnetClientRequestProcessor. A stopped or missing connection
                            // surfaces here as a CJException, which the catch below logs.
                            Connection bacnetConn = ConnectionManager.getConnection(bacnetIP);
                            ((BACnetClientRequestProcessor) bacnetConn.getClientService().getRequestProcessor()).getClientHelper().sendIAmBroadcast(0);

                            if (trace.general) {
                                trace.info("Device reinit complete and I AM sent.");
                            }
                        } catch (InterruptedException e) {
                            final String msg = "After setting BACnet/IP network number, 'I AM Thread' interrupted unexpectedly.";
                            if (trace.on) {
                                trace.error(msg, e);
                            }
                            CJProduct.logFault(msg, e);
                        } catch (CJException e) {
                            final String msg = "Exception in 'I AM Thread' after setting BACnet/IP network number.";
                            if (trace.on) {
                                trace.error(msg, e);
                            }
                            CJProduct.logFault(msg, e);
                        } finally {
                            if (session != null) {
                                session.close();
                            }
                        }
                    }
                },
                "I AM Thread"
        ).start();
    }

    /**
     * MS/TP, ARCnet and SC setters all share setNetworkNumberForMediaType and differ only in the
     * expected media type and the lock.
     */
    public void setMSTPNetworkNumber(CoreNetwork mstpNetwork, int netNum)
            throws CJException {
        setNetworkNumberForMediaType(mstpNetwork, netNum, MediaType.MS_TP, mstpLock);
    }

    /**
     * The lock is chosen from the node's own media type. getLockObject throws RuntimeException for
     * any other media type before the node type is checked.
     */
    public void setNetworkNumber(CoreNetwork network, int netNum) throws CJException {
        var mt = network.getMediaType();
        var lock = getLockObject(mt);
        setNetworkNumberForMediaType(network, netNum, mt, lock);
    }

    /**
     * Maps each supported media type to its static lock; BACNET_IP maps to ipv4Lock, and any
     * unlisted type throws RuntimeException.
     */
    private Lock getLockObject(MediaType mediaType) {
        if (mediaType == MediaType.BACNET_IP) {
            return ipv4Lock;
        } else if (mediaType == MediaType.BACNET_SC) {
            return scLock;
        } else if (mediaType == MediaType.BACNET_IPV6) {
            return ipv6Lock;
        } else if (mediaType == MediaType.MS_TP) {
            return mstpLock;
        } else if (mediaType == MediaType.ARCNET) {
            return arcnetLock;
        } else if (mediaType == MediaType.ETHERNET) {
            return ethernetLock;
        } else {
            throw new RuntimeException("Unknown media type " + mediaType);
        }
    }

    /**
     * Changes the number of a network that sits under a router. The router is updated first, by a
     * direct download. Then come the router and device instance overrides in the session, then the
     * network node and its same-port siblings, then the commit. After that, changes on affected
     * devices are activated and the router connection's binding table is reset. If the commit
     * fails, the previous number is downloaded back to the router before the exception is
     * rethrown.
     */
    private void setNetworkNumberForMediaType(CoreNetwork networkNode, int netNum, MediaType expectedMediaType, Lock useLock) throws CJException {
        final short nodeType = networkNode.getNodeType();
        final MediaType mediaType = networkNode.getMediaType();
        // Checked before the lock is taken, so a wrong node fails at once without blocking other
        // changes of that media type.
        if (!((nodeType == 202) && (mediaType == expectedMediaType))) {

            throw new CJException("Wrong network or media type.  Network type: " + nodeType + ", Media type: " + mediaType);
        }
        CoreDataSession tmpSession = null;
        AuditLog auditLog = null;
        useLock.lock();
        try {
            tmpSession = staticOperations.openWritableNewSession();
            auditLog = staticOperations.createAuditLog(tmpSession, networkNode, "BACnet Network Number Change");

            final CoreNetwork tmpNetworkNode = (CoreNetwork) tmpSession.getCorrespondingCoreNode(networkNode);
            final CoreBACnetHWDevice router = staticOperations.getParentRouter(tmpNetworkNode);
            validateNetworkNumber(tmpNetworkNode, netNum);

            // A router that refuses field writes stops the change before any device or database
            // write; the message names being marked for download as the cause.
            if (!fieldOperations.canWriteToField(router)) {
                throw new CJException(
                        9010,
                        "Cannot set network number because device is marked for download",
                        new Object[]{router.toString()}
                );
            }

            // the router is updated first, then the instance overrides, then the network nodes
            final int priorNetNum = tmpNetworkNode.getNetworkNumber();
            // priorNetNum is read before anything changes, so the commit-failure path can download
            // it back to the router.
            downloadNetworkNumberToRouter(tmpNetworkNode, netNum);
            setNetworkNumberOnRouterInstanceNodes(tmpNetworkNode, netNum);
            setNetworkNumberOnDeviceInstanceNodes(tmpNetworkNode, netNum);
            if (netNum == AUTO_ASSIGN_MAGIC_NUMBER) {
                netNum = getAutoNetworkNumberFromRouter(tmpNetworkNode);
                tmpNetworkNode.setAutoGen(true);
            }
            // Does nothing if the number is unchanged, and throws code 1025 when another network
            // already uses it.
            setNetworkNumberOnNetworkNode(tmpNetworkNode, netNum);

            // Siblings under the same parent with the same media type and port identifier receive
            // the same number.
            Set<CoreNode> duplicateRouterNetworks = getDuplicateRouterNetworks(tmpNetworkNode, false);
            for (CoreNode netNode : duplicateRouterNetworks) {
                setNetworkNumberOnNetworkNode((CoreNetwork)netNode, netNum);
            }

            try {
                tmpSession.commit();
            } catch (Exception e) {
                // Only the router download is undone here. The overrides and node changes were
                // never committed, and the session is closed in finally.
                final String msg = "Failed to commit to db changes to network number.  Attempting to reset field (router) to original value.";
                downloadNetworkNumberToRouter(tmpNetworkNode, priorNetNum);

                throw new CJException(msg, e);
            }

            // Activation happens only after a successful commit. Devices that are not uploaded are
            // skipped, and activation errors are swallowed inside FieldOperations.
            activateChangeOnAffectedDevices(router, tmpNetworkNode);

            // The binding table reset comes last and throws if the router's connection is stopped,
            // even though the database change is already committed.
            fieldOperations.clearNetworkAndAddressBindings(tmpNetworkNode);
        } catch (CoreDatabaseException e) {
            final String msg = "Failed to set BACnet network number at path " + networkNode.toString() + "to " + netNum + ".";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);
            throw new CoreIntegrityException(msg, e);
        } catch (ConnectionException e) {
            final String msg = "Connection is stopped or otherwise unavailable.  Failed to set BACnet network number at path '" + networkNode.toString() + "' to '" + netNum + "'.";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);
            throw new ConnectionException(4024,
                    "Connection is stopped or otherwise unavailable.  Field device was not updated with new nnetwork number.");
        } finally {
            useLock.unlock();
            if (auditLog != null) {
                auditLog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    @NotNull
    protected static Set<CoreNode> getDuplicateRouterNetworks(CoreNetwork networkNode, boolean includeNetworkNode) {
        try {
            Set<CoreNode> duplicateNetworks = networkNode.getParent().getChildrenByType((short) 202).stream()
                    .filter(c -> ((CoreBACnetNetwork) c).getMediaType() == networkNode.getMediaType() && ((CoreBACnetNetwork) c).getPortIdentifier() == networkNode.getPortIdentifier())
                    .collect(Collectors.toSet());
            if (!includeNetworkNode) {
                duplicateNetworks.remove(networkNode);
            }
            return duplicateNetworks;
        } catch (Exception e) {
            return new HashSet<>();
        }
    }

    /**
     * Looks up the connection by the node's reference name and, only if it exists and is not
     * stopped, stops it with argument 500 and starts it again with false.
     */
    private void restartConnection(CoreNode connectionNode)
            throws ConnectionInitializationException {
        Connection conn = ConnectionManager.getConnection(connectionNode.getReferenceName());
        if (conn != null && (conn.getState() != Connection.STOPPED)) {
            conn.stop(500);
            conn.start(false);
            System.out.println(connectionNode.getDisplayName() + " restarted.");
        }
    }

    /**
     * Returns the system device id as text, or "-1" when the session cannot be opened or read; the
     * error is only traced.
     */
    public String getServerDeviceId() {
        CoreDataSession session = null;
        int serverDeviceId = -1;
        try {
            session = staticOperations.openNewSession();
            serverDeviceId = staticOperations.getSystemDeviceId(session);

        } catch (CoreDatabaseException e) {
            if (trace.on) {
                trace.error(e.getMessage(), e);
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return String.valueOf(serverDeviceId);
    }

    /**
     * Sets both the server device id and the event-recipient id to one value. The text must parse
     * as an integer; otherwise Integer.valueOf throws NumberFormatException outside the
     * CJException handler. The value must also be unique. When the event id changes and instance
     * overrides are supported, every uploaded BACnet device under /trees/network gets its
     * event-recipient override set and committed one device at a time. A final commit then covers
     * the rest.
     */
    public void setServerAndEventRecipientIds(String newServerId) throws CJException {
        final int serverId = Integer.valueOf(newServerId);

        AuditLog auditlog = null;
        boolean resetServerBinding = false;
        CoreDataSession tmpSession = null;

        try {
            tmpSession = staticOperations.openWritableNoAuditNewSession();
            auditlog = staticOperations.createAuditLog(tmpSession, null, "BACnet Device Id Change");

            // Uniqueness is checked before comparing with the current id, and failure uses code
            // 1026.
            if (!staticOperations.isUniqueDeviceNumber(tmpSession, serverId)) {
                throw new CJException(1026, "New server id: '" + serverId + "' is not a unique id.");
            }
            int oldServerId = staticOperations.getSystemDeviceId(tmpSession);
            if (oldServerId != serverId) {
                staticOperations.setSystemDeviceId(tmpSession, serverId);
                auditlog.addDetail("The Server BACNet Device Id was changed from " + oldServerId + " to " + serverId + ".");
                // Marks that live server bindings need the new id. They are updated only after the
                // final commit, and only when the device id really changed.
                resetServerBinding = true;
            }

            int oldServerEventId = staticOperations.getSystemEventId(tmpSession);
            if (oldServerEventId != serverId) {
                staticOperations.setSystemEventId(tmpSession, serverId);
                if (staticOperations.supportsInstanceOverrides()) {
                    CoreNode networkRoot = tmpSession.getExpectedNode("/trees/network");
                    BACnetDeviceFinder finder = new BACnetDeviceFinder();
                    final List<CoreBACnetHWDevice> uploadedDevices = staticOperations.findBACnetHWDevices(networkRoot, finder);
                    for (CoreBACnetHWDevice device : uploadedDevices) {
                        // Field status is refreshed before each override write, and each device is
                        // committed on its own, so a failure part way through leaves earlier
                        // devices committed.
                        fieldOperations.checkFieldStatus(device);
                        staticOperations.setEventRecipientInstanceOverride(device);
                        tmpSession.commit();
                    }
                }
            }

            tmpSession.commit();

            // update the server bindings with the new device id
            if (resetServerBinding) {
                // Runs after the commit, so a failed commit leaves live bindings on the old id.
                fieldOperations.resetServerBindings(newServerId);
            }
        } catch (CJException e) {
            final String msg = "Failed to set server and event recipient ids while attempting to apply new id: " + newServerId;
            CJProduct.logFault(msg, e);
            throw new CJException(e.getErrorNumber(), msg, e);
        } finally {
            if (auditlog != null) {
                auditlog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    /**
     * Changes a BACnet device's instance number and sets its object name to "device" plus the id,
     * in both the database and the device. Gen5 devices are written through their field access
     * after the database update. For other devices the binding is removed, the database updated
     * and the device rebound. The name and id are then written as properties to the old
     * identifier, with compensating writes if the commit fails.
     */
    public void setBACnetDeviceId(CoreNode device, int newId) throws CJException {
        // Validation uses the caller's session. The node must be type 204 or 233 and the id
        // unique, before any session is opened.
        validateBACnetDeviceAndId(device, newId);

        CoreDataSession tmpSession = null;
        AuditLog auditlog = null;

        try {
            tmpSession = staticOperations.openWritableNoAudit();
            final CoreBACnetHWDevice bnetDevice = (CoreBACnetHWDevice) tmpSession.getCorrespondingCoreNode(device);
            auditlog = staticOperations.createAuditLog(tmpSession, bnetDevice, "BACNet Device Id and Object Name Change");
            final FieldStatus fieldStatus = fieldOperations.checkFieldStatus(bnetDevice);
            final boolean noParstamp = (fieldStatus == FieldStatus.GOOD);

            fieldOperations.bindDevice(bnetDevice);

            // Database values are the fallback. If reading the live id or name fails, the
            // exception is swallowed and the stored values are used for the old identifier and the
            // audit text. Example: stored id 100 and the field read fails, so the old identifier
            // is built from 100.
            int lastIdInField = bnetDevice.getDeviceNumber();
            String lastNameInField = bnetDevice.getObjectName();
            final String newNameStr = "device" + newId;

            try {
                lastIdInField = fieldOperations.getBACnetDeviceIdFromField(bnetDevice);
                lastNameInField = fieldOperations.getBACnetObjectNameFromField(bnetDevice);
            } catch (CJException ignored) {
            }

            final CoreEquipmentNode driverNode = (CoreEquipmentNode) bnetDevice.findMyDriver();

            // Gen5 branch: the database is updated first because writeBACnetDeviceNameAndIdForGen5
            // sends the object_instance and object_name nodes just set, addressed to
            // lastIdInField. The binding "8:" plus the old id is then removed and a new binding
            // made before the commit.
            if (driverNode.isGen5Device()) {
                try {
                    staticOperations.setBACnetObjectNameInDb(bnetDevice, newNameStr);
                    staticOperations.setBACnetDeviceIdInDb(bnetDevice, newId);

                    fieldOperations.writeBACnetDeviceNameAndIdForGen5(lastIdInField, bnetDevice);

                    driverNode.updateSyncParStamp();

                    fieldOperations.removeBindingByIdentifier(bnetDevice, "8:" + lastIdInField);
                    fieldOperations.bindDevice(bnetDevice);
                    tmpSession.commit();
                } catch (Exception e) {
                    if (trace.on) {
                        trace.error("Failed to set device id", e);
                    }
                    throw e;
                }
            } else {
                //remove device binding
                fieldOperations.removeBinding(bnetDevice);

                // ExecB
                // set database
                staticOperations.setBACnetObjectNameInDb(bnetDevice, newNameStr);
                staticOperations.setBACnetDeviceIdInDb(bnetDevice, newId);
                fieldOperations.bindDevice(bnetDevice);

                // Builds the old object identifier string from object type 8 and the old instance.
                // Both property writes below address the device by it, name first and then id.
                String oldIdentifier = BACnet.intToString(BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, lastIdInField));

                // A failed name write is tolerated only for integrated devices; for any other
                // device it aborts before the id is written.
                try {
                    fieldOperations.setBACnetObjectNameInField(bnetDevice, oldIdentifier, newNameStr);
                } catch (CJException e) {
                    if (trace.general) {
                        trace.error("Cannot set the object-name. This may not an error for non-execb devices", e);
                    }
                    if (!bnetDevice.isIntegratedDevice()) {
                        throw e;
                    }
                }

                fieldOperations.setBACnetDeviceIdInField(bnetDevice, oldIdentifier, newId);

                // If the commit fails, the device already carries the new id. The compensating
                // writes therefore address it by the new identifier and restore the old name and
                // id, in the same order as the forward writes.
                try {
                    tmpSession.commit();
                } catch (Exception e) {
                    final String newIdStr = CommUtility.intRawToString(8, newId);
                    fieldOperations.setBACnetObjectNameInField(bnetDevice, newIdStr, lastNameInField);
                    fieldOperations.setBACnetDeviceIdInField(bnetDevice, newIdStr, lastIdInField);
                    throw new CJException("Failed to commit to db changes to device id and object name.", e);
                }


                // After the first commit the driver's parstamp is read and written back through
                // the field-data session, then committed a second time.
                tmpSession.useFieldDataSession();
                final CoreEquipmentNode drvNode = (CoreEquipmentNode) bnetDevice.findMyDriver();
                String parStampStr = drvNode.getParStampValue();
                drvNode.setParStampValue(parStampStr);

                //commit
                tmpSession.commit();
            }

            // Runs after either branch, once ids and names have changed in both places.
            DeviceAndObjectCache.resetCache();

            // reset address/network bindings for SC and IPv6 devices
            CoreNetwork net = (CoreNetwork) bnetDevice.findMyNetwork();
            if (net != null && (net.getMediaType() == MediaType.BACNET_SC || net.getMediaType() == MediaType.BACNET_IPV6)) {
                resetAddressAndNetworkBindings(bnetDevice);
            }

            // Audit details are added only after every step succeeded, using the old values read
            // from the device or the database.
            auditlog.addDetail("Device id in database and field changed from " + lastIdInField + " to " + newId);
            auditlog.addDetail("Object name in database and field changed from " + lastNameInField + " to " + newNameStr);
        } catch (CoreDatabaseException e) {
            final String msg = "Failed to set BACnet device id to " + newId + ".  BACnet device path is " + device.toString() + ".  Database may be in inconsistent state";
            CJProduct.logFault(msg, e);
            throw new CoreIntegrityException(msg, e);
        } finally {
            if (auditlog != null) {
                auditlog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    /**
     * Throws IllegalArgumentException for node types other than 204 and 233, and
     * DeviceIdNotUniqueException when the id is already taken in the device's session.
     */
    private void validateBACnetDeviceAndId(CoreNode device, int id) throws DeviceIdNotUniqueException {
        if (!(device.getNodeType() == 204
                || device.getNodeType() == 233)) {
            throw new IllegalArgumentException("Cannot set BACnet device id: '" + id
                    + "'.  Reason: Current node must be of BACnet Hardware Device or BACnet Hardware Router Device (i.e. CoreBACnetHWDevice) type");
        } else if (!staticOperations.isUniqueDeviceNumber(device.getSession(), id)) {
            throw new DeviceIdNotUniqueException("New device id: '" + id + "' is not a unique id.");
        }
    }

    private void resetAddressAndNetworkBindings(CoreBACnetHWDevice device) throws CJException {
        StaticBindingUtility.resetAddressAndNetworkBindingTables(getConnection(device));
    }

    /**
     * Finds the gateway of the site's CCN group and restarts its connection when it is not
     * stopped. Database lookup errors become ConnectionException with the original message.
     */
    public static void restartIntegratorConnection(CoreSiteNode site) throws CJException {
        try {
            CoreHWDevice ivui = CoreCcnGroup.findCcnGroupForSite(site).findGateway();
            CoreNode connectionPoint = ivui.findMyConnectionPoint();
            Connection conn = ConnectionManager.getConnection(connectionPoint);
            if (conn.getState() != Connection.STOPPED) {
                conn.stop(500);
                conn.start(false);
            }
        } catch (CoreDatabaseException e) {
            String msg = "Connection failed to restart. Reason: " + e.getMessage();
            throw new ConnectionException(msg, e);
        }
    }

    public FieldStatus checkFieldStatus(CoreEquipmentNode eqNode) {
        return fieldOperations.checkFieldStatus(eqNode);
    }

    /**
     * Returns the connection at the node's connection point. A stopped connection, or any lookup
     * error, is rethrown as a CJException naming the node path.
     */
    private static Connection getConnection(CoreNode node) throws CJException {
        try {
            CoreNode connectionPoint = node.findMyConnectionPoint();
            Connection conn = ConnectionManager.getConnection(connectionPoint);
            if (conn.getState() == Connection.STOPPED) {
                throw new CJServiceException(
                        "Could not retrieve BACnet Client Service. Reason: Connection is stopped.");
            }
            return conn;
        } catch (CJException e) {
            throw new CJException("Failed to retrieve BACnet client service for device: " + node.getPath(), e);
        }
    }

    /**
     * Chooses the status override path for MS/TP or ARCnet and port 1 or 2. Port 1 first tries the
     * port-less path and falls back to the port 1 path when that lookup throws, while port 2 uses
     * its own path. Example: ARCnet on port 2 gives BACnet_ARCNET_NETWORK_STAT_2, and MS/TP on
     * port 3 throws.
     */
    private CoreNode getStatusNodeToRefresh(CoreBACnetHWDevice router, MediaType mt, int portId) throws CJException {
        final InstanceOverrideParameter.StatusPathEnum plain;
        final InstanceOverrideParameter.StatusPathEnum port1;
        final InstanceOverrideParameter.StatusPathEnum port2;

        if (mt.equals(MediaType.MS_TP)) {
            plain = InstanceOverrideParameter.StatusPathEnum.BACNET_MSTP_NETWORK_STAT;
            port1 = InstanceOverrideParameter.StatusPathEnum.BACnet_MSTP_NETWORK_STAT_1;
            port2 = InstanceOverrideParameter.StatusPathEnum.BACnet_MSTP_NETWORK_STAT_2;
        } else if (mt.equals(MediaType.ARCNET)) {
            plain = InstanceOverrideParameter.StatusPathEnum.BACNET_ARCNET_NETWORK_STAT;
            port1 = InstanceOverrideParameter.StatusPathEnum.BACnet_ARCNET_NETWORK_STAT_1;
            port2 = InstanceOverrideParameter.StatusPathEnum.BACnet_ARCNET_NETWORK_STAT_2;
        } else {
            throw new CJException("getStatusNodeToRefresh() given unsupported media type");
        }

        CoreNode statusNode;
        if (portId == 1) {
            try {
                statusNode = staticOperations.getInstanceStatusNode(router, plain);
            } catch (CJException e) { // fall back to the port 1 status node
                statusNode = staticOperations.getInstanceStatusNode(router, port1);
            }
        } else if (portId == 2) {
            statusNode = staticOperations.getInstanceStatusNode(router, port2);
        } else {
            throw new CJException("getStatusNodeToRefresh() given unexpected port number");
        }
        return statusNode;
    }

    /**
     * Finds the parent router, picks the status node for the network's media type and port, and
     * has FieldOperations refresh it from the device and parse the number.
     */
    private int getAutoNetworkNumberFromRouter(CoreNetwork network) throws CJException {
        final CoreBACnetHWDevice router = staticOperations.getParentRouter(network);
        final MediaType mt = network.getMediaType();
        final int portId = network.getPortIdentifier();

        CoreNode statusNode = getStatusNodeToRefresh(router, mt, portId);

        return fieldOperations.getAutoNetworkNumberFromField(statusNode, router.getPath());
    }

    /**
     * Stored lowercase in the configuration tree by setEmbeddedDriverType and matched after
     * upper-casing on read.
     */
    public enum EmbeddedDriverType {
        OPEN, CCN
    }

    public static EmbeddedDriverType getEmbeddedDriverType() {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            return getEmbeddedDriverType(session);
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Error creating data session", e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Upper-cases the stored text to match the enum, so "ccn" and "CCN" both give CCN. Any other
     * text raises CoreIntegrityException naming the value.
     */
    public static EmbeddedDriverType getEmbeddedDriverType(CoreDataSession session) {
        String typeString = session.getExpectedNode("/trees/config/system/ccn_settings/embedded_driver_type").getValueString();
        try {
            return EmbeddedDriverType.valueOf(typeString.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new CoreIntegrityException("Invalid value (" + typeString + ") found at /trees/config/system/ccn_settings/embedded_driver_type");
        }
    }

    public static void setEmbeddedDriverType(CoreDataSession session, EmbeddedDriverType type) {
        session.getExpectedNode("/trees/config/system/ccn_settings/embedded_driver_type").setValueString(type.toString().toLowerCase());
    }

    /**
     * Any CJException while resolving or reading the node counts as false.
     */
    public static boolean isUseCcn(CoreDataSession session) {
        try {
            return session.getRoot().evalToNode("/trees/config/system/ccn_settings/use_ccn").asBoolean().getValue();
        } catch (CJException e) {
            return false;
        }
    }

    public static void setUseCcn(CoreDataSession session, boolean use) {
        session.getExpectedNode("/trees/config/system/ccn_settings/use_ccn").asBoolean().setValue(use);
    }

    /**
     * Tree walker that collects uploaded BACnet devices accepted by the predicate. Nodes of types
     * 105, 202 and 5 are only descended into. Type 233 nodes are collected and descended into,
     * while type 204 nodes are collected without walking their children. A type 233 node with
     * isEmbeddedIvuOpenRouter true is skipped with its whole subtree unless CJProduct.isAOpen()
     * holds.
     */
    public static class BACnetDeviceFinder extends TreeWalker {
        /**
         * Results accumulate across walks, so reusing a finder appends to the same list.
         */
        List<CoreBACnetHWDevice> devices = new ArrayList<CoreBACnetHWDevice>();
        private final Predicate<CoreBACnetHWDevice> allowDevice;

        public BACnetDeviceFinder(Predicate<CoreBACnetHWDevice> allowDevice) {
            super(true);
            this.allowDevice = allowDevice;
        }

        public BACnetDeviceFinder() {
            super(true);
            // The default predicate accepts every device, so only the upload state and the router
            // check filter.
            this.allowDevice = c -> true;
        }

        @Override
        protected void process(CoreNode node) throws TreeWalkerException {
            final short type = node.getNodeType();
            if (type == 105 || type == 202) {
                walkChildrenList(node.getChildren());
            } else if (type == 233) {
                final CoreBACnetHWDevice hwNode = (CoreBACnetHWDevice) node;
                if (hwNode.isEmbeddedIvuOpenRouter() && !CJProduct.isAOpen()) {
                    return;
                }
                if (isUploaded(hwNode) && allowDevice.test(hwNode)) {
                    devices.add(hwNode);
                }
                walkChildrenList(hwNode.getChildren());
            } else if (type == 204) {
                final CoreBACnetHWDevice hwNode = (CoreBACnetHWDevice) node;
                if (isUploaded(hwNode) && allowDevice.test(hwNode)) {
                    devices.add(hwNode);
                }
            } else if (type == 5) {
                walkChildrenList(node.getChildren());
            }
        }

        public List<CoreBACnetHWDevice> getDevices() {
            return devices;
        }
    }

    /**
     * Reads the auto-assigned number from the router and, when the stored number differs, saves
     * the router's value in a separate committed session. The router's value is returned either
     * way. Example: stored 10 and router reports 2001, so the nodes become 2001 and 2001 is
     * returned.
     */
    private int getOrFixAutoNetworkNumberOnNetworkNode(CoreNetwork network) throws CJException {
        final int netNum = getAutoNetworkNumberFromRouter(network);
        if (netNum != network.getNetworkNumber()) {
            // network node does not match the router's auto-assigned network number
            setNetworkNumberOnNetworkNodeWithCommit(network, netNum);
        }
        return netNum;
    }

    /**
     * Writes the number to the network node, and for networks that are not top level to its
     * same-port siblings, in a new audited session. It then commits and resets the router
     * connection's binding table. Any failure during those writes or the commit, including a
     * uniqueness clash, is wrapped as a commit failure.
     */
    private void setNetworkNumberOnNetworkNodeWithCommit(CoreNetwork network, int netNum)
            throws CoreIntegrityException, CJException {
        CoreDataSession tmpSession = null;
        AuditLog auditLog = null;
        try {
            tmpSession = CoreDataSession.open(1);
            auditLog = AuditLog.beginTransaction(tmpSession.getOperator(), network, "BACNet Network Number Change");
            tmpSession.setAuditLog(auditLog);

            final CoreNetwork tmpNetwork = (CoreNetwork) tmpSession.getCorrespondingCoreNode(network);

            Set<CoreNode> duplicateRouterNetworks = !network.isTopLevelNetwork() ? getDuplicateRouterNetworks(tmpNetwork, false) : new HashSet<>();

            try {
                setNetworkNumberOnNetworkNode(tmpNetwork, netNum);
                for (CoreNode networkNode : duplicateRouterNetworks) {
                    setNetworkNumberOnNetworkNode((CoreNetwork)networkNode, netNum);
                }
                tmpSession.commit();
            } catch (Exception e) {
                throw new CJException("Failed to commit changes to network number to the database.", e);
            }

            fieldOperations.clearNetworkAndAddressBindings(tmpNetwork);
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException(
                    "Failed to set BACnet network number at path " + network.toString() + "to " + netNum + ".", e);
        } finally {
            if (auditLog != null) {
                auditLog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    /**
     * Does nothing when the number is unchanged. Otherwise isUniqueNetworkNumber must accept it or
     * code 1025 is thrown. Unlike validateNetworkNumber, no range check is made here.
     */
    private void setNetworkNumberOnNetworkNode(CoreNetwork network, int netNum) throws CJException {
        if (netNum == network.getNetworkNumber()) {
            return;
        }
        if (staticOperations.isUniqueNetworkNumber(network, netNum)) {
            network.setNetworkNumber(netNum, false, false);
        } else {
            throw new CJException(1025, "New " + network.getMediaType() + " network number: '" + netNum + "' is not unique.");
        }
    }

    /**
     * Returns the type 233 children directly under the network that are uploaded. Those with
     * isEmbeddedIvuOpenRouter true are kept only when isAopen is true. The list is newly built and
     * mutable, so setUDPPortNumber can append to it.
     */
    protected List<CoreBACnetHWDevice> getUploadedRouters(CoreNetwork network) {
        final List<CoreNode> routers = network.getChildrenByType((short) 233);
        final List<CoreBACnetHWDevice> uploadedRouters = new ArrayList<CoreBACnetHWDevice>();
        for (CoreNode coreNode : routers) {
            final CoreBACnetHWDevice router = (CoreBACnetHWDevice) coreNode;
            if (isUploaded(router) && ((!router.isEmbeddedIvuOpenRouter()) || staticOperations.isAopen())) {
                uploadedRouters.add(router);
            }
        }
        return uploadedRouters;
    }

    /**
     * Opens a short-lived session, finds the connection defined by the bacnetip clone and reads
     * its comm_timeout tuning value; a missing node fails as the lookup reports it.
     */
    public static int getBacnetCommTimeout() throws CJException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode connections = session.getRoot().evalToNode("/trees/config/connections");
            CoreNode bacnetIp = connections.getChildByAttribute(
                    CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip");

            return bacnetIp.getChild("tuningparams").getChild("comm_timeout").asInteger().getValue();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Same lookup as getBacnetCommTimeout, reading comm_retries instead.
     */
    public static int getBacnetCommRetries() throws CJException {
        CoreDataSession cds = null;
        try {
            cds = CoreDataSession.open();
            CoreNode connections = cds.getRoot().evalToNode("/trees/config/connections");
            CoreNode bacnetIp = connections.getChildByAttribute(
                    CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip");

            return bacnetIp.getChild("tuningparams").getChild("comm_retries").asInteger().getValue();
        } finally {
            if (cds != null) {
                cds.close();
            }
        }
    }

    /**
     * Writes the timeout to the bacnetip connection and, when present, to the bacnetrnet one, then
     * commits. Each connection is restarted only after a successful commit and only if it is
     * running, so a commit failure leaves connections untouched.
     */
    public void setBacnetCommTimeout(int val) throws CJException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(1);
            CoreNode connections = session.getRoot().evalToNode("/trees/config/connections");
            CoreNode bacnetRnet = null;
            CoreNode bacnetIp = connections.getChildByAttribute(
                    CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip");

            // IP
            bacnetIp.getChild("tuningparams").getChild("comm_timeout").setValueString(String.valueOf(val));

            // RNET
            if (connections.hasChildByAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetrnet")) {
                bacnetRnet = connections.getChildByAttribute(
                        CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetrnet");
                bacnetRnet.getChild("tuningparams").getChild("comm_timeout").setValueString(String.valueOf(val));
            }

            session.commit();
            restartConnection(bacnetIp);
            if (bacnetRnet != null) {
                restartConnection(bacnetRnet);
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Mirror of setBacnetCommTimeout for comm_retries: both connection entries are written,
     * committed, and their running connections restarted.
     */
    public void setBacnetCommRetries(int val) throws CJException {
        CoreDataSession cds = null;

        try {
            cds = CoreDataSession.open(1);

            CoreNode connections = cds.getRoot().evalToNode("/trees/config/connections");
            CoreNode bacnetRnet = null;
            CoreNode bacnetIp = connections.getChildByAttribute(
                    CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip");

            // IP
            bacnetIp.getChild("tuningparams").getChild("comm_retries").setValueString(String.valueOf(val));

            // RNET
            if (connections.hasChildByAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetrnet")) {
                bacnetRnet = connections.getChildByAttribute(
                        CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetrnet");

                bacnetRnet.getChild("tuningparams").getChild("comm_retries").setValueString(String.valueOf(val));
            }

            cds.commit();
            restartConnection(bacnetIp);
            if (bacnetRnet != null) {
                restartConnection(bacnetRnet);
            }
        } finally {
            if (cds != null) {
                cds.close();
            }
        }
    }

    /**
     * Same flow as setBACnetIPNetworkNumber for an Ethernet network. It validates, then updates
     * the node, the local binding and the Ethernet and up-network overrides of uploaded routers,
     * commits, and finally writes the routers. There is no discovery removal and no option to skip
     * the binding update.
     */
    public void setBACnetEthernetNetworkNumber(CoreNetwork network, int netNum) throws CJException {
        CoreDataSession tmpSession = null;
        CoreNetwork tmpNetwork = null;
        AuditLog auditLog = null;
        ethernetLock.lock();

        try {
            final short nodeType = network.getNodeType();
            final MediaType mediaType = network.getMediaType();
            if (!((nodeType == 202) &&
                    (mediaType == MediaType.ETHERNET))) {

                throw new CJException("Wrong network or media type.  Network type: " + nodeType + ", Media type: " + mediaType);
            }
            tmpSession = CoreDataSession.open(1);
            auditLog = AuditLog.beginTransaction(tmpSession.getOperator(), network, "Ethernet Network Number Change");

            tmpSession.setAuditLog(auditLog);

            tmpNetwork = (CoreNetwork) tmpSession.getCorrespondingCoreNode(network);

            validateNetworkNumber(tmpNetwork, netNum);

            final List<CoreBACnetHWDevice> routers = getUploadedRouters(tmpNetwork);

            tmpNetwork.setNetworkNumber(netNum, false, false);
            // The connection for the binding is found from the caller's node, while the number
            // itself was written to the session copy.
            fieldOperations.setLocalNetworkNumberBinding(network, netNum);

            for (CoreBACnetHWDevice router : routers) {
                // Ethernet network is set before the upstream network
                staticOperations.setNetworkInstanceOverride(netNum, router, InstanceOverrideParameter.BACNET_ETHERNET_NETWORK);
                staticOperations.setNetworkInstanceOverride(netNum, router, InstanceOverrideParameter.BACNET_UP_NETWORK);
            }

            try {
                tmpSession.commit();
            } catch (Exception e) {
                final String msg = "Failed to set ethernet network number to " + netNum + " at path " + tmpNetwork.getPath() + ".  Reason: commit failed.";
                if (trace.on) {
                    trace.error(msg, e);
                }
                CJProduct.logFault(msg, e);
                throw new CJException(msg, e);
            }
            setEthernetNetworkNumberOnRouters(routers, netNum);
        } catch (CJException e) {
            final String msg = "Failed to set IP network number to " + netNum + " at path " + ((tmpNetwork != null) ? tmpNetwork.getPath() : "null network") + ".";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);

            throw new CJException(e.getErrorNumber(), msg, e);
        } finally {
            ethernetLock.unlock();
            if (auditLog != null) {
                auditLog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    /**
     * Read-only check of node type and media type that returns the stored number; it never asks
     * the router or the auto flag.
     */
    public int getNetworkNumberForMediaType(CoreNetwork network, MediaType expectedMediaTYpe) throws CJException {
        final short nodeType = network.getNodeType();
        final MediaType mediaType = network.getMediaType();
        if (!((nodeType == 202) &&
                (mediaType == expectedMediaTYpe))) {

            throw new CJException("Wrong network or media type.  Network type: " + nodeType + ", Media type: " + mediaType);
        }
        return network.getNetworkNumber();
    }

    /**
     * Holds arcnetLock around the delegate, which takes it again on the same thread, and turns a
     * ConnectionException into code 4024.
     */
    public void setArcnetNetworkNumberToAuto(CoreNetwork network) throws CJException {
        arcnetLock.lock();
        try {
            setArcnetNetworkNumber(network, AUTO_ASSIGN_MAGIC_NUMBER);
        } catch (ConnectionException e) {
            throw new ConnectionException(4024,
                    "Connection is stopped or otherwise unavailable.  Field device was not updated to use auto-assigned ARCnet network number.");
        } finally {
            arcnetLock.unlock();
        }

    }

    public void setArcnetNetworkNumber(CoreNetwork arcnetNetwork, int netNum)
            throws CJException {
        setNetworkNumberForMediaType(arcnetNetwork, netNum, MediaType.ARCNET, arcnetLock);
    }

    /**
     * Uses scLock, which getLockObject also returns for BACNET_SC, so setSCNetworkNumber and
     * setNetworkNumber share a lock for SC networks.
     */
    public void setSCNetworkNumber(CoreNetwork scNetwork, int netNum)
            throws CJException {
        setNetworkNumberForMediaType(scNetwork, netNum, MediaType.BACNET_SC, scLock);
    }

    /**
     * For each uploaded device or router directly under the network, sets three overrides in the
     * session. The first is chosen from the network and the device's PORT_IDENTIFIER attribute,
     * which defaults to 1; the others are the up-network and the home-network overrides. Nothing
     * is sent to devices here.
     */
    private void setNetworkNumberOnDeviceInstanceNodes(CoreNetwork network, int netNum) throws CoreExpressionException, CoreDatabaseException {
        final List<CoreNode> devices = findAllDevicesOnNetwork(network);
        for (Object device : devices) {
            final CoreBACnetHWDevice coreDevice = (CoreBACnetHWDevice) device;
            if (!isUploaded(coreDevice)) {
                continue;
            }
            final int portIdentifier = coreDevice.getIntAttribute(CoreNode.PORT_IDENTIFIER, 1);
            final InstanceOverrideParameter ipoFromNetworkType = staticOperations.getOverrideParameterForNetwork(network, portIdentifier);
            staticOperations.setNetworkInstanceOverride(netNum, coreDevice, ipoFromNetworkType);
            staticOperations.setNetworkInstanceOverride(netNum, coreDevice, InstanceOverrideParameter.BACNET_UP_NETWORK);
            staticOperations.setNetworkInstanceOverride(netNum, coreDevice, InstanceOverrideParameter.HOME_NETWORK);
        }
    }

    /**
     * Activates pending changes on every uploaded device and router directly under the network,
     * and on the parent router last.
     */
    private void activateChangeOnAffectedDevices(CoreBACnetHWDevice router, CoreNetwork network) {
        final List<CoreNode> devices = findAllDevicesOnNetwork(network);
        for (Object device : devices) {
            final CoreBACnetHWDevice coreDevice = (CoreBACnetHWDevice) device;
            if (!isUploaded(coreDevice)) {
                continue;
            }
            fieldOperations.activateChanges(coreDevice);
        }
        fieldOperations.activateChanges(router);
    }

    @NotNull
    private List<CoreNode> findAllDevicesOnNetwork(CoreNetwork network) {
        final List<CoreNode> devices = network.getChildrenByType((short) 204);
        final List<CoreNode> routerDevices = network.getChildrenByType((short) 233);
        devices.addAll(routerDevices);
        return devices;
    }

    /**
     * Sets the router's override for this network, and its down-network override, to the new
     * number in the session. A router that is not uploaded is left unchanged.
     */
    private void setNetworkNumberOnRouterInstanceNodes(CoreNetwork network, int netNum) throws CoreNotFoundException {
        final CoreBACnetHWDevice routerDevice = staticOperations.getParentRouter(network);
        routerDevice.getDefaultDriverDefinitionPattern();
        if (!isUploaded(routerDevice)) {
            return;
        }
        final InstanceOverrideParameter ipoFromNetworkType = staticOperations.getOverrideParameterForNetwork(network);
        staticOperations.setNetworkInstanceOverride(netNum, routerDevice, ipoFromNetworkType);
        staticOperations.setNetworkInstanceOverride(netNum, routerDevice, InstanceOverrideParameter.BACNET_DOWN_NETWORK);
    }

    /**
     * An unchanged number passes with no checks. Otherwise 65535 passes, and any other value must
     * be nonzero, at most 65535 and unique, or code 1025 is thrown. Example: current 10, so 10
     * passes, 0 and 70000 fail, and 300 fails only if another network already uses it.
     */
    private void validateNetworkNumber(CoreNetwork network, int netNum) throws CJException {
        if (netNum == network.getNetworkNumber()) {
            return;
        }
        if ((netNum != AUTO_ASSIGN_MAGIC_NUMBER) &&
                ((netNum == 0)
                        || (netNum > 65535)
                        || !staticOperations.isUniqueNetworkNumber(network, netNum))) {
            throw new CJException(1025, "Invalid " + network.getMediaType() + " network number: " + netNum);
        }
    }


    /**
     * Writes the network-specific override and the down-network override straight to the router
     * through downloadNetworkNumberNow; a router that is not uploaded is skipped. Used both for
     * the new number and to restore the prior one after a failed commit.
     */
    private void downloadNetworkNumberToRouter(CoreNetwork network, int netNum) throws CJException {
        final CoreBACnetHWDevice router = staticOperations.getParentRouter(network);
        if (!isUploaded(router)) {
            return;
        }
        final InstanceOverrideParameter ipoFromNetworkType = staticOperations.getOverrideParameterForNetwork(network);
        fieldOperations.downloadNetworkNumberNow(router, ipoFromNetworkType, netNum);
        fieldOperations.downloadNetworkNumberNow(router, InstanceOverrideParameter.BACNET_DOWN_NETWORK, netNum);
    }

    /**
     * Tries every router even after a failure. Each failed router and its exception are collected
     * in matching order and thrown together at the end. Routers refused by canWriteToField are
     * skipped without being reported.
     */
    private void setEthernetNetworkNumberOnRouters(List<CoreBACnetHWDevice> routers, int netNum)
            throws NetworkNumberSetInFieldException {

        List<CoreNode> failList = new ArrayList<CoreNode>();
        List<CJException> exceptionList = new ArrayList<CJException>();
        for (CoreBACnetHWDevice router : routers) {
            try {
                if (fieldOperations.canWriteToField(router)) {
                    fieldOperations.downloadNetworkNumberNow(router, InstanceOverrideParameter.BACNET_ETHERNET_NETWORK, netNum);
                    fieldOperations.downloadNetworkNumberNow(router, InstanceOverrideParameter.BACNET_UP_NETWORK, netNum);
                    fieldOperations.activateChanges(router);
                }
            } catch (CJException e) {
                failList.add(router);
                exceptionList.add(e);
            }
        }
        if (!failList.isEmpty()) {
            throw new NetworkNumberSetInFieldException(failList, exceptionList);
        }
    }

    /**
     * Same loop as setEthernetNetworkNumberOnRouters, writing the IP-network and home-network
     * overrides before activating each writable router.
     */
    private void setIPNetworkNumberOnRouters(List<CoreBACnetHWDevice> routers, int netNum)
            throws NetworkNumberSetInFieldException {

        List<CoreNode> failList = new ArrayList<CoreNode>();
        List<CJException> exceptionList = new ArrayList<CJException>();
        for (CoreBACnetHWDevice router : routers) {
            try {
                if (fieldOperations.canWriteToField(router)) {
                    fieldOperations.downloadNetworkNumberNow(router, InstanceOverrideParameter.BACNET_IP_NETWORK, netNum);
                    fieldOperations.downloadNetworkNumberNow(router, InstanceOverrideParameter.HOME_NETWORK, netNum);
                    fieldOperations.activateChanges(router);
                }
            } catch (CJException e) {
                failList.add(router);
                exceptionList.add(e);
            }
        }
        if (!failList.isEmpty()) {
            throw new NetworkNumberSetInFieldException(failList, exceptionList);
        }
    }

    public int getUDPPort(CoreNetwork networkNode) {
        return networkNode.getUDPPort();
    }

    /**
     * Changes the UDP port of a BACNET_IP network. It validates the range and uniqueness among the
     * parent device's IP networks, writes the port, and commits only if the session changed. It
     * then passes the uploaded routers, plus the parent when it is a BACnet hardware device, to
     * downloadUDPPortOnRoutersNow.
     */
    public void setUDPPortNumber(CoreNetwork networkNode, int port) throws CJException {
        CoreDataSession tmpSession = null;
        CoreNetwork tmpIpNetwork = null;
        AuditLog auditLog = null;

        try {
            final short nodeType = networkNode.getNodeType();
            final MediaType mediaType = networkNode.getMediaType();
            if (!((nodeType == 202) &&
                    (mediaType == MediaType.BACNET_IP))) {

                throw new CJException("Wrong network or media type.  Network type: " + nodeType + ", Media type: " + mediaType);
            }

            tmpSession = CoreDataSession.open(1);
            auditLog = AuditLog.beginTransaction(tmpSession.getOperator(), networkNode, "BACnet IP UDP Port Change");
            tmpSession.setAuditLog(auditLog);
            tmpIpNetwork = (CoreNetwork) tmpSession.getCorrespondingCoreNode(networkNode);

            validateUniquePortNumber(tmpIpNetwork, port);

            final List<CoreBACnetHWDevice> routers = getUploadedRouters(tmpIpNetwork);

            // add the parent router device if there is one
            if (tmpIpNetwork.getParent() instanceof CoreBACnetHWDevice) {
                routers.add((CoreBACnetHWDevice) tmpIpNetwork.getParent());
            }

            // Only the new port is written here; no audit detail or rollback uses the old value.
            final int oldPort = tmpIpNetwork.getUDPPort();
            tmpIpNetwork.setUDPPort(port, false, false);

            try {
                if (tmpSession.hasModifiedNode()) { //Check if we made a change
                    tmpSession.commit();
                }
            } catch (Exception e) {
                final String msg = "Failed to set UDP Port Number to " + port + " at path " + tmpIpNetwork.getPath() + ".  Reason: commit failed.";
                if (trace.on) {
                    trace.error(msg, e);
                }
                CJProduct.logFault(msg, e);
                throw new CJException(msg, e);
            }
            downloadUDPPortOnRoutersNow(tmpIpNetwork, routers, port);

        } catch (ConnectionException e) {
            final String msg = "Failed to set IP Port Number to " + port + " at path '" + ((tmpIpNetwork != null) ? tmpIpNetwork.getPath() : "null network") + "'.";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);
            throw new ConnectionException(4024,
                    "Connection is stopped or otherwise unavailable.  Field device was not updated with new BACnet/IP network number.");
        } catch (CJException e) {
            final String msg = "Failed to set UDP Port Number to " + port + " at path " + ((tmpIpNetwork != null) ? tmpIpNetwork.getPath() : "null network") + ". " + e.getMessage();
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);

            throw new CJException(e.getErrorNumber(), msg, e);
        } finally {
            if (auditLog != null) {
                auditLog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    private void downloadUDPPortOnRoutersNow(CoreNetwork network, List<CoreBACnetHWDevice> routers, int port)
            throws CJException {
            System.out.println("We can write our new UDP Port here when we know how ...");
            for (CoreBACnetHWDevice device : routers) {}
    }

    /**
     * Port 0 is always allowed and skips the duplicate check. Any other port must be in
     * 47808–47823 or 49152–65535 (code 3067) and differ from every other BACNET_IP network of the
     * parent hardware device (code 3066). Example: 47810 passes the range, 48000 fails it. The
     * network being changed is recognised by its reference name.
     */
    private void validateUniquePortNumber(CoreNetwork networkNode, int port) throws CJException {
        if (port != 0 && (port < 47808 || (port > 47823 && port < 49152) || port > 65535)) {
            throw new CJException(3067, "Valid range is: 0, 47808 - 47823, 49152 - 65535");
        }

       CoreNode parent = networkNode.getParent();
       if(parent instanceof CoreHWDevice) {
           CoreHWDevice device = (CoreHWDevice) parent;
           List networks = device.findMyNetworks(MediaType.BACNET_IP);

           for(CoreNetwork net : (List<CoreNetwork>)networks) {
               if(networkNode.getReferenceName().equals(net.getReferenceName()) ) { //If the network is ourselves, we wanna skip
                   continue;
               }

               if(port != 0 && net.getUDPPort() == port) {
                   throw new CJException(3066, "Duplicate UDP Ports are not allowed. ");
               }
           }
       }
    }

    /**
     * Parses the stored MAC address as a decimal integer. A missing or non-numeric value becomes
     * CJException 4015 without the original cause.
     */
    public int getMSTPMac(CoreNetwork networkNode) throws CJException  {
        try {
            final int mac = Integer.parseInt(networkNode.getMacAddress());
            return mac;
        } catch (NumberFormatException e)
        {
            final String msg = "MSTP address is invalid type or not set. " + e.getMessage();
            if (trace.on) {
                trace.error(msg, e);
            }
            throw new CJException(4015, msg);
        }
    }

    /**
     * Stores the MAC as decimal text on an MS/TP or ARCnet network in an audited session and
     * commits only if the value changed; nothing is written to devices.
     */
    public void setMacAddress(CoreNetwork networkNode, int mac) throws CJException {
        CoreDataSession tmpSession = null;
        CoreNetwork tmpIpNetwork = null;
        AuditLog auditLog = null;

        try {
            final short nodeType = networkNode.getNodeType();
            final MediaType mediaType = networkNode.getMediaType();
            if (!((nodeType == 202) &&
                    ((mediaType == MediaType.MS_TP) || (mediaType == MediaType.ARCNET)))) {

                throw new CJException("Wrong network or media type.  Network type: " + nodeType + ", Media type: " + mediaType);
            }

            tmpSession = CoreDataSession.open(1);
            auditLog = AuditLog.beginTransaction(tmpSession.getOperator(), networkNode, "BACnet MSTP Address Change");
            tmpSession.setAuditLog(auditLog);
            tmpIpNetwork = (CoreNetwork) tmpSession.getCorrespondingCoreNode(networkNode);

            tmpIpNetwork.setMacAddress("" +  mac, false, false);

            try {
                if (tmpSession.hasModifiedNode()) {
                    tmpSession.commit();
                }
            } catch (Exception e) {
                final String msg = "Failed to set Address to " + mac + " at path " + tmpIpNetwork.getPath() + ".  Reason: commit failed.";
                if (trace.on) {
                    trace.error(msg, e);
                }
                CJProduct.logFault(msg, e);
                throw new CJException(msg, e);
            }

            System.out.println("We can write our new MAC Address here when we know how ...");

        } catch (ConnectionException e) {
            final String msg = "Failed to set Address to " + mac + " at path '" + ((tmpIpNetwork != null) ? tmpIpNetwork.getPath() : "null network") + "'.";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);
            throw new ConnectionException(4024,
                    "Connection is stopped or otherwise unavailable.  Field device was not updated with new BACnet/IP network number.");
        } catch ( CJException e) {
            final String msg = "Failed to set Address to " + mac + " at path " + ((tmpIpNetwork != null) ? tmpIpNetwork.getPath() : "null network") + ".";
            if (trace.on) {
                trace.error(msg, e);
            }
            CJProduct.logFault(msg, e);

            throw new CJException(e.getErrorNumber(), msg, e);
        } finally {

            if (auditLog != null) {
                auditLog.close();
            }
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }


    /**
     * Pushes the I18N instance-override group to every uploaded BACnet device under each type 105
     * node of /trees/network.
     */
    public void downloadLocalizationSettings(CoreDataSession session) {
        downloadOverrideForEveryDevice(session, InstanceOverrideParameter.GroupName.I18N);
    }

    /**
     * Synchronized on this instance, so two calls on the same ServerSettings run one after
     * another. A walk failure under one site is traced and the remaining sites still run. A
     * missing network root is traced and the method returns normally.
     */
    private synchronized void downloadOverrideForEveryDevice(CoreDataSession session, InstanceOverrideParameter.GroupName ipoGroup) {
        try {
            final CoreNode netRoot = session.getRoot().evalToNode("/trees/network");
            List<CoreNode> sites = netRoot.getChildrenByType((short) 105);
            for (CoreNode site : sites) {
                try {
                    final BACnetDeviceFinder deviceFinder = new BACnetDeviceFinder();
                    List<CoreBACnetHWDevice> uploadedDevices = staticOperations.findBACnetHWDevices(site, deviceFinder);
                    for (CoreBACnetHWDevice device : uploadedDevices) {
                        InstanceOverride.setValuesByGroup(device, ipoGroup);
                    }
                } catch (TreeWalkerException e) {
                    if (trace.general) {
                        trace.error("Failed to find devices under site " + site, e);
                    }
                }
            }
        } catch (CoreExpressionException e) {
            trace.error("Failed to find network root", e);
        }

    }

    private static boolean isUploaded(CoreBACnetHWDevice hwNode) {
        return !hwNode.isNotUploaded();
    }


    /**
     * Provides "access points" to all the static methods used by
     * the enclosing class, ServerSettings.
     */
    public static class StaticOperations {
        /**
         * Each opener returns a fresh session with the given flag value, here 5, 9, 13 or the
         * default; the caller owns it and closes it.
         */
        public CoreDataSession openWritableNoAudit() throws CoreDatabaseException {
            return CoreDataSession.open(5);
        }

        public CoreDataSession openWritableNewSession() throws CoreDatabaseException {
            return CoreDataSession.open(9);
        }

        public CoreDataSession openWritableNoAuditNewSession() throws CoreDatabaseException {
            return CoreDataSession.open(13);
        }

        public CoreDataSession openNewSession() throws CoreDatabaseException {
            return CoreDataSession.open();
        }

        /**
         * Starts an audit transaction and attaches it to the session so the following changes are
         * logged under it. The caller closes the returned log.
         */
        public AuditLog createAuditLog(CoreDataSession tmpSession, CoreNode bacnetIpNetwork, String auditText) {
            AuditLog auditLog = AuditLog.beginTransaction(tmpSession.getOperator(), bacnetIpNetwork, auditText);
            tmpSession.setAuditLog(auditLog);
            return auditLog;
        }

        /**
         * Delegates to CoreNetworkUtility with node type 202, the network's own session and its
         * port identifier.
         */
        public boolean isUniqueNetworkNumber(CoreNetwork network, int netNum) {
            return CoreNetworkUtility.isValidNetworkNumber(network.getSession(), (short) 202, netNum, network, network.getPortIdentifier());
        }

        public boolean isUniqueDeviceNumber(CoreDataSession tmpSession, int serverId) {
            return CoreHWDevice.isUniqueDeviceNumber(tmpSession, serverId);
        }

        public boolean isAopen() {
            return CJProduct.isAOpen();
        }

        public void removeDiscovery(CoreDiscoveryKey discoveryKey) {
            DiscoveryFactory.instance().removeDiscovery(discoveryKey);
        }

        /**
         * Nearest ancestor of type 233, cast to CoreBACnetHWDevice; a CoreNotFoundException is
         * thrown when there is none.
         */
        public CoreBACnetHWDevice getParentRouter(CoreNetwork network) throws CoreNotFoundException {
            return (CoreBACnetHWDevice) network.findAncestorOfType((short) 233);
        }

        /**
         * When the network's number parameter has an auto-id companion, the answer is whether the
         * companion reads "true", ignoring case. Otherwise the number value itself must equal
         * 65535. Null or empty values count as not auto, and a non-numeric value throws
         * NumberFormatException.
         */
        public boolean isNetworkInstanceOverrideAuto(CoreNetwork network) throws CoreNotFoundException {
            final CoreBACnetHWDevice router = getParentRouter(network);
            final InstanceOverrideParameter networkParameter = getOverrideParameterForNetwork(network);
            final InstanceOverrideParameter autoIdParameter = InstanceOverrideParameter.getAutoIdfieldForNetworkNumber(networkParameter);

            if (autoIdParameter != null) {
                final String auto = autoIdParameter.getValue(router);
                return "true".equalsIgnoreCase(auto);
            } else {
                final String netNum = networkParameter.getValue(router);
                return (netNum != null) && !netNum.isEmpty() && (Integer.parseInt(netNum) == AUTO_ASSIGN_MAGIC_NUMBER);
            }
        }

        /**
         * Counterpart of isNetworkInstanceOverrideAuto. With an auto-id companion it writes the
         * flag and, only when not auto, the number, so the last explicit number stays in place
         * while auto is on. Without a companion the number, 65535 included, is written directly.
         * Example: 65535 with a companion writes the flag "true" and leaves the number untouched.
         */
        public void setNetworkInstanceOverride(int netNum, CoreBACnetHWDevice router, InstanceOverrideParameter networkParameter) {
            final InstanceOverrideParameter autoIdParameter = InstanceOverrideParameter.getAutoIdfieldForNetworkNumber(networkParameter);

            if (autoIdParameter != null) {
                final boolean auto = (netNum == AUTO_ASSIGN_MAGIC_NUMBER);
                autoIdParameter.setValue(router, Boolean.toString(auto));
                if (!auto) {
                    networkParameter.setValue(router, String.valueOf(netNum));
                }
            } else {
                networkParameter.setValue(router, String.valueOf(netNum));
            }
        }

        public void setEventRecipientInstanceOverride(CoreNode device) {
            InstanceOverride.setValue(device, InstanceOverrideParameter.EVENT_RECIPIENT_INSTANCE, true);
        }


        /**
         * Converts lookup failures to CoreNotFoundException, which isNetworkAuto catches and
         * reports with the network path.
         */
        public InstanceOverrideParameter getOverrideParameterForNetwork(CoreNetwork network, int portIdentifier) throws CoreNotFoundException {
            try {
                return InstanceOverrideParameter.getParameter(network, portIdentifier);
            } catch (CJException e) {
                throw new CoreNotFoundException("Failed to set BACnet " + network.getMediaType() + " network number on network", e);
            }
        }

        public InstanceOverrideParameter getOverrideParameterForNetwork(CoreNetwork network) throws CoreNotFoundException {
            try {
                return InstanceOverrideParameter.getParameter(network);
            } catch (CJException e) {
                throw new CoreNotFoundException("Failed to set BACnet " + network.getMediaType() + " network number on network", e);
            }
        }

        public CoreNode getInstanceStatusNode(CoreBACnetHWDevice router, InstanceOverrideParameter.StatusPathEnum plain) throws CJException {
            return InstanceOverride.getInstanceStatusNode(router, plain);
        }

        public CoreNetwork getDiscoveredNetwork(CoreDataSession session) throws CoreNotFoundException {
            return DiscoveryUtility.getDiscoveredNetwork(session);
        }

        public int getSystemDeviceId(CoreDataSession session) {
            return CoreHWDevice.getSystemDeviceID(session);
        }

        public void setSystemDeviceId(CoreDataSession session, int serverId) {
            CoreNode systemId = session.getExpectedNode("/trees/config/system/device_instance");
            systemId.asInteger().setValue(serverId);
        }

        public int getSystemEventId(CoreDataSession session) {
            return CoreHWDevice.getEventRecipientDeviceID(session);
        }

        public void setSystemEventId(CoreDataSession tmpSession, int serverId) {
            CoreNode alarmRec = tmpSession.getExpectedNode("/trees/config/system/event_recipient_instance");
            alarmRec.asInteger().setValue(serverId);
        }

        public List<CoreBACnetHWDevice> findBACnetHWDevices(CoreNode networkRoot, BACnetDeviceFinder finder) throws TreeWalkerException {
            finder.start(networkRoot);
            return finder.getDevices();
        }

        public boolean supportsInstanceOverrides() {
            return Feature.InstanceOverrides.isSupported();
        }

        /**
         * Writes the object identifier as the raw type-8 identifier text, the INSTANCE_NUMBER
         * attribute and, when that node exists, object_instance. A missing object_instance node is
         * ignored, while a missing object_identifier node throws.
         */
        public void setBACnetDeviceIdInDb(CoreBACnetHWDevice device, int newId)
                throws CJException {
            CoreNode changeNode = device.evalToNode("driver/device/object_identifier");
            changeNode.setValueString(CommUtility.intRawToString(8, newId));
            device.setIntAttribute(CoreNodeConstants.INSTANCE_NUMBER, newId);

            try {
                CoreNode changeInstanceNode = device.evalToNode("driver/device/object_instance");
                changeInstanceNode.setValueString(String.valueOf(newId));
            } catch (CoreExpressionException e) {
                // no object_instance node; nothing more to update
            }
        }

        /**
         * Keeps the device's MAC unless it is blank or starts with "00-00-00-". In that case it is
         * rebuilt from the device instance, and an empty result keeps the old value.
         */
        private String createSCMacAddress(CoreBACnetHWDevice device, int deviceInstance) {
            String macAddress = device.getMacAddress();
            if (shouldMacAddressUpdate(device)) {
                String strDeviceInstance = String.valueOf(deviceInstance);
                String newMacAddress = getFormattedSCMacAddress(strDeviceInstance);
                if (!newMacAddress.isEmpty()) {
                    macAddress = newMacAddress;
                }
            }
            return macAddress;
        }

        private boolean shouldMacAddressUpdate(CoreBACnetHWDevice device) {
            final String value = device.getMacAddress();
            return  value.isBlank() || value.startsWith(PREFIX_WHEN_USING_DEVICE_ID);
        }

        private static final String PREFIX_WHEN_USING_DEVICE_ID = "00-00-00-";

        /**
         * Places the low 24 bits of the id in the last three of six bytes and leaves the first
         * three zero. Example: 70000 is 0x011170, so the bytes are 00 00 00 01 11 70 before
         * formatting. A non-numeric id or a formatting failure returns an empty string.
         */
        private String getFormattedSCMacAddress(String devIdStr) {
            try {
                Integer devId = Integer.valueOf(devIdStr);
                byte[] mac = {0, 0, 0, 0, 0, 0};
                mac[3] = (byte) ((devId >> 16) & 0xFF);
                mac[4] = (byte) ((devId >> 8) & 0xFF);
                mac[5] = (byte) (devId & 0xFF);
                return CJCommUtility.createMacAddressString(mac, MediaType.BACNET_SC, 0);
            } catch (NumberFormatException | CJException e) {
                return "";
            }
        }

        public void setBACnetObjectNameInDb(CoreBACnetHWDevice device, String newName)
                throws CJException {
            CoreNode changeNode = device.evalToNode("driver/device/object_name");
            changeNode.setValueString(newName);
        }

    }

    /**
     * Provides access and operations concerning field devices
     */
    public static class FieldOperations {
        /**
         * Needs a running connection at the node's connection point; the number is set on that
         * connection's BACnet client processor.
         */
        public void setLocalNetworkNumberBinding(CoreNetwork node, int netNum) throws CJException {
            getBACnetClientProcessor(node).setLocalNetworkNumberBinding(netNum);
        }

        /**
         * Throws ConnectionException 4024 when there is no connection or it is stopped; the client
         * service's processor is cast to BACnetClientRequestProcessor.
         */
        private BACnetClientRequestProcessor getBACnetClientProcessor(CoreNode node) throws CJException {
            final CoreNode connectionPoint = node.findMyConnectionPoint();
            final Connection cnx = ConnectionManager.getConnection(connectionPoint);
            if ((cnx != null) && (cnx.getState() != Connection.STOPPED)) {
                Service service = cnx.getClientService();
                return (BACnetClientRequestProcessor) service.getRequestProcessor();
            } else {
                throw new ConnectionException(4024, "Connection is stopped.");
            }
        }

        /**
         * Refreshes the field status of the router's driver first; that result is discarded, and
         * the router's own canWriteToField decides.
         */
        public boolean canWriteToField(CoreBACnetHWDevice router) throws CoreNotFoundException {
            checkFieldStatus(router.getDriver());
            return router.canWriteToField();
        }

        public FieldStatus checkFieldStatus(CoreBACnetHWDevice router) {
            final CoreEquipmentNode driver = router.getDriver();
            return checkFieldStatus(driver);
        }

        /**
         * Opens a field-data session only if none is open and closes only the one it opened,
         * leaving a caller's session intact. A CoreNotFoundException is logged, and UNKNOWN is
         * returned.
         */
        public FieldStatus checkFieldStatus(CoreEquipmentNode eqNode) {
            CoreDataSession session = eqNode.getSession();
            boolean hadFieldDataSession = session.hasFieldDataSession();
            if (!hadFieldDataSession) {
                session.useFieldDataSession();
            }
            FieldStatus fieldStatus = FieldStatus.UNKNOWN;
            try {
                fieldStatus = eqNode.checkNodeAgainstField();
            } catch (CoreNotFoundException e) {
                CJProduct.logFault(e.getMessage(), e);
            } finally {
                if (!hadFieldDataSession) {
                    session.closeFieldDataSession();
                }
            }
            return fieldStatus;
        }

        /**
         * In a short session opened with flag 8, refreshes the status node from the device,
         * waiting up to 2000 ms, and parses its value. An unknown value throws CJException and a
         * non-numeric one NumberFormatException. try-with-resources closes the session on every
         * path.
         */
        public int getAutoNetworkNumberFromField(CoreNode originalStatusNode, String routerPath) throws CJException {
            try (CoreDataSession tmpSession = CoreDataSession.open(8)) {
                final CoreNode statusNode = tmpSession.getCorrespondingCoreNode(originalStatusNode);

                final int WAIT_TIME = 2000;           // Max time to wait in milliseconds
                statusNode.makeFresh(1, WAIT_TIME);
                String value = null;
                if (statusNode.isKnown()) {
                    value = statusNode.getValueString();
                }
                if (null == value) {
                    throw new CJException("Failed to retrieve auto-assigned network number from field device: " + routerPath);
                }
                return Integer.parseInt(value);
            }
        }

        /**
         * Finds the type 233 ancestor and resets the binding table of its connection; throws when
         * that connection is stopped.
         */
        public void clearNetworkAndAddressBindings(CoreNetwork network) throws CJException {
            final CoreBACnetHWDevice router = (CoreBACnetHWDevice) network.findAncestorOfType((short) 233);
            StaticBindingUtility.resetBindingTable(getConnection(router));
        }

        /**
         * For each registered connection, looks it up again by type name. If it is running and its
         * processor is a BACnetClientRequestProcessor, the server binding's device id is updated.
         * Stopped and non-BACnet connections are skipped.
         */
        public void resetServerBindings(String newId) {
            // reset any mutable server bindings
            Collection<Connection> connections = ConnectionManager.getConnections();
            for (Connection connection : connections) {
                Connection mutableCnx = ConnectionManager.getConnection(connection.getType().toString());
                if ((mutableCnx != null) && (mutableCnx.getState() != Connection.STOPPED)) {
                    Service service = mutableCnx.getClientService();
                    final RequestProcessor rp = service.getRequestProcessor();
                    if (rp instanceof BACnetClientRequestProcessor) {
                        final BACnetClientRequestProcessor rp2 = (BACnetClientRequestProcessor) rp;
                        rp2.updateServerBindingDeviceId(newId);
                    }
                }
            }
        }

        public void bindDevice(CoreBACnetHWDevice device) throws CJException {
            StaticBindingUtility.bindDevice(device);
        }

        public void removeBinding(CoreBACnetHWDevice device) throws CJException {
            StaticBindingUtility.removeBinding(device);
        }

        /**
         * Adds the identifier to a failed lookup or removal and rethrows the same exception
         * object.
         */
        public void removeBindingByIdentifier(CoreBACnetHWDevice device, String deviceIdentifier)
                throws CJException {
            try {
                Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
                StaticBindingUtility.removeBinding(connection, deviceIdentifier);
            } catch (CJException e) {
                e.addInfo("Can not remove device binding from list for device identifier " + deviceIdentifier);
                throw e;
            }
        }

        /**
         * Reads the device's object identifier property from object "8:-1" and returns the
         * instance part of the returned identifier.
         */
        public int getBACnetDeviceIdFromField(CoreBACnetHWDevice device)
                throws CJException {
            final Connection conn = ConnectionManager.getConnection(device.findMyConnectionPoint());
            String object_identifier = RPUtility.readPropertyAsString(conn, device.getDeviceId(), "8:-1", BACnet.PROPID_OBJECT_IDENTIFIER, -1);
            return CommUtility.getObjidInstance(BACnet.stringToInt(object_identifier));
        }

        public String getBACnetObjectNameFromField(CoreBACnetHWDevice device)
                throws CJException {
            final Connection conn = ConnectionManager.getConnection(device.findMyConnectionPoint());
            return RPUtility.readPropertyAsString(conn, device.getDeviceId(), "8:-1", BACnet.PROPID_OBJECT_NAME, -1);
        }

        /**
         * Encodes the name as a character string in a 50-byte ASN buffer and writes it as property
         * 77 of object "8:-1" on the device addressed by oldId.
         */
        public void setBACnetObjectNameInField(CoreBACnetHWDevice device, String oldId, String newName)
                throws CJException {
            final int BUF_LENGTH = 50;
            ASNBuffer newNameBuf = new ASNBuffer(BUF_LENGTH);
            newNameBuf.encodeCharacterString(-1, newName, (byte) 0);
            setPropertyHelper(device, oldId, 77, newNameBuf);
        }

        /**
         * Builds a download-property-value request for the given property of object "8:-1" on
         * deviceId. It sends the request synchronously over the connection of the device's
         * network, waiting as set by the DOSYNC tuning value.
         */
        private void setPropertyHelper(CoreBACnetHWDevice device, String deviceId, int propertyId, ASNBuffer value)
                throws CJException {
            BACnetPropertyContainer container = new BACnetPropertyContainer(deviceId, "8:-1", propertyId, -1, -1);
            container.setBuffer(value);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE,
                    20, container, null);
            final CoreNode coreNet = device.findMyNetwork();
            ConnectionSession ci = ConnectionManager.connectTo(coreNet);
            Connection cnx = ci.getConnection();
            cnx.getClientService().doSyncRequest(request, cnx.getTuningParameter(TuningParameter.DOSYNC));
        }

        /**
         * Converts the new id to display form, the name of object type 8 followed by ":" and the
         * instance, then back to an object identifier, and writes it as property 75. Example:
         * newId 1234 gives type 8's name plus ":1234", encoded into a buffer as long as that
         * string plus 5.
         */
        public void setBACnetDeviceIdInField(CoreBACnetHWDevice device, String oldId, int newId)
                throws CJException {
            String newIdStr = intRawToDisplayString(newId, 8, 0);
            ASNBuffer newIdBuf = new ASNBuffer(newIdStr.length() + 5);
            newIdBuf.encodeObjectId(-1, BACnet.stringToInt(newIdStr));
            setPropertyHelper(device, oldId, 75, newIdBuf);
        }

        private String intRawToDisplayString(int rawId, int type, int protocol) {
            return intToDisplayString(CommUtility.makeObjid(type, rawId), protocol);
        }

        /**
         * Splits an object identifier into type and instance and renders "type:instance", using
         * BACnet names for protocol 0, CMnet names for 1 and "-1" otherwise. An instance of
         * 4194303 is shown as -1.
         */
        private String intToDisplayString(int objid, int protocol) {
            int type = CommUtility.getObjidType(objid);
            int instance = CommUtility.getObjidInstance(objid);
            if (instance == 4194303) {
                instance = -1;
            }
            String strType;
            switch (protocol) {
                case 0:
                    strType = BACnet.objectTypeIntToString(type);
                    break;
                case 1:
                    strType = CMnet.objectTypeIntToString(type);
                    break;
                default:
                    strType = "-1";
            }
            return strType + ":" + instance;
        }

        /**
         * Returns without writing when the device has no node for this override. The static
         * downloadLock serializes these downloads across every FieldOperations instance. A
         * ConnectionException passes through unchanged, while other failures become code 4910
         * naming the device.
         */
        public void downloadNetworkNumberNow(CoreBACnetHWDevice device, InstanceOverrideParameter ipo, int netNum) throws CJException {
            final CoreNode overrideNode = InstanceOverride.getInstanceOverrideNode(device, ipo);
            if (overrideNode == null) {
                return;
            }

            downloadLock.lock();
            try {
                writeNetworkNumberToField(device, ipo, netNum);
            } catch (ConnectionException e) {
                throw e;
            } catch (CJException e) {
                throw new CJException(4910, "Failed to set instance override for device " + device.getDisplayName(), e);
            } finally {
                downloadLock.unlock();
            }

        }

        /**
         * Opens a session with flags 1 | 8, maps the device into it and reads the override node
         * there. The value is then written by the Gen5 or ExecB path, chosen by the original
         * device's access type. Connection failures become code 4024, and others are wrapped with
         * the device name.
         */
        private void writeNetworkNumberToField(CoreBACnetHWDevice device, InstanceOverrideParameter ipo, int data)
                throws CJException {
            CoreDataSession tmpSession = null;
            CoreBACnetHWDevice tmpDevice = null;
            try {
                tmpSession = CoreDataSession.open(1 | 8);
                tmpDevice = (CoreBACnetHWDevice) tmpSession.getCorrespondingCoreNode(device);
                final CoreNode instanceNode = InstanceOverride.getInstanceOverrideNode(tmpDevice, ipo);
                if (instanceNode != null) {
                    if (device.isAccessTypeGen5()) {
                        writeToFieldGen5(tmpDevice, instanceNode, ipo, data);
                    } else {
                        writeToFieldExecB(tmpDevice, instanceNode, ipo, data);
                    }
                }
            } catch (ConnectionException e) {
                final String msg = "Failed to write instance override to field for device: " + tmpDevice.getDisplayName();
                throw new ConnectionException(4024, "Connection is stopped or otherwise unavailable. " + msg);
            } catch (CJException e) {
                final String msg = "Failed to write instance override to field for device: " + ((tmpDevice != null) ? tmpDevice.getDisplayName() : "device is null");
                throw new CJException(msg, e);
            } finally {
                if (tmpSession != null) {
                    tmpSession.close();
                }
            }
        }

        /**
         * ExecB path: sets the node value, packs the number into a buffer sized by the node's
         * access specifier, and downloads that slice of the device file at the specifier's object
         * and offset, synchronously.
         */
        private void writeToFieldExecB(CoreBACnetHWDevice tmpDevice,
                                       CoreNode instanceNode,
                                       InstanceOverrideParameter ipo,
                                       int data) throws CJException {
            final ConnectionSession cs = ConnectionManager.connectTo(tmpDevice);
            Connection cnx = cs.getConnection();
            TuningParameter waitTime = cnx.getTuningParameter(TuningParameter.DOSYNC);
            instanceNode.setValueString(Integer.toString(data));

            AccessSpecifier access = instanceNode.getAccess();
            String bacnetObject = access.getObject();
            String bacnetDevice = access.getDevice();
            int size = access.getSize();
            int offset = access.getOffset();

            ASNBuffer buffer = new ASNBuffer(size);
            writeToBuffer(instanceNode, Integer.toString(data), buffer);

            BACnetFileContainer container = new BACnetFileContainer(bacnetDevice,
                    bacnetObject, offset, size);
            container.setBuffer(buffer);

            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE,
                    20, container, null);
            cnx.getClientService().doSyncRequest(request, waitTime);
        }

        private void writeToFieldGen5(CoreBACnetHWDevice tmpDevice,
                                      CoreNode instanceNode,
                                      InstanceOverrideParameter ipo,
                                      int data) throws CJException {
            final ConnectionSession cs = ConnectionManager.connectTo(tmpDevice);
            final Connection cnx = cs.getConnection();
            final TuningParameter waitTime = cnx.getTuningParameter(TuningParameter.DOSYNC);
            final BACnetGen5FieldAccess fieldAccess = new BACnetGen5FieldAccess(tmpDevice.getSession().getFieldDataSession());
            final List<CoreNode> writeTheseNodes = new ArrayList<CoreNode>();

            boolean doSetNetwork = true;

            // If device supports auto-gen network number and a field exists it is used instead of auto value (65535/ffff).
            if (tmpDevice.supportsAutoGeneratedNetworkNumber()) {
                // Example: the device supports auto and a companion exists. With data 65535 only
                // the auto node is written, set to "true". With data 300 the auto node "false" and
                // the number node "300" go out in one request. Without support or a companion, the
                // number node is written even for 65535.
                final InstanceOverrideParameter autoIdIpo = InstanceOverrideParameter.getAutoIdfieldForNetworkNumber(ipo);
                final boolean auto = (data == AUTO_ASSIGN_MAGIC_NUMBER);
                if (autoIdIpo != null) {

                    if (auto) {
                        doSetNetwork = false;
                    }

                    final CoreNode autoNode = InstanceOverride.getInstanceOverrideNode(tmpDevice, autoIdIpo);
                    autoNode.setValueString(Boolean.toString(auto));
                    writeTheseNodes.add(autoNode);
                }
            }

            if (doSetNetwork) {
                String value = Integer.toString(data);
                instanceNode.setValueString(value);
                writeTheseNodes.add(instanceNode);
            }

            // All collected nodes go in one write request addressed by the device's current device
            // number.
            BACnetServiceRequest request = fieldAccess.createWriteRequest(tmpDevice.getDeviceNumber(), writeTheseNodes, 20);
            cnx.getClientService().doSyncRequest(request, waitTime);
        }

        /**
         * Creates the firmware download helper for the router and activates pending changes.
         * CJException and MpxException are swallowed here, so callers do not see them.
         */
        public void activateChanges(CoreBACnetHWDevice router) {
            try {
                final IFirmwareDownload fwDownload = FirmwareDownloadFactory.create(router);
                fwDownload.activateChanges();
            } catch (CJException | MpxException ignored) {
                // activation failures are ignored
            }
        }

        /**
         * Static, so it is shared by every FieldOperations instance and held only around one
         * device write at a time.
         */
        private static final ReentrantLock downloadLock = new ReentrantLock();

        /**
         * Only base data type 3 is handled. The text is parsed as a long and written in the access
         * size using the node's byte order, and any other type throws CJException. Example: "300"
         * with size 2 in big-endian order gives bytes 0x01 0x2C.
         */
        private void writeToBuffer(CoreNode instanceNode, String data, Buffer buffer) throws CJException {
            Buffer.Endian endian = FileCoder.getEndian(instanceNode);

            switch (instanceNode.getBaseDataType()) {
                case 3:
                    buffer.writeBytesFromLong(Long.parseLong(data), instanceNode.getAccess().getSize(), endian);
                    break;

                default:
                    throw new CJException("Unsupported node type (" + instanceNode.getBaseDataType() + ") for node: " + instanceNode);
            }
        }

        /**
         * Writes the device's object_instance and object_name nodes in one Gen5 request addressed
         * to deviceInstance. setBACnetDeviceId passes the old id here, after setting both nodes to
         * their new values in the database.
         */
        public void writeBACnetDeviceNameAndIdForGen5(int deviceInstance, CoreBACnetHWDevice tmpDevice)
                throws CJException {
            final ConnectionSession cs = ConnectionManager.connectTo(tmpDevice);
            final Connection cnx = cs.getConnection();
            final TuningParameter waitTime = cnx.getTuningParameter(TuningParameter.DOSYNC);
            final BACnetGen5FieldAccess fieldAccess = new BACnetGen5FieldAccess(tmpDevice.getSession().getFieldDataSession());
            final List<CoreNode> writeTheseNodes = new ArrayList<CoreNode>();

            writeTheseNodes.add(tmpDevice.evalToNode("driver/device/object_instance"));
            writeTheseNodes.add(tmpDevice.evalToNode("driver/device/object_name"));

            BACnetServiceRequest request = fieldAccess.createWriteRequest(deviceInstance, writeTheseNodes, 20);
            cnx.getClientService().doSyncRequest(request, waitTime);
        }
    }
}
