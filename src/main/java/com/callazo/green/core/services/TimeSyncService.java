/*
 * Schedules and carries out clock synchronisation of field devices, from a daily timer or on
 * demand. The daily timed event runs a non-forced sync of every site and then re-arms itself one
 * day later; the post-write handler unschedules it and re-arms it from the configured time when
 * the time-sync settings change. A sync walks from the site nodes under $net to their connected
 * networks and then to their devices, checking the per-site enable flag unless forced. Each BACnet
 * or CMnet device is handed to its builder, which queues a time-sync request on the client service
 * of the device's connection. The node-scoped execTimeSync validates the starting node and throws
 * TimeSyncException where the scheduled path only traces and skips.
 */
package com.callazo.green.core.services;

import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTimeContainer;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.handler.PostWriteHandler;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class TimeSyncService {
    private static final CJTrace trace = new CJTrace(TimeSyncService.class);
    /**
     * Shared by both timed events; it supplies the operator recorded in the audit log of each
     * scheduled sync.
     */
    private static ServiceUserSession serviceUserSession = new ServiceUserSession("TimeSync");

    /**
     * Daily event: performs a non-forced sync, so sites with time sync disabled are skipped, then
     * re-arms itself one day later.
     */
    private static TimedEvent event = new TimedEvent() {
        public void run() {
            if (trace.general) {
                trace.info("Requesting TimeSync.. current time is: " + new Date(System.currentTimeMillis()));
            }

            execTimeSync(serviceUserSession, false);
            rescheduleInDays(1);
        }

        public String getName() {
            return "TimeSync Devices";
        }
    };

    /**
     * Reacts only to the handler key "timesync_time_change" and ignores writes that carry any
     * other key.
     */
    public static class TimeSyncTimeChangeHandler implements PostWriteHandler {
        public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
            if (handlerKey.equalsIgnoreCase("timesync_time_change")) {
                if (trace.general) {
                    trace.info("Restarting TimeSync service");
                }
                // Unschedules first on every handled write, so each branch below starts from an
                // unscheduled event and cannot leave two pending runs.
                event.unschedule();

                String nodePath = node.getFullPath();
                // A write to the auto-enable flag reschedules only when the stored flag reads
                // false, using the sibling timesynctime node; otherwise the event stays
                // unscheduled after the call above.
                if (nodePath.equals("/trees/config/system/timesync/autotimesyncenable")) {
                    try {
                        boolean autoEnabled = CoreDataSession.getBooleanAttribute(nodePath, CoreNode.VALUE, false);
                        if (!autoEnabled) {
                            CoreTimeNode timeNode = (CoreTimeNode)node.getParent().getChild("timesynctime");
                            rescheduleTimeSync(timeNode);
                        }
                    } catch (CoreDatabaseException e) {
                        if (trace.general) {
                            trace.error("Unable to find the time sync auto delete node: " + "/trees/config/system/timesync/autotimesyncenable");
                        }
                    }
                } else {
                    // Any other node carrying this handler key is cast to CoreTimeNode, so the key
                    // may be attached only to time nodes.
                    CoreTimeNode timeNode = (CoreTimeNode)node;
                    rescheduleTimeSync(timeNode);
                }
            }
        }

        /**
         * A null time, from an unreadable time value, leaves the event unscheduled.
         */
        private void rescheduleTimeSync(CoreTimeNode timeNode) {
            Date timeSyncTime = getNextTimeSyncTimeHelper(timeNode);
            if(timeSyncTime != null)
            event.schedule(timeSyncTime);
        }
    }

    /**
     * One-shot event: it runs the same non-forced sync as the daily event but does not reschedule
     * itself.
     */
    private static TimedEvent runOnStartupEvent = new TimedEvent() {
        public void run() {
            if (trace.general) {
                trace.info("Requesting TimeSync.. current time is: " + new Date(System.currentTimeMillis()));
            }

            execTimeSync(serviceUserSession, false);
        }

        public String getName() {
            return "TimeSync Devices on Startup";
        }
    };

    /**
     * Time-zone data is refreshed first, because the site time zones are sent to devices. The
     * event is scheduled only when a next time can be computed and the global auto flag is on.
     */
    public static void start() {
        CoreSiteNode.updateTimeZoneDataIfNecessary();

        Date timeSyncTime = getNextTimeSyncTime();
        if (timeSyncTime != null) {
            if (isTimeSyncEnabled()) {
                event.schedule(timeSyncTime);
            }
        }
    }

    public static void stop() {
        event.unschedule();
    }

    /**
     * The session and the audit log are closed in the finally block whether the walk completes or
     * fails. A database error while opening the session is traced, logged as error 1004, and ends
     * the run without syncing any site.
     */
    public static void execTimeSync(UserSession uSession, boolean force) {
        CoreDataSession session = null;
        AuditLog auditLog = null;
        try {
            session = CoreDataSession.open(uSession);
            auditLog = AuditLog.beginTransaction(uSession.getOperator(), null, "Executing Time Sync", "");
            // 105: site node type
            List sites = session.getExpectedNode("$net").getChildrenByType((short) 105);
            // Each child of $net with node type 105 is treated as a site, and all of them share
            // one audit transaction.
            for (Iterator it = sites.iterator(); it.hasNext();) {
                CoreNode site = (CoreNode)it.next();
                timeSyncSite(auditLog, site, force);
            }
        } catch (CoreDatabaseException ex) {
            String msg = "Could not get a core data session.  Error: " + ex.toString();
            if(trace.general) trace.error(msg, ex);
            ErrorManager.logError(1004, msg);
            return;
        } finally {
            if(session != null) session.close();
            if(auditLog != null) auditLog.close();
        }
    }

    /**
     * Discovered sites return before any audit detail is written. A disabled site is skipped with
     * an audit note unless force is set.
     */
    private static void timeSyncSite(AuditLog auditLog, CoreNode site, boolean force) {
        if (site.isDiscovered()) {
            return;
        }

        if (!isTimeSyncEnabledForSite(site) && !force) {
            auditLog.addDetail("skipping site " + site + " (time sync disabled)");
            return;
        }

        auditLog.addDetail("timesync site " + (force ? "(force) " : "") + site);

        if (trace.general) {
            trace.info("Doing timesync for site :" + site);
        }

        // 32768: network category
        List networks = site.getChildrenByCategory(32768);
        // Only children in category 32768 are visited, so other child nodes of a site are never
        // synced.
        for (Iterator it2 = networks.iterator(); it2.hasNext();) {
            CoreNode network = (CoreNode)it2.next();
            timeSyncNetwork(network, force);
        }
    }

    /**
     * A network that is not connected is skipped and only traced at detail level. No error is
     * logged, so a scheduled run keeps going with the next network.
     */
    private static void timeSyncNetwork(CoreNode network, boolean force) {
        if (isConnected(network)) {
            timeSyncConnectionPoint(network, force);
        } else {
            if (trace.detail) {
                trace.info("Ignoring timesync request for connection point :" + network + " because not currently connected.");
            }
        }
    }

    /**
     * Non-forced shorthand, so the site's enable flag decides whether anything is sent.
     */
    public static void timeSyncConnectionPoint(CoreNode connectionPoint) {
        timeSyncConnectionPoint(connectionPoint, false);
    }

    /**
     * The site is found again from the connection point, so this entry point applies the enable
     * check even when called directly. One time zone and DST setting is shared by all devices in
     * category 4096 under the connection point. Any CJException stops the loop, so the remaining
     * devices of that connection point are not synced, and the failure is logged as error 1900.
     */
    public static void timeSyncConnectionPoint(CoreNode connectionPoint, boolean force) {
        try {
            CoreSiteNode mySite = (CoreSiteNode)connectionPoint.findMySite();
            if (isTimeSyncEnabledForSite(mySite) || force) {
                TimeZone timezone = mySite.getTimeZoneForSite();
                boolean useDST = mySite.getUseDSTForSite();

                // 4096: device category
                List devices = connectionPoint.getChildrenByCategory(4096);
                for (Iterator it = devices.iterator(); it.hasNext();) {
                    CoreNode deviceNode = (CoreNode)it.next();
                    timeSyncDevice(deviceNode, timezone, useDST);
                }
            }
        } catch (CJException e) {
            String msg = "Cannot execute time sync for " + connectionPoint + " :" + e.getMessage();
            if (trace.general) {
                trace.error(msg, e);
            }
            ErrorManager.logError(1900, msg);
        }
    }

    // Just kick off a time sync for whoever is passed, either devices or routers
    public static void timeSyncDevice(CoreHWDevice device, boolean force) {
        // Same gating and error handling as the connection-point version, but for one device with
        // its own site's time zone.
        try {
            CoreSiteNode mySite = (CoreSiteNode)device.findMySite();
            if (isTimeSyncEnabledForSite(mySite) || force) {
                TimeZone timezone = mySite.getTimeZoneForSite();
                boolean useDST = mySite.getUseDSTForSite();
                timeSyncDevice(device, timezone, useDST);
            }
        } catch (CJException e) {
            String msg = "Cannot execute time sync for " + device + " :" + e.getMessage();
            if (trace.general) {
                trace.error(msg, e);
            }
            ErrorManager.logError(1900, msg);
        }
    }

    /**
     * A device in neither category is ignored without a trace. BACnet is tested first, so a node
     * in both categories takes the BACnet path.
     */
    private static void timeSyncDevice(CoreNode device, TimeZone timezone, boolean useDST) throws CJServiceException {
        // 256: BACnet device category, 524288: CMnet device category
        if (device.isInCategory(256)) {
            timeSyncBACnetDevice(device, timezone, useDST);
        } else if (device.isInCategory(524288)) {
            timeSyncCMnetDevice(device, timezone, useDST);
        }
    }

    /**
     * The request is skipped in three cases: the client service is missing, the device is out of
     * service, or field writes are not allowed. The client-service lookup runs first, so it
     * happens even for devices skipped afterwards.
     */
    private static void timeSyncBACnetDevice(CoreNode deviceNode, TimeZone timezone, boolean useDST) throws CJServiceException {
        // Grab the BACnet client service from the connection; if it is not running, skip the request.

        Service bacnetClientService = null;
        try {
            bacnetClientService = getClientService(deviceNode.findMyConnectionPoint());
        } catch (CoreNotFoundException e) {
            // Safe to do nothing, already null
        }

        if (bacnetClientService == null) {
            if (trace.general) {
                trace.info("BACnetClient service is not running. Ignoring TimeSync request for :" + deviceNode);
            }
            return;
        }

        // Nodes in the BACnet category must be CoreHWDevice instances, or this cast throws
        // ClassCastException.
        if (((CoreHWDevice)deviceNode).isOutOfService()) {
            return;
        }

        if (!canWriteToField(deviceNode)) return;

        CoreBACnetHWDevice device = (CoreBACnetHWDevice)deviceNode;

        if (trace.detail) {
            trace.info("Requesting time sync for deviceNode \"" + deviceNode);
        }

        // The first request addresses the device itself by its device id.
        BACnetTimeSyncContainer container = new BACnetTimeSyncContainer(device.getDeviceId(false), timezone, useDST);
        addBACnetTimeSyncRequest(bacnetClientService, container);

        // For router node types 233 and 237, a further request is queued for each network
        // reachable through the router, addressed by network number instead of device id.
        if((deviceNode.getNodeType() == 233) || (deviceNode.getNodeType() == 237)){
            // if the device is a router we need to scan its children for networks
            List networks = new ArrayList();
            TreeWalker networkWalker = new NetworkFinder(networks);
            try {
                networkWalker.start(device);
                for (Iterator it2 = networks.iterator(); it2.hasNext(); ) {
                    CoreNode networkNode = (CoreNode) it2.next();
                    int networkNumber = networkNode.getIntAttribute(CoreNode.NETWORK_NUMBER);

                    if (trace.detail) {
                        trace.info("Requesting time sync for network \"" + networkNode + "\", network number :" + networkNumber);
                    }

                    // This network-addressed container passes null as its second argument and
                    // reuses the site's time zone and DST setting.
                    container = new BACnetTimeSyncContainer(networkNumber, null, timezone, useDST);
                    addBACnetTimeSyncRequest(bacnetClientService, container);
                }
            } catch (TreeWalkerException e) {
                String msg = "Error when searching for networks under " + device.getFullPath();
                CJProduct.logFault(msg, e);
                throw new CJServiceException(msg);
            }
        }
    }

    /**
     * Collects, into the caller's list, every network node of type 202 under the visited node. It
     * also passes router children of those networks back to the walker, so networks behind chained
     * routers are included.
     */
    private static class NetworkFinder extends TreeWalker{
        List networks;
        // router node types
        short [] routerTypes = {233, 237};
        NetworkFinder(List results){
            networks = results;
        }
        protected void process(CoreNode node) throws Exception {
            // 202: network node type
            List localNetworks = node.getChildrenByType((short) 202);
            // The networks are added to the list before descending, so the list holds nearer
            // networks ahead of those behind further routers.
            networks.addAll(localNetworks);
            for (Iterator it = localNetworks.iterator(); it.hasNext();) {
                CoreNode networkNode = (CoreNode) it.next();
                walkChildrenList(networkNode.getChildrenByType(routerTypes));
            }
        }
    }
    private static void addBACnetTimeSyncRequest(Service bacnetClientService, BACnetTimeSyncContainer container) throws CJServiceException {
        // The request is handed to the service's putAsyncRequest queue. A CJServiceException from
        // the service propagates to the caller and stops that device loop.
        bacnetClientService.putAsyncRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION, 20, container, null));
    }

    /**
     * The site and gateway fields of addressInfo are filled by getSGMP. If that lookup fails, the
     * failure is only traced and the request is still built from the fields as the constructor
     * left them.
     */
    private static void timeSyncCMnetDevice(CoreNode device, TimeZone timezone, boolean useDST) throws CJServiceException {
        Service cmnetClientService = null;
        try {
            cmnetClientService = getClientService(device.findMyConnectionPoint());
        } catch (CoreNotFoundException e) {
            // Safe to do nothing, already null
        }

        if (cmnetClientService == null) {
            if (trace.general) {
                trace.info("CMnetClient service is not running. Ignoring TimeSync request for :" + device);
            }
            return;
        }

        CmnetAddressInfo addressInfo = new CmnetAddressInfo();
        try {
            device.getSGMP(addressInfo);
        } catch (CoreNotFoundException e) {
            if (trace.general) {
                trace.error("Unable to determine site/gateway for device " + device.getFullPath(), e);
            }
        }

        // The field-write check comes after address resolution and before any request is queued.
        if (!canWriteToField(device)) return;

        if (trace.detail) {
            trace.info("Requesting time sync for CMnet Gateway \"" + addressInfo.gateway);
        }

        CMnetTimeContainer container = new CMnetTimeContainer(addressInfo.site, addressInfo.gateway, timezone, useDST);
        addCMnetTimeSyncRequest(cmnetClientService, container);
    }

    private static void addCMnetTimeSyncRequest(Service cmnetClientService, CMnetTimeContainer container) throws CJServiceException {
        // Mirrors the BACnet helper but wraps the container in a CMnet request.
        cmnetClientService.putAsyncRequest(new CMnetServiceRequest(104, 20, container, null));
    }

    /**
     * Returns true only when a connection exists and its state equals Connection.CONNECTED. A null
     * connection or any CJException yields false, after a trace for the exception.
     */
    private static boolean isConnected(CoreNode network) {
        try {
            CoreNode connPoint = network.findMyConnectionPoint();
            Connection connection = ConnectionManager.getConnection(connPoint);
            return (connection != null && connection.getState() == Connection.CONNECTED);
        } catch (CJException e) {
            if (trace.general) {
                trace.error("Exception when determining if connection is connected.", e);
            }
        }

        return false;
    }

    /**
     * Callers pass the connection point. A ConnectionException is traced and logged as error 1900,
     * then null is returned, which the callers treat as the client service not running.
     */
    private static Service getClientService(CoreNode network) {
        Service clientService = null;
        try{
            ConnectionSession conSession = ConnectionManager.connectTo(network);
            Connection conn = conSession.getConnection();
            clientService = conn.getClientService();
        } catch (ConnectionException e){
            String msg = "Exception getting the client service for network " + network + " :" + e.getMessage();
            if(trace.general) trace.error(msg, e);
            ErrorManager.logError(1900, msg);
        }
        return clientService;
    }
    
    /**
     * Reads the boolean child "enable_timesync". If the child cannot be read, the site is treated
     * as enabled, so a site without the setting is still synced.
     */
    private static boolean isTimeSyncEnabledForSite(CoreNode site) {
        try {
            return ((CoreBooleanNode) site.getChild("enable_timesync")).getValue();
        } catch (CJException e) {
            // the setting could not be read, so treat time sync as enabled
            if (trace.general) {
                trace.error("Cannot determine if time sync is enabled for site :" + site, e);
            }
            return true;
        }
    }

    /**
     * Turns a CoreNotFoundException into a CJServiceException with the cause text appended, so
     * callers see it as a service failure rather than a missing node.
     */
    private static boolean canWriteToField(CoreNode fieldNode) throws CJServiceException {
        try {
            boolean result = fieldNode.canWriteToField();
            if (trace.general) {
                trace.info("Can write to field for " + fieldNode + " ? " + result);
            }

            return result;
        } catch (CoreNotFoundException e) {
            String msg = "Unable to find node " + fieldNode.getFullPath() + " while checking if field writes allowed.";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw new CJServiceException(msg + e);
        }
    }

    /**
     * Global auto-sync flag. A database error is logged as error 1002 and yields false, so start()
     * leaves the daily event unscheduled.
     */
    private static boolean isTimeSyncEnabled() {
        boolean isEnabled = false;

        try {
            isEnabled = CoreDataSession.getBooleanAttribute("/trees/config/system/timesync/autotimesyncenable", CoreNode.VALUE, false);
        } catch (CoreDatabaseException e) {
            String msg = "Cannot get autotimesyncenable node. Ignoring time-sync request.";
            if (trace.general) {
                trace.error(msg, e);
            }
            ErrorManager.logError(1002, msg);
        }

        return isEnabled;
    }

    /**
     * Uses a temporary session that is always closed in the finally block. Either kind of failure
     * is logged as error 1002 and gives null, so no event is scheduled.
     */
    private static Date getNextTimeSyncTime() {
        CoreDataSession tmpSession = null;
        String exp = "/trees/config/system/timesync/timesynctime";
        try {
            tmpSession = CoreDataSession.open();
            CoreTimeNode timeNode = (CoreTimeNode)tmpSession.getRoot().evalToNode(exp);

            return getNextTimeSyncTimeHelper(timeNode);
        } catch (CoreDatabaseException e) {
            String msg = "Cannot create CoreDataSession. Ignoring time-sync request.";
            if (trace.general) {
                trace.error(msg, e);
            }
            if (tmpSession != null) {
                tmpSession.logError(1002, msg, e);
            } else {
                ErrorManager.logError(1002, msg);
            }
        } catch (CoreExpressionException e) {
            String msg = "Cannot evaluate \"" + exp + "\". Ignoring time-sync request.";
            if (trace.general) {
                trace.error(msg, e);
            }
            // tmpSession cannot be null here, because the expression is evaluated only after the
            // session has opened.
            tmpSession.logError(1002, msg, e);
        } finally {
            if (tmpSession != null) {
                tmpSession.close();
            }
        }

        return null;
    }

    /**
     * Returns null when the configured value cannot be read. If the time obtained from the value
     * is already past, one day is added: 1000*60*60*24 = 86,400,000 ms. For example, a result 3
     * hours in the past becomes 21 hours in the future.
     */
    private static Date getNextTimeSyncTimeHelper(CoreTimeNode timeNode) {
        Date timeSyncTime = null;
        
        try {
            timeSyncTime = timeNode.getValue().getTimeRelativeToNow();
        } catch (CJDataValueException e) {
            String msg = "Cannot find next time-sync time. Ignoring time-sync request.";
            if (trace.general) {
                trace.error(msg, e);
            }
            timeNode.getSession().logError(1002, msg, e);
            return null;
        }

        if (timeSyncTime.getTime() < System.currentTimeMillis()) {
            // setTime changes the returned Date in place rather than creating a new one.
            timeSyncTime.setTime(timeSyncTime.getTime() + 1000 * 60 * 60 * 24);
        } 
        if (trace.general) {
            trace.info("Next time sync time :" + timeSyncTime);
        }

        return timeSyncTime;
    }

    /**
     * The node must be on tree type 2 and field communications must be initialised, or a
     * TimeSyncException is thrown. A tree root runs the full scheduled-style sync. All validation
     * happens before the audit transaction opens, so rejected requests leave no audit entry.
     * Network and device requests call assertConnected first and throw instead of silently
     * skipping. A CJServiceException from any path is rethrown as TimeSyncException.
     */
    public static void execTimeSync(UserSession uSession, CoreNode currentNode, boolean force) throws TimeSyncException, CoreNotFoundException {
        // 2: network tree
        if (currentNode.getTreeType() != 2){
            throw new TimeSyncException("Timesync can be done only from the network tree and from a device or above.  An equipment is on the geographic tree.");
        }
        if (!ConnectionManager.isInitialized()) {
            throw new TimeSyncException("Cannot timesync \"" + currentNode.getDisplayPath() + "\". Field communications have been disabled.");
        }
        if (TreeType.isTreeRoot(currentNode)){
            execTimeSync(uSession, force);
            return;
        }

        CoreSiteNode site = (CoreSiteNode)currentNode.findMySite();

        // force overrides a disabled site here, just as it does in the scheduled path.
        if (!isTimeSyncEnabledForSite(site) && !force) {
            throw new TimeSyncException("Timesync is disabled for " + site.getFullPath());
        }

        AuditLog auditLog = AuditLog.beginTransaction(uSession.getOperator(), null, "Executing Time Sync", "");

        try{
            // A site node still goes through timeSyncSite, where discovered sites return quietly
            // without an error.
            if(currentNode.getNodeType() == 105){
                timeSyncSite(auditLog, currentNode, force);
            }else if(currentNode.isInCategory(32768)){
                auditLog.addDetail("timesync network " + (force ? "(force) " : "") + currentNode.getFullPath());
                assertConnected(currentNode);
                timeSyncNetwork(currentNode, force);
            }else if(currentNode.isInCategory(4096)){
                auditLog.addDetail("timesync device " + (force ? "(force) " : "") + currentNode.getFullPath());
                assertConnected(currentNode);
                // Calls the private overload directly, because the site enable check has already
                // been made above.
                timeSyncDevice(currentNode, site.getTimeZoneForSite(), site.getUseDSTForSite());
            }else {
                String msg = "Timesync can be executed only from a Site, Network, Router or a Device.";
                throw new TimeSyncException(msg);
            }
        } catch (CJServiceException e) {
            String msg ="Unable to time sync : " + e.getMessage();
            if (trace.general) trace.error(msg, e);
            throw new TimeSyncException(msg);
        } finally {
            if(auditLog != null) auditLog.close();
        }
    }

    /**
     * A ConnectionException is rethrown as CoreNotFoundException. A null connection or any state
     * other than CONNECTED raises TimeSyncException.
     */
    private static void assertConnected(CoreNode currentNode) throws CoreNotFoundException, TimeSyncException {
        {
            CoreNode connPoint = currentNode.findMyConnectionPoint();
            Connection conn = null;
            try{
                conn = ConnectionManager.getConnection(connPoint);
            }catch(ConnectionException e){
                if (trace.general) trace.error("Exception getting connection for " + connPoint.getFullPath(), e);
                throw new CoreNotFoundException(e.getMessage());
            }
            if(conn  == null || conn.getState() != Connection.CONNECTED)
                throw new TimeSyncException("Cannot timesync \"" + currentNode.getDisplayPath() + "\" since the Connection to the network has been stopped.");
        }
    }


}
