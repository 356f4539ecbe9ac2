/*
 * Makes sure a site has a CCN group node in the configuration tree, creating one from a prototype
 * along with a CCN IP connection node when none is found, and keeps the group's connection link
 * consistent. The public verify methods try finder.findGroup first and fall back to
 * createCcnGroup, which turns on the server's use-CCN setting (committing it) before it looks for
 * or clones the group. A new connection gets an address chosen from the group's CCN routers and a
 * port that no other connection uses. Its IP setup is either product-specific or copied from the
 * site's BACnet network connection. Other methods restart live CCN and BACnet IP connections,
 * check a CcnConnection before a gateway is created, and write option bits and the time-sync flag.
 * The finder and node adapter are shared with the device updaters that the default constructor
 * builds.
 */
package com.callazo.green.ccn.util;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.discovery.CcnFieldData;
import com.callazo.green.ccn.domain.StandardCcnCoreNodeResolver;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CcnGroupUpdater {
    private static final CJTrace trace = new CJTrace(CcnGroupUpdater.class);
    /**
     * Path prefix that setOptionBit appends an option name to, evaluated relative to a device
     * node.
     */
    private static final String CCNPARS_OPTIONBITS = "driver/ipdpars/ipd_ccn_mem/ccnpars/uloptionbits/";

    private final CcnFinder finder;
    private final CcnDeviceUpdater deviceUpdater;
    private final CcnDeviceManagerUpdater deviceManagerUpdater;
    private final CcnCoreNodeAdapter coreNodeAdapter;

    /**
     * Both updaters are built over this same finder and adapter, so lookups and node conversions
     * behave the same for group code and device code.
     */
    public CcnGroupUpdater() {
        finder = new CcnFinder();
        coreNodeAdapter = new CcnCoreNodeAdapter();
        deviceUpdater = new CcnDeviceUpdater(finder, coreNodeAdapter, CcnFactory.instance(), StandardCcnCoreNodeResolver.instance());
        deviceManagerUpdater = new CcnDeviceManagerUpdater(finder, deviceUpdater, coreNodeAdapter, CcnFactory.instance());
    }

    /**
     * Lets callers supply the collaborators; nothing here checks that they share a finder or
     * adapter.
     */
    public CcnGroupUpdater(CcnFinder finder,
                           CcnDeviceUpdater deviceUpdater,
                           CcnDeviceManagerUpdater deviceManagerUpdater,
                           CcnCoreNodeAdapter coreNodeAdapter) {
        this.finder = finder;
        this.deviceUpdater = deviceUpdater;
        this.deviceManagerUpdater = deviceManagerUpdater;
        this.coreNodeAdapter = coreNodeAdapter;
    }

    /**
     * Commits the site's session on both paths. Creating a group can already have committed once
     * inside setUseCcn, when CCN use was off.
     */
    public CoreCcnGroup verifyGroupAndCommit(CoreSiteNode site) {
        try {
            CoreCcnGroup group = finder.findGroup(site);
            site.getSession().commit();
            return group;
        } catch (CoreNotFoundException e) {
            CoreCcnGroup group = createCcnGroup(site);
            site.getSession().commit();
            return group;
        }
    }

    /**
     * Does not commit a newly created group; the caller must commit. The use-CCN setting may still
     * be committed early by setUseCcn.
     */
    public CoreCcnGroup verifyGroup(CoreSiteNode site) {
        try {
            return finder.findGroup(site);
        } catch (CoreNotFoundException e) {
            return createCcnGroup(site);
        }
    }

    /**
     * A null name, or a name already held by a group under another site, falls back to
     * verifyGroup. Otherwise the existing group is pointed at the named connection node and its
     * old node is deleted, or a new group is created and pointed at it. Nothing is committed here
     * except what setUseCcn commits.
     */
    public CoreCcnGroup verifyGroupWithConnection(CoreSiteNode site, String connectionName) throws CoreNotFoundException {
        if (connectionName == null || isConnectionAlreadyUsed(site, connectionName)) {
            return verifyGroup(site);
        }

        CoreNode requestedConnectionNode = findConnectionNodeByName(site, connectionName);

        CoreCcnGroup ccnGroup;
        try {
            // find the existing group and replace its old connection
            setUseCcn(site.getSession());
            ccnGroup = finder.findGroup(site);
            CoreNode currentConnection = ccnGroup.getCcnConnectionNode();
            // The group already targets the requested connection, so nothing changes and nothing
            // is deleted.
            if (currentConnection.getReferenceName().equals(connectionName)) return ccnGroup;

            setCcnConnection(requestedConnectionNode, ccnGroup);
            // The link is moved before the old node is deleted, so the group never targets the
            // node being removed.
            currentConnection.delete();
        } catch (CoreNotFoundException e) {
            // Only createGroup is used here, so no extra connection node is cloned and no
            // equipment fixup runs; the requested node is the group's only connection.
            ccnGroup = createGroup(site);
            setCcnConnection(requestedConnectionNode, ccnGroup);
        } catch (CoreDatabaseException deleteFailed) {
            // A failed delete is reported as CoreNotFoundException, the only checked exception
            // this method declares.
            throw new CoreNotFoundException("Failed to delete the old CCN connection");
        }
        return ccnGroup;
    }

    /**
     * The group's link to its connection is the TARGET attribute on its connection child, so
     * retargeting leaves both connection nodes in the tree.
     */
    private void setCcnConnection(CoreNode requestedConnectionNode, CoreCcnGroup ccnGroup) {
        CoreNode tildeConnectionNode = ccnGroup.getExpectedChild(RefName.CONNECTION);
        tildeConnectionNode.setCoreNodeAttribute(CoreNodeConstants.TARGET, requestedConnectionNode);
    }

    /**
     * Groups whose parent is this site are skipped, so a site may re-request the connection it
     * already uses. Each other group must resolve its connection node for the name to be compared.
     */
    private boolean isConnectionAlreadyUsed(CoreSiteNode site, String connectionName) throws CoreNotFoundException {
        for (CoreCcnGroup coreCcnGroup : finder.findGroups(site.getSession())) {
            if (!site.equals(coreCcnGroup.getParent()) && coreCcnGroup.getCcnConnectionNode().getReferenceName().equals(connectionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the name up among the children of /trees/config/connections, the same parent that
     * createConnection clones into.
     */
    private CoreNode findConnectionNodeByName(CoreSiteNode site, String connectionName) throws CoreNotFoundException {
        if (connectionName == null) throw new CoreNotFoundException("Can't find a connection with a null name");

        CoreNode connectionsNode = site.getSession().getExpectedNode("/trees/config/connections");
        CoreNode newConnectionChild = connectionsNode.getChild(connectionName);
        return newConnectionChild;
    }

    public void updateCcnConnection(CoreCcnGroup ccnGroup, String ipAddress) {
        ccnGroup.setupCcnIpConnection(ipAddress);
    }

    /**
     * Acts only when the ConnectionManager is initialized; a site without a group is silently
     * ignored.
     */
    @Deprecated
    public void resetCcnConnection(CoreSiteNode site) throws ConnectionException {
        try {
            CoreCcnGroup ccnGroup = finder.findGroup(site);
            if (ConnectionManager.isInitialized()) {
                CcnIPConnection conn = ccnGroup.findMyCcnIPConnection();

                resetCcnConnection(conn);
            }
        } catch (CoreNotFoundException e) {
            // do nothing
        }
    }

    /**
     * Every state ends in start(true). A state other than STOPPED first gets stop(0); for example,
     * CONNECTION_FAILED is not STOPPED, so it takes the first branch. The second branch is
     * therefore reached only for STOPPED.
     */
    public void resetCcnConnection(CcnIPConnection ccnIPConnection) throws ConnectionException {
        if (ccnIPConnection.getState() != Connection.STOPPED) {
            ccnIPConnection.stop(0);
            ccnIPConnection.start(true);
        } else if (ccnIPConnection.getState() == Connection.CONNECTION_FAILED || ccnIPConnection.getState() == Connection.STOPPED) {
            ccnIPConnection.start(true);
        }

    }

    /**
     * Restarts only a connection that is not STOPPED; a stopped one is left stopped.
     */
    public void restartBACnetIPConnection(@NotNull BACnetIPConnection connection) throws ConnectionException {
        if (connection.getState() != Connection.STOPPED) {
            connection.stop(0);
            connection.start(false);
        }
    }

    /**
     * Polls once a second for as long as the state stays CONNECTING, so this can block without
     * limit. An interrupt is swallowed and the loop keeps polling.
     */
    private void waitForConnectionToRestart(CcnIPConnection conn) {
        while (conn.getState() == Connection.CONNECTING) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // IGNORE
            }
        }
    }

    /**
     * A STOPPED or failed connection is reset first. After that, only CONNECTED or CONNECTING
     * passes; any other state throws.
     */
    private void verifyCcnConnectionStarted(CcnIPConnection conn) throws ConnectionException {
        if (conn == null) {
            throw new ConnectionException("No Connection not available");
        }

        if (conn.getState() == Connection.STOPPED || conn.getState() == Connection.CONNECTION_FAILED) {
            resetCcnConnection(conn);
        }
        if (conn.getState() != Connection.CONNECTED && conn.getState() != Connection.CONNECTING) {
            throw new ConnectionException("Connection not connected");
        }
    }


    /**
     * Setting use-CCN comes first, so the flag is on and committed even if no group has to be
     * created.
     */
    private CoreCcnGroup createCcnGroup(CoreSiteNode site) {
        setUseCcn(site.getSession());
        return findOrCreateCcnGroup(site);
    }

    /**
     * An existing child of the group type is returned as is, without new connection or fixup work.
     */
    private CoreCcnGroup findOrCreateCcnGroup(CoreSiteNode site) {
        try {
            // 599 is the CCN group node type
            return (CoreCcnGroup) site.getChildByType((short) 599);
        } catch (CoreNotFoundException e) {
            // Order matters: the group must exist before createConnection can fill its connection
            // child, and the equipment fixup runs against the finished group.
            CoreCcnGroup groupNode = createGroup(site);
            createConnection(groupNode, site.getSession());
            fixUpExistingCcnEquipment(groupNode);
            return groupNode;
        }
    }

    private CoreCcnGroup createGroup(CoreSiteNode site) {
        // create the group
        String referenceName = site.getParent().makeUniqueRefName("ccn_group");
        CoreNode prototype = site.getSession().getExpectedNode("/defs/master/carrier/new_ccn_group");
        CoreCcnGroup ccnGroup = (CoreCcnGroup) prototype.clone(site, referenceName);
        CoreNode tildeConnectionNode = ccnGroup.getExpectedChild(RefName.CONNECTION);

        try {
            // Sets a pre-delete hook name on the connection child. A rejected value is ignored,
            // and the group is still returned.
            tildeConnectionNode.setAttribute(CoreNode.PRE_DELETE, "CcnIPConnectionPreDelete");
        } catch (CJDataValueException e) {
            // ignore
        }
        return ccnGroup;
    }

    /**
     * Each BACnet equipment node on each CCN router of the group is passed to the device updater.
     * A device that throws CJException is skipped so that the rest are still updated.
     */
    private void fixUpExistingCcnEquipment(CoreCcnGroup ccnGroup) {
        List<CoreBACnetHWDevice> ccnRouters = finder.findCcnRouters(ccnGroup);
        for (CoreBACnetHWDevice ccnRouter : ccnRouters) {
            List<CoreEquipmentNode> equipment = ccnRouter.getEquipment(false);
            for (CoreEquipmentNode equipmentNode : equipment) {
                try {
                    if (equipmentNode instanceof CoreBACnetEquipmentNode) {
                        deviceUpdater.updateControlDevice(((CoreBACnetEquipmentNode) equipmentNode));
                    }
                } catch (CJException e) {
                    // skip devices that fail to update
                }
            }
        }
    }

    /**
     * Clones the CCN IP connection template under /trees/config/connections with a unique name and
     * links the group's connection child to the clone. It then stores the clone's path as its KEY
     * and fills in the gateway address, a free port and the IP setup.
     */
    private void createConnection(CoreCcnGroup groupNode, CoreDataSession session) {
        // create the new CCN TCP/IP connection
        CoreNode cloneSrc = session.getExpectedNode(ConnectionType.CCN_IP.getCloneSource());
        CoreNode parent = session.getExpectedNode("/trees/config/connections");
        CoreNode tildeConnectionNode = groupNode.getExpectedChild(RefName.CONNECTION);
        CoreNode myConnNode = cloneSrc.clone(parent, parent.makeUniqueRefName(cloneSrc.getReferenceName()));
        tildeConnectionNode.setCoreNodeAttribute(CoreNodeConstants.TARGET, myConnNode);
        try {
            myConnNode.setAttribute(CoreNode.KEY, myConnNode.getPath());
        } catch (CJDataValueException e) {
            // ignore
        }

        String defaultCcnIPAddress = findConnectionAddressFromPotentialGateways(groupNode);

        groupNode.setupGatewayAddress(myConnNode, defaultCcnIPAddress);
        setupUniquePort(myConnNode, session);

        // Outside that product mode, ip_address is copied from the site's BACnet network
        // connection, and the value is null when that lookup fails.
        if (CJProduct.isAOpen()) {
            groupNode.setupAOpenConnection(myConnNode);
        } else {
            // Set up the IP address if this is an onBACNet container
            String bacnetConnectionAddress = getServerIpAddressFromOnBAcnetConnection(groupNode);
            myConnNode.getExpectedChild("ip_address").setValueString(bacnetConnectionAddress);
        }
    }

    /**
     * Finds the site's child of type 202, gets its connection node through the ConnectionManager
     * and reads ip_address. Any CJException along the way leaves the result null.
     */
    private String getServerIpAddressFromOnBAcnetConnection(CoreCcnGroup groupNode) {
        String bacnetConnectionAddress = null;

        try {
            CoreSiteNode siteNode = (CoreSiteNode) groupNode.findMySite();
            // 202 is the BACnet network node type
            CoreNetwork bacnetNetwork = (CoreNetwork) siteNode.getChildByType((short) 202);
            bacnetConnectionAddress = ConnectionManager.getConnectionNode(bacnetNetwork).getChild("ip_address").getValueString();
        } catch (CJException e) {
            // this method is best effort - if it fails, that is ok
        }

        return bacnetConnectionAddress;

    }

    /**
     * Routers are walked in order. A router that is not a potential gateway, or has no MAC, adds
     * its gateway IP to potentialAddresses. The first potential gateway that has a MAC adds that
     * MAC and stops the loop, so potentialGateways holds at most one entry. A router that throws
     * is skipped.
     */
    private String findConnectionAddressFromPotentialGateways(CoreCcnGroup groupNode) {
        LinkedHashSet<String> potentialGateways = new LinkedHashSet<String>();
        LinkedHashSet<String> potentialAddresses = new LinkedHashSet<String>();

        List<CoreBACnetHWDevice> routers = finder.findCcnRouters(groupNode);
        // With no routers the default address is returned at once.
        if (routers.size() == 0) {
            return "0.0.0.0";
        }

        for (CoreBACnetHWDevice router : routers) {
            try {
                if (!(coreNodeAdapter.isPotentialGateway(router)) || router.getMacAddress() == null) {
                    potentialAddresses.add(coreNodeAdapter.getGatewayIpAddress(router));
                    continue;
                }
                potentialGateways.add(router.getMacAddress());
                break;
            } catch (CJException e) {
                continue;
            }
        }
        // The gateway MAC wins, then the first collected address. For example, routers [A not a
        // gateway with IP X, B a gateway with MAC M, C] give M, and C is never examined. Routers
        // [A with IP X, B with IP Y] and no gateways give X, the first in insertion order.
        if (potentialGateways.size() == 1) {
            return potentialGateways.iterator().next();
        } else if(potentialAddresses.size() == 1) {
            return potentialAddresses.iterator().next();
        } else if (!potentialGateways.isEmpty()) {
            return potentialGateways.iterator().next();
        } else if (!potentialAddresses.isEmpty()) {
            return potentialAddresses.iterator().next();
        } else {
            return "0.0.0.0";
        }
    }

    /**
     * Collects the port strings of every other connection that has a port child. Starting from
     * this node's current value, the port is counted up until it is unused. For example, with a
     * start of 2000 and ports 2000 and 2001 taken, the port becomes 2002.
     */
    private void setupUniquePort(CoreNode connectionNode, CoreDataSession session) {
        Set<String> existingPorts = new HashSet<String>();
        CoreNode connections = session.getExpectedNode("/trees/config/connections");
        for (CoreNode connection : connections.getChildren()) {
            if (connection.hasChild("port") && !connection.equals(connectionNode)) {
                String port = connection.getExpectedChild("port").getValueString();
                existingPorts.add(port);
            }
        }
        CoreNode portNode = connectionNode.getExpectedChild("port");
        int tryThisPort = portNode.getIntAttribute(CoreNode.VALUE);
        while (true) {
            String port = String.valueOf(tryThisPort);
            if (!existingPorts.contains(port)) {
                portNode.setValueString(port);
                return;
            }
            tryThisPort++;
        }
    }


    public void createGateway(CcnNetwork network) throws CcnException, ConnectionException {
        // Opens its own session, which try-with-resources closes. Setup is refused when CCN use is
        // off or the embedded CCN driver is selected. Otherwise it checks the connection, fetches
        // field data from CCN address (0, 0), resolves the session-local group, creates the
        // gateway and commits. Any CJException is traced and rethrown as CcnException.
        try (CoreDataSession session = CoreDataSession.open(1)) {
            // Check if using embedded CCN driver
            if (!ServerSettings.isUseCcn(session) || ServerSettings.getEmbeddedDriverType(session) == ServerSettings.EmbeddedDriverType.CCN) {
                throw new CcnException("Creation of embedded CCN gateway is not supported");
            }

            assertIsValidConnection(network.getCcnConnection());
            CcnNetwork networkInSession = network.translate(session);

            CcnDeviceDataRetriever retriever = new CcnDeviceDataRetriever();
            CcnFieldData fieldData = retriever.fetchFieldData(new CcnAddress(0, 0), network.getCcnConnection());
            CoreCcnGroup ccnGroup = StandardCcnCoreNodeResolver.instance().toCoreCcnGroup(networkInSession);

            deviceManagerUpdater.createGateway(fieldData, ccnGroup);
            session.commit();
        } catch (CJException e) {
            String msg = "Failed to ensure CCN Gateway in database: " + e.getMessage();
            if (trace.on) trace.error(msg, e);
            throw new CcnException(msg, e);
        }
    }

    /**
     * The checks run in order: connected, gateway element nonzero, client service present. A
     * ConnectionException while reading the IP connection is reported as connection-not-available.
     */
    public void assertIsValidConnection(CcnConnection ccnConnection) throws CcnDiscoveryException, ConnectionInitializationException {
        if (!ccnConnection.isConnected()) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.CONNECTION_NOT_AVAILABLE);
        } else {
            try {
                CcnIPConnection conn = ccnConnection.getCcnIpConnection();
                if (conn.getGatewayElement() == 0) {
                    throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_COMM_TO_GATEWAY, conn.getGatewayAddress());
                }

                if (conn.getClientService() == null) {
                    throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_SERVICE_FOR_CCN_CONNECTION);
                }

            } catch (ConnectionException e) {
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.CONNECTION_NOT_AVAILABLE);
            }
        }
    }

    /**
     * Starts the connection if needed, then blocks while it is still CONNECTING. The returned
     * connection may still be in a state other than CONNECTED.
     */
    public CcnIPConnection verifyCcnConnection(CcnConnection ccnConnection) throws ConnectionException {
        CcnIPConnection myCcnIPConnection = ccnConnection.getCcnIpConnection();

        verifyCcnConnectionStarted(myCcnIPConnection);

        waitForConnectionToRestart(myCcnIPConnection);

        return myCcnIPConnection;
    }

    /**
     * Writes and commits only when CCN use is off. That commit also saves any other pending change
     * in the session.
     */
    private void setUseCcn(CoreDataSession session) {
        if (!ServerSettings.isUseCcn(session)) {
            ServerSettings.setUseCcn(session, true);
            session.commit();
        }
    }

    /**
     * Writes the boolean at the prefix plus optionName on the device; a bad name surfaces as a
     * CJException from evalToNode.
     */
    public void setOptionBit(CoreBACnetHWDevice deviceNode, String optionName, boolean value) throws CJException {
        CoreNode node = deviceNode.evalToNode(CCNPARS_OPTIONBITS + optionName);
        node.asBoolean().setValue(value);
    }

    /**
     * Does nothing when the embedded driver feature is supported.
     */
    public void changeSystemTimeSyncSetting(CoreCcnGroup groupNode, boolean value) throws CJException {
        if (Feature.EmbeddedDriver.isSupported()) return;
        try {
            CoreNode timeSyncEnableNode = groupNode.evalToNode("$cfg/system/timesync/autotimesyncenable");
            if (value) {
                timeSyncEnableNode.setBooleanAttribute(CoreNode.VALUE, true);
            } else {
                // Disabling walks the integrators in order. Each non-broadcaster sets false until
                // the first time broadcaster sets true and returns. For example, [plain,
                // broadcaster] writes false and then true. With no integrators, the flag is left
                // unchanged.
                List<CoreBACnetHWDevice> integrators = groupNode.getIntegrators();
                for (CoreBACnetHWDevice integrator : integrators) {
                    if (coreNodeAdapter.isCcnTimeBroadcaster(integrator)) {
                        timeSyncEnableNode.setBooleanAttribute(CoreNode.VALUE, true);
                        return;
                    } else {
                        timeSyncEnableNode.setBooleanAttribute(CoreNode.VALUE, false);
                    }
                }
            }
        } catch (CoreExpressionException e) {
            String msg = "Unable to " + (value ? " enable " : " disable ") + " server time sync";
            if (trace.on) trace.error(msg, e);
            throw new CJException(msg, e);
        }
    }

    /**
     * A site without a group needs no repair. The session is committed only when the group's
     * connection node cannot be resolved and is rebuilt.
     */
    public void ensureGatewayConnectionIsValid(CoreSiteNode site) {
        CoreCcnGroup ccnGroup = null;
        // see if we have a CCN group with a CCN connection
        try {
            ccnGroup = finder.findGroup(site);
        } catch (CoreNotFoundException e) {
            // there isn't any, so there isn't any problem with our connection
            return;
        }

        try {
            ccnGroup.getCcnConnectionNode();
        } catch (CJException e) {
            // The connection is rebuilt first, so the new node is referenced by the group and
            // survives the cleanup of unreferenced connection nodes.
            fixupMissingCCNConnection(ccnGroup);
            deleteUnusedCcnIpConnections(site.getSession());
            site.getSession().commit();
        }

    }

    /**
     * After the connection is recreated, it is pointed at the gateway's MAC when a gateway is
     * found. Lookup failures keep the defaults that createConnection set.
     */
    private void fixupMissingCCNConnection(CoreCcnGroup ccnGroup) {
        createConnection(ccnGroup, ccnGroup.getSession());
        try {
            CoreBACnetHWDevice gateway = ccnGroup.findGateway();
            if (gateway != null) {
                updateCcnConnection(ccnGroup, gateway.getMacAddress());
            }
        } catch (CJException e) {
            // best effort
        }
    }

    /**
     * Each delete is attempted on its own; a failed one is left in place.
     */
    private void deleteUnusedCcnIpConnections(CoreDataSession session) {
        List<CoreNode> ccnipConnections = findUnusedCcnIpConnections(session);
        for (CoreNode connection : ccnipConnections) {
            try {
                connection.delete();
            } catch (CoreDatabaseException e) {
                // best effort
            }
        }

    }

    /**
     * Starts from every CCN IP connection node and removes the node each group currently targets.
     * What remains is referenced by no group; a group without a connection removes nothing.
     */
    private List<CoreNode> findUnusedCcnIpConnections(CoreDataSession session) {
        List<CoreCcnGroup> groupNodes = finder.findGroups(session);
        List<CoreNode> ccnipConnections = finder.findCcnIpConnectionNodes(session);
        for (CoreCcnGroup group : groupNodes){
            CoreNode connectionNode = null;
            try {
                connectionNode = group.getCcnConnectionNode();
                ccnipConnections.remove(connectionNode);
            } catch (CoreNotFoundException e) {
                // group has no connection; nothing to keep
            }
        }
        return ccnipConnections;
    }

}
