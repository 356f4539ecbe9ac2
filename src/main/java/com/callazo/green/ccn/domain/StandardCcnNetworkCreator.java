/*
 * Builds a CcnNetwork view for one site from its CCN group and manages the gateway within it. Each
 * public method first obtains the site's group through the CcnGroupUpdater and wraps it with the
 * CcnFactory. loadGateway then checks the connection and either creates a gateway or uploads the
 * existing one's driver parameters. createEmbeddedGateway refuses to add a second gateway and
 * otherwise hands creation to the CcnDeviceManagerUpdater. Lower-layer failures reach the caller
 * as CcnException.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.ccn.util.CcnDeviceManagerUpdater;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreSiteNode;

/**
 * Provides standard facilities to create and verify a CCN network in the node tree.
 */
public class StandardCcnNetworkCreator implements CcnNetworkCreator {
    private static final CJTrace trace = new CJTrace(StandardCcnNetworkCreator.class);

    private final CoreSiteNode site;
    private final CcnGroupUpdater groupUpdater;
    private final CcnDeviceManagerUpdater ccnDeviceManagerUpdater;
    private final CcnFactory factory;


    public StandardCcnNetworkCreator(CoreSiteNode site,
                                     CcnGroupUpdater groupUpdater,
                                     CcnDeviceManagerUpdater ccnDeviceManagerUpdater,
                                     CcnFactory factory) {
        this.site = site;
        this.groupUpdater = groupUpdater;
        this.ccnDeviceManagerUpdater = ccnDeviceManagerUpdater;
        this.factory = factory;
    }

    /**
     * Calls verifyGroup rather than the verifyGroupAndCommit variant that loadGateway uses.
     */
    public CcnNetwork ensureCcnNetwork() {
        CoreCcnGroup ccnGroup = groupUpdater.verifyGroup(site);
        return factory.createCcnNetwork(ccnGroup);
    }

    public void loadGateway () throws CcnException {
        CoreCcnGroup ccnGroup = groupUpdater.verifyGroupAndCommit(site);
        CcnNetwork ccnNetwork = factory.createCcnNetwork(ccnGroup);

        try {
            // The connection is verified before any gateway work, so a ConnectionException here
            // skips both branches and surfaces as "Invalid CCN connection".
            groupUpdater.verifyCcnConnection(ccnNetwork.getCcnConnection());

            if (!ccnNetwork.hasGatewayDeviceManager ()) {
                groupUpdater.createGateway (ccnNetwork);
            }
            else
            {
                // If there already is a gateway then upload its driver parameters.
                try
                {
                    // Upload failures get their own message, so callers can tell them apart from
                    // connection failures.
                    CcnDeviceManager gatewayDeviceManager = ccnNetwork.getGateway ().toCcnDeviceManager ();
                    gatewayDeviceManager.uploadDriverParameters ();
                }
                catch(CJException e)
                {
                    throw new CcnException ("Failed to upload gateway driver parameters.", e);
                }
            }
        } catch (ConnectionException e) {
            throw new CcnException ("Invalid CCN connection", e);
        }
    }

    public CcnGateway createEmbeddedGateway(CcnAddress ccnAddress, String ipAddress) throws CcnException {
        try {
            CcnNetwork ccnNetwork = ensureCcnNetwork();
            if (ccnNetwork.hasGatewayDeviceManager ()) {
                throw new CcnException ("Failed to create CCN Gateway in database: a gateway already exists for " + site);
            }
            return ccnDeviceManagerUpdater.createEmbeddedGateway(ccnNetwork, ccnAddress, ipAddress);
        } catch (CcnException e) {
            throw e;
        } catch (CJException e) {
            if(trace.on) trace.error("Failed to ensure CCN Gateway in database: ", e);
            throw new CcnException ("Failed to ensure CCN Gateway in database: " + e.getMessage(), e);
        }
    }
}
