/*
 * Reads and writes CCN connection settings (gateway IP address, server IP address and port) for
 * the site of a tree location, and supplies session helpers to the pages that edit them. The node
 * constructor finds the site and its CCN network. If no network exists, it caches default settings
 * read in a separate session, creates the network and commits. Getters read the network when there
 * is one and the cached defaults otherwise; setters write only to the network. setupGateway
 * resolves a BACnet device for a gateway that is a CCN device manager, and hasGateway then reports
 * it.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.ParSyncStatusChecker;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConnectionSettingsHelper {

    CoreDataSession cds;
    CoreSiteNode site = null;

    private String serverIpAddress;
    private CoreHWDevice gatewayNode;

    /**
     * When the location has no site, the first child of type 105 under /trees/network is used
     * instead.
     */
    public ConnectionSettingsHelper(final CoreNode treeLocationNode) throws CoreNotFoundException
    {
        this.cds = treeLocationNode.getSession();

            try
            {
                site = (CoreSiteNode)treeLocationNode.findMySite();
            }
            catch(CoreNotFoundException e)
            {
                CoreNode netRoot = treeLocationNode.getSession().getExpectedNode("/trees/network");
                // assume first site is network site
                site = (CoreSiteNode) netRoot.getChildByType((short) 105);
            }
        try {
            network = CcnFactory.instance().createCcnNetwork(site);
        }
        catch (CoreNotFoundException e)
        {
            // A missing network is marked as new. Defaults are cached first, then the network is
            // created in this session, and the session is committed so the network persists.
            ccnNetworkNew = true;
            // handy place to set defaults
            initializeDefaultSettingsForNewCcnConnection(site);
            network = CcnFactory.instance().createCcnNetworkCreator(site).ensureCcnNetwork();
            site.getSession().commit();
        }
    }

    /**
     * Builds the network from the site found by the node constructor, then resolves the gateway,
     * so hasGateway is current afterwards.
     */
    public void ensureCcnNetwork()
    {
        network = CcnFactory.instance().createCcnNetworkCreator(site).ensureCcnNetwork();
        setupGateway();
    }

    // values used while there is no network
    private String ipAddress;
    private int port;
    private boolean ccnNetworkNew;

    private CcnNetwork network;


    // CONNECTION PROPERTIES
    public String getIpAddress() throws CJDataValueException {
            // Cached values are returned only while network is null, as after the session-only
            // constructor.
            if (network == null)
                return ipAddress;
            else
                return network.getGateway().getIpAddress();
    }
    /**
     * Setters go straight to the network and leave the cached defaults unchanged.
     */
    public void setIpAddress(String value) throws CJDataValueException {
            network.getGateway().setIpAddress(value);
    }


    public String getServerIpAddress() throws CJException {
            if (network == null)
                return serverIpAddress;
            else
                return network.getCcnConnection().getServerIpAddress();
    }
    public void setServerIpAddress(String value) throws CJException {
            network.getCcnConnection().setServerIpAddress(value);
    }


    
    public int getPort() throws CJException {
            if (network == null)
                return port;
            else
                return network.getCcnConnection().getPort();
    }
    public void setPort(int value) throws CJException {
            network.getCcnConnection().setPort(value);
    }


    private void initializeDefaultSettingsForNewCcnConnection(CoreSiteNode site) {

        // read the defaults from a network ensured in a separate session
        try (CoreDataSession session = CoreDataSession.open(1))
        {
            // The site is mapped into the separately opened session, and its network is ensured
            // there only to read the defaults; try-with-resources closes that session.
            CoreSiteNode site1 = (CoreSiteNode) (session.getCorrespondingCoreNode(site));
            CcnNetworkCreator creator = CcnFactory.instance().createCcnNetworkCreator(site1);
            CcnNetwork network = creator.ensureCcnNetwork();

            CcnConnection ccnConnection = network.getCcnConnection();
            CcnGateway ccnGateway = network.getGateway();
            ipAddress = ccnGateway.getIpAddress();
            serverIpAddress = ccnConnection.getServerIpAddress();
            port = ccnConnection.getPort();
        }
        catch (CJException e)
        {
            // Any CJException while reading falls back to these fixed values.
            this.ipAddress = "0.0.0.0";
            this.serverIpAddress = "";
            this.port = 47809;
        }

    }

    public boolean isCcnNetworkNew() {
        return ccnNetworkNew;
    }

    /**
     * Leaves site and network null, so the getters return the cached fields (null or 0) and
     * setupGateway does nothing.
     */
    public ConnectionSettingsHelper(CoreDataSession cds) {
        this.cds = cds;
    }

    /**
     * If this is a CCN Network, set up a gateway node we might use to tie to a bacnet driver node.
     */
    public void setupGateway()
    {
        // gatewayNode is set only when the product handles CCN, a network exists and its gateway
        // is a CCN device manager; otherwise it keeps its previous value.
        if (CJProduct.doesCcnProtocol() && network != null)
        {
            CcnGateway gateway = getNetwork().getGateway();

            if (gateway.isCcnDeviceManager())
            {
                gatewayNode = CcnFactory.instance().createCcnCoreNodeResolver().toCoreBACnetHWDevice(gateway);

                // The driver of the resolved device is then checked against the field.
                new ParSyncStatusChecker().checkNodeAgainstField(gatewayNode.getDriver());
            }
        }
    }

    public boolean hasGateway() {
        return gatewayNode != null;
    }

    public void postValidate() throws CoreNotFoundException, ConnectionException {
        CcnGroupUpdater groupUpdater = new CcnGroupUpdater();
        // The reset targets the site of the browser session's current location, found by getSite,
        // not the site field.
        groupUpdater.resetCcnConnection(getSite());
    }

    public boolean isAnythingBusy() {
        return new NetworkStatus().isAnythingBusy();
    }

    /**
     * Logs a fault message.
     */
    public void logFault(String message) {
        CJProduct.logFault(message);
    }

    public AuditLog beginAuditTransaction() {
        return AuditLog.beginTransaction(cds.getOperator(), null, "CCN Parameter Change");
    }

    public WebBrowserSession getWbs() {
        return (WebBrowserSession)cds.getUserSession();
    }

    public CoreDataSession getCds() {
        return cds;
    }

    public Locale getUserLocale()
    {
        return cds.getOperator().getUserLocale();
    }

    public CcnNetworkCreator createCcnNetworkCreator() throws CoreNotFoundException {
        return CcnFactory.instance().createCcnNetworkCreator(getSite());
    }

    /**
     * Unlike the constructor, this finds the site afresh on each call from the browser session's
     * current tree location, with the same /trees/network fallback.
     */
    public CoreSiteNode getSite() throws CoreNotFoundException {
        WebBrowserSession wbs = getWbs();
        try
        {
            return (CoreSiteNode)wbs.getCurrentTreeLocation().findMySite();
        }
        catch(CoreNotFoundException e)
        {
            CoreNode netRoot = wbs.getCoreDataSession().getExpectedNode("/trees/network");
            // assume first site is network site
            return (CoreSiteNode) netRoot.getChildByType((short) 105);
        }
    }

    /**
     * Port values are gathered as strings from each connection under /trees/config/connections
     * that has a port child, and defPort is raised until its decimal text is not among them. For
     * example, with ports 5000 and 5001 taken, a defPort of 5000 returns 5002.
     */
    public int getUniquePort(int defPort) {
        Set<String> existingPorts = new HashSet<>();
        final CoreNode connections = cds.getExpectedNode("/trees/config/connections");
        for (final CoreNode connection : connections.getChildren()) {
            if (connection.hasChild("port")) {
                String existingPort = connection.getExpectedChild("port").getValueString();
                existingPorts.add(existingPort);
            }
        }
        while (existingPorts.contains(String.valueOf(defPort))) {
            defPort++;
        }
        return defPort;
    }

    public CcnNetwork getNetwork() {
        return network;
    }
}
