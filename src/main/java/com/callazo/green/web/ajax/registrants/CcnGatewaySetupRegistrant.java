/*
 * Backs CCN gateway setup. On construction it opens its own CoreDataSession at the browser's
 * current tree location, checks the gateway connection of the resolved site, and records whether
 * that site's network has a gateway device manager. Each query is dispatched by which of four
 * parameter names is present. Every reply is a single XML string: <SUCCESS/>,
 * <FAILURE>text</FAILURE>, or <RELOAD/> when gateway presence differs from the recorded state. An
 * error from load_gateway is kept and replaces later status text until clear_status or
 * restart_ccn_connection resets it.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionStatus;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CcnGatewaySetupRegistrant extends CjxRegistrant {
    private static final CJTrace trace = new CJTrace(CcnGatewaySetupRegistrant.class);
    private final CcnFactory ccnFactory = CcnFactory.instance();

    CoreDataSession session;
    CoreNode location;
    /**
     * Holds the error from the last load_gateway; empty means none, and buildMessage prefers it
     * over any status text.
     */
    String findGatewayMessage = "";
    /**
     * Set only in the constructor; buildMessage compares it with a fresh check on every reply.
     */
    boolean gatewayFound;
    CcnGroupUpdater ccnGroupUpdater = new CcnGroupUpdater();

    public CcnGatewaySetupRegistrant(WebBrowserSession wbs) throws CoreDatabaseException {
        super(wbs);
        CoreNode tempLocation = wbs.getCurrentTreeLocation();
        // The registrant's own session is opened from the tree location's session, and the
        // location is mapped into it so later site lookups go through this session. getSite needs
        // both fields set first.
        this.session = CoreDataSession.open(tempLocation.getSession());
        this.location = session.getCorrespondingCoreNode(tempLocation);

        PropertyResource pr = new PropertyResource(session.getOperator().getUserLocale(), "StaticText");
        // If no site can be resolved, getSite throws CoreNotFoundException, and it propagates out
        // of the constructor.
        ccnGroupUpdater.ensureGatewayConnectionIsValid(getSite(pr));

        gatewayFound = isGatewayInSystem();
    }

    @Override
    public List handleQuery(XValueQueryPayload queryPayload) {
        return process(queryPayload);
    }

    @Override
    public List handleChange(XValueChangesetPayload changesetPayload) {
        return null;
    }

    private List process(XValueQueryPayload queryPayload) {
        QueryParameters queryParams = queryPayload.getParms();
        PropertyResource pr = new PropertyResource(this.session.getOperator().getUserLocale(), "StaticText");
        // The checks run in this order and only the first present parameter is acted on; a query
        // with none of them gets an empty list.
        if (queryParams.getParameter("clear_status") != null) {
            findGatewayMessage = "";
            String message = getCcnConnectionStatus(pr);
            if (trace.verbose) trace.info("command \"clear_status: \"" + message + "\"");
            return buildConnectionResponsePayload(message);
        } else if (queryParams.getParameter("get_status") != null) {
            String message = getCcnConnectionStatus(pr);
            if (trace.verbose) trace.info("command \"get_status: \"" + message + "\"");
            return buildConnectionResponsePayload(message);
        } else if (queryParams.getParameter("load_gateway") != null) {
            findGatewayMessage = loadCcnGateway(pr);
            if (trace.detail) trace.info("command \"load_gateway: \"" + findGatewayMessage + "\"");
            return buildConnectionResponsePayload(findGatewayMessage);
        } else if (queryParams.getParameter("restart_ccn_connection") != null) {
            findGatewayMessage = "";
            // Only the value "true" commits the browser session's core data session before the
            // restart.
            boolean commitBeforeRestart = "true".equals(queryParams.getParameter("restart_ccn_connection").getValue());
            String message = restartConnection(commitBeforeRestart, pr);
            if (trace.detail) trace.info("command \"restart_ccn_connection: \"" + message + "\"");
            return buildConnectionResponsePayload(message);
        }
        return new ArrayList<SimpleXmlStringPayload>();
    }

    private String loadCcnGateway(PropertyResource propertyResource) {
        // Returns fixed text rather than a lookup when the CcnProtocol feature is off; an empty
        // string means the gateway loaded.
        if (!Feature.CcnProtocol.isSupported()) {
            return "CCN Protocol is not permitted in this system";
        }
        try {
            ccnFactory.createCcnNetworkCreator(getSite(propertyResource)).loadGateway();
            return "";
        } catch (CJException e) {
            return e.getLocalizedMessage();
        }
    }

    private List<SimpleXmlStringPayload> buildConnectionResponsePayload(String result) {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        SimpleXmlStringPayload payload = new SimpleXmlStringPayload(buildMessage(result));
        messagePayloads.add(payload);
        return messagePayloads;
    }

    private String restartConnection(boolean commitBeforeRestart, PropertyResource pr) {
        try {
            CoreSiteNode site = getSite(pr);
            if (commitBeforeRestart) {
                wbs.getCoreDataSession().commit();
            }
            CcnNetwork ccnNetwork = ccnFactory.createCcnNetwork(site);
            CcnConnection connection = ccnNetwork.getCcnConnection();
            // After the restart, the reply is the fresh connection status, which is empty when
            // connected.
            connection.restartAllConnections();
            return getCcnConnectionStatus(pr);
        } catch (CJException e) {
            return pr.lookup("Bad_Comm_State_Message_Database_Irregularity");
        }
    }

    private boolean isGatewayInSystem() {
        try {
            PropertyResource pr = new PropertyResource(this.session.getOperator().getUserLocale(), "StaticText");
            CoreSiteNode site = getSite(pr);
            // A missing site counts as no gateway; other exceptions are not caught here.
            return ccnFactory.createCcnNetwork(site).hasGatewayDeviceManager();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    private CoreSiteNode getSite(PropertyResource propertyResource) throws CoreNotFoundException {
        try {
            // A location under a site resolves directly; otherwise the search falls back to the
            // network tree.
            return (CoreSiteNode) location.findMySite();
        } catch (CoreNotFoundException e) {
            //Not below a site; fall back to the first CCN site of the network tree
        }

        try {
            final CoreNode netRoot = session.getExpectedNode("/trees/network");
            // Children of /trees/network with that node type are cast to CoreSiteNode and filtered
            // by isCcn, and the first match in child order is returned. No children, no CCN sites,
            // or a CJException during the search all end in CoreNotFoundException with the
            // database-irregularity text.
            List<CoreNode> sites = netRoot.getChildrenByType((short) 105);
            if (sites.size() <= 0)
                throw new CoreNotFoundException(propertyResource.lookup("Bad_Comm_State_Message_Database_Irregularity"));
            List<CoreSiteNode> ccnSites = sites.stream().map(
                    site -> (CoreSiteNode) site
            ).filter(
                    site -> site.isCcn()
            ).collect(Collectors.toList());
            if (!ccnSites.isEmpty())
                return ccnSites.get(0);
        } catch (CJException e) {
            //No site could be found in the network tree
        }

        throw new CoreNotFoundException(propertyResource.lookup("Bad_Comm_State_Message_Database_Irregularity"));

    }

    private String getCcnConnectionStatus(PropertyResource pr) {
        try {
            CcnWeb2ConnectionStatus connection = new CcnWeb2ConnectionStatus(getSite(pr));
            // An empty string marks a connected gateway; otherwise the status key is looked up in
            // the user's locale.
            if (connection.isConnected()) return "";
            return pr.lookup(connection.getStatusKey());
        } catch (CJException e) {
            return pr.lookup("Bad_Comm_State_Message_Database_Irregularity");
        }
    }

    private String buildMessage(String message) {
        // This check comes first and calls isGatewayInSystem again on each reply. For example, if
        // the registrant was constructed with no gateway and load_gateway then adds one, later
        // replies are <RELOAD/>.
        if (gatewayFound != isGatewayInSystem()) {
            return "<RELOAD/>";
        }
        if (this.findGatewayMessage.length() > 0) {
            message = this.findGatewayMessage;
        }

        // Empty text means success; any other text, whether stored or passed in, goes inside a
        // FAILURE element.
        if (message.length() == 0) {
            return "<SUCCESS/>";
        } else {
            return "<FAILURE>" + message + "</FAILURE>";
        }
    }


    @Override
    public void close() {
        // Nulling the field makes a repeated close do nothing.
        if (session != null) {
            session.close();
            session = null;
        }
    }

}
