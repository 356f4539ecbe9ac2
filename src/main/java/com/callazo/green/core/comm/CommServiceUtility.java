/*
 * Builds human-readable module status text for field devices over BACnet, CMnet or CCN
 * connections, and pushes GCM settings to CMnet gateways. The two public getModuleStatus overloads
 * pick the protocol either from the prefix of a text argument or from the access type of the
 * node's hardware device. The BACnet path adds a binding if needed and points RNET at the target
 * when RNET is unconfigured. It then uploads a file object in two reads and clears that temporary
 * state afterwards. The CMnet path issues one file request, and the CCN path combines a time table
 * timestamp with the device table's modstat.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTimeTable;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetGCMContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CommRnetUnconfiguredException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.serviceframework.Service;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 * A utility class used to provide a common module status support.
 */
public class CommServiceUtility {
    /**
     * Its general and detail flags gate every log call in this class, so tracing costs nothing
     * when those flags are off.
     */
    private static final CJTrace trace = new CJTrace(CommServiceUtility.class);

    /**
     * Protocol codes returned by getServiceType and used as the switch cases in both
     * getModuleStatus overloads.
     */
    static final int SERVICE_UNKNOWN = -1;
    static final int BACNET_SERVICE = 0;
    static final int CMNET_SERVICE = 1;
    static final int CCN_SERVICE = 2;

    /**
     * Used to determine which type of communication service to use based on a given node
     * @param node the node that needs to be modstat'd
     * @return either BACNET, CMnet or CCN
     */
    private static int getServiceType(com.callazo.green.core.data.CoreNode node) {
        // A null node falls back to BACnet rather than unknown.
        if (null == node)
            return BACNET_SERVICE;
        try {
            // If findMyDevice returns null or a non-CoreHWDevice, the NullPointerException or
            // ClassCastException is caught below and the result is SERVICE_UNKNOWN.
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            // Order matters: a device that is also flagged CMnet or CCN is still routed to BACnet
            // if any of these four checks match.
            if (device.isAccessTypeMpx() || device.isAccessTypeBacnet() || device.isAccessTypeGen5() || device.isIntegratedDevice()) {
                return BACNET_SERVICE;
            }
            if (device.isCMnetDevice()) {
                return CMNET_SERVICE;
            }
            if (!device.isCCNDevice())
                return SERVICE_UNKNOWN;
            return CCN_SERVICE;
        } catch (Exception e) {

            if (trace.general) {
                trace.error("Can't determine which communications service to give you from this node. " + node);
            }
            return SERVICE_UNKNOWN;
        }
    }

    /**
     * Reads the device table first, then the time table, and returns the timestamp followed by the
     * device table's modstat. A connection that is not CCN IP gets an explanatory string back
     * instead of an exception.
     */
    private static String getCcnModuleStatus(Connection connection, int bus, int element)
            throws com.callazo.green.common.CJException {
        if (!(connection instanceof CcnIPConnection))
            return "Connection is not of type CCNIP";

        StringBuffer strbuf = new StringBuffer();
        CcnClientRequestProcessor service = (CcnClientRequestProcessor) connection.getClientService().getRequestProcessor();
        CcnDiscoveryHelper disc = ((CcnIPConnection) connection).getDiscoveryHelper();
        CcnDeviceTable devTable = disc.readDeviceTable(bus, element);
        CcnServiceHelper shelper = new CcnServiceHelper(service);

        // get time table
        CcnTimeTable timetable = (CcnTimeTable) shelper.getTable(bus, element, 33, 1);
        // The timestamp comes from the table fetched with getTable(bus, element, 33, 1).
        CJTimeStamp ts = timetable.getTimeStamp();
        // see if there is an ANY
        strbuf.append("\r\n");
        // A timestamp with ANY fields gets a warning banner placed ahead of the time text.
        if (ts.hasANYFields()) {
            strbuf.append("*************************************************");
            strbuf.append("\r\n");
            strbuf.append("** Module time has not been set.  Check that   **");
            strbuf.append("\r\n");
            strbuf.append("** there is a time broadcaster on the network. **");
            strbuf.append("\r\n");
            strbuf.append("*************************************************");
            strbuf.append("\r\n");
            strbuf.append("\r\n");

        }
        strbuf.append(ts.toString());
        strbuf.append("\r\n");
        strbuf.append(devTable.modstat());

        return strbuf.toString();
    }

    /**
     * Sends one synchronous request of type 108 carrying a file container for the site, gateway
     * and module. The reply is read from that container's buffer. A null connection raises
     * CJException code 4024 naming the site and gateway.
     */
    private static String getCMnetModuleStatus(Connection connection, int site, int gateway, int module)
            throws CJException {
        if (connection == null)
            throw new CJException(4024, "Connection is not valid for (" + site + "," + gateway + ")");

        Service service = connection.getClientService();
        try {
            CMnetFileContainer container = new CMnetFileContainer(site, gateway, module, 0, 0, 0);
            CMnetServiceRequest request = new CMnetServiceRequest(108, 20, container, null);
            service.doSyncRequest(request, connection.getTuningParameter(TuningParameter.DOSYNC));
            // Decodes as ISO-8859-1 ("8859_1" is a Java charset alias), so each byte maps to
            // exactly one character.
            String theString = new String(container.getBuffer().getData(), "8859_1");
            return theString;
        } catch (UnsupportedEncodingException e) {
            throw new CJException("Data could not be converted to String. " + e.getMessage());
        }

    }

    /**
     * Only acts on BACnetRnetConnection and otherwise returns false. When rnetHost succeeds it
     * also returns false. Only when RNET reports itself unconfigured does it point RNET directly
     * at the target and return true, telling the caller to clear that target with finishModstat.
     */
    private static boolean prepareForModstat(Connection connection, String deviceId) throws CJException {

        if (connection instanceof BACnetRnetConnection) {

            CoreDataSession session = null;

            try {
                // The session is only needed for the device lookup in the unconfigured branch, and
                // it is closed in the finally block whatever happens.
                session = CoreDataSession.open(8);
                RnetUtility.rnetHost(connection);
            } catch (CommRnetUnconfiguredException ex) {
                // RNET is not enabled
                if (deviceId.startsWith("mac:")) {

                    BACnetClientRequestProcessor proc = (BACnetClientRequestProcessor) connection.getClientService().getRequestProcessor();
                    // substring(4) strips the "mac:" prefix; 47808 is the standard BACnet/IP UDP
                    // port.
                    BACnetClientRequestProcessor.NetworkBindingParser parser = proc.new NetworkBindingParser(deviceId.substring(4), 47808);
                    RnetUtility.rnetHere(connection, parser.getNet(), parser.getMac(), false);
                    return true;
                }
                // The id is normalized through stringToInt and intToString before the cache
                // lookup, so an unknown id throws from findDeviceNode.
                CoreNode device = DeviceAndObjectCache.findDeviceNode(session, BACnet.intToString(BACnet.stringToInt(deviceId)));
                RnetUtility.rnetHere(device, false);
                return true;
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }
        return false;

    }

    /**
     * Clears the RNET target only when prepareForModstat set one, that is, for an RNET connection
     * that reported itself unconfigured.
     */
    private static void finishModstat(Connection connection, boolean unconfigured) throws CJException {
        if (connection instanceof BACnetRnetConnection) {
            if (unconfigured) {
                RnetUtility.rnetClear(connection);
            }
        }
    }

    /**
     * Uploads object FILE:3 in two requests on the same service and tuning parameter. The first
     * request reads 1 unit from offset 0 to open the transfer, and the second reads with count -1.
     * Only the second container's buffer becomes the result. Any CJException is rethrown with the
     * resolved address binding added as info.
     */
    private static String getBACnetModuleStatus(Connection connection, String deviceId) throws CJException {
        String objectId = "FILE:3";
        BACnetFileContainer container = null;
        CJServiceRequest request = null;
        TuningParameter dosync = null;
        if (connection == null)
            throw new CJException(4024, "Connection not valid for " + deviceId);
        // Fetched before the try, so a failure here is not decorated with binding info.
        Service service = getBACnetClientService(connection);

        try {
            // Inside the outer try, so RNET setup failures also get binding info attached.
            boolean unconfigured = prepareForModstat(connection, deviceId);

            try {
                // open by writing the file start position = 0
                container = new BACnetFileContainer(deviceId, objectId, 0, 1);
                request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);

                dosync = connection.getTuningParameter(TuningParameter.DOSYNC);
                service.doSyncRequest(request, dosync);

                if (trace.general)
                    trace.info("Attempting modstat for " + deviceId);

                // get the list now that we should be connected
                container = new BACnetFileContainer(deviceId, objectId, 0, -1);
                request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);
                service.doSyncRequest(request, dosync);
            } finally {
                // This runs whether or not the reads succeed, so the temporary RNET target is
                // always cleared.
                finishModstat(connection, unconfigured);
            }

            StringBuffer data = new StringBuffer();

            // The banner tells the reader that RNET had to be targeted directly because it was
            // unconfigured.
            if (unconfigured) {
                data.append("********* RNET NEEDS THIS MODULE TO HAVE A MEMORY DOWNLOAD **************\r\n");
            }
            // With RNET connection don't know the binding for the target
            // device so don't try to find it.
            if (!(connection instanceof BACnetRnetConnection)) {
                String binding = getMyBinding(service, deviceId);
                data.append("ADDRESS BINDING Used: ");
                data.append(binding);
                data.append("\r\n");
            }

            // BACnet file data is decoded as UTF-8, unlike the ISO-8859-1 decoding on the CMnet
            // path.
            data.append(new String(container.getBuffer().getData(), "UTF-8"));
            return data.toString();
        } catch (CJException ex) {
            // The same exception object is rethrown, so callers still see its original type along
            // with the added binding line.
            String binding = getMyBinding(service, deviceId); 
            // add binding info
            ex.addInfo("ADDRESS BINDING Used: " + binding);
            throw ex;
        } catch (UnsupportedEncodingException e) {
            throw new CJException("Data could not be converted to String. " + e.getMessage());
        }

    }

    /**
     * Wraps any Throwable from getClientService, including errors, in a CJException that keeps it
     * as the cause.
     */
    private static Service getBACnetClientService(Connection connection) throws CJException {
        Service service;
        try {
            service = connection.getClientService();
        } catch (Throwable e) {
            throw new CJException("BACnet service is not running - service port may not be connected. ", e);
        }
        return service;
    }

    /**
     * Describes the processor's current binding for the device. "mac:" ids are looked up under the
     * "-1" key, the same key removeBindingIfNecessary removes. With no binding it returns
     * "Unknown: " plus the id; otherwise it returns text such as "device instance 5 is on network
     * 2 mac ...".
     */
    private static String getMyBinding(Service service, String deviceId) {

        BACnetClientRequestProcessor brp = (BACnetClientRequestProcessor) service.getRequestProcessor();
        BACnetAddressBinding addrb = null;
        if (deviceId.startsWith("mac:")) {
            addrb = brp.getAddressBinding(BACnet.stringToInt("-1"));

        } else {
            addrb = brp.getAddressBinding(BACnet.stringToInt(deviceId));
        }
        if (addrb == null)
            return "Unknown: " + deviceId;
        return "device instance " + BACnet.getObjidInstance(addrb.getDevid()) + " is on network " + addrb.getAddress().getNetwork() +
                " mac " + CommUtility.createMacAddressString(addrb.getAddress().getMacAddress());

    }

    /**
     * Returns the largest MAC_ADDRESS (default 0) among type-301 children of the device's type-300
     * child, never less than maxNetStart. It recurses into any module that has its own type-300
     * child. If no type-300 child is found, the running maximum is returned, so a device without
     * one yields maxNetStart. Example: start 1 with modules at MAC 3 and 7 gives 7.
     */
    private static int getMaxMacAddress(int maxNetStart, CoreNode device) {
        int maxnet = maxNetStart;
        try {
            CoreNode network = device.getChildByType((short) 300);
            List<CoreNode> modules = network.getChildrenByType((short) 301);
            for (CoreNode node : modules) {
                if (node.hasChildrenOfType((short) 300)) {
                    maxnet = getMaxMacAddress(maxnet, node);
                }
                maxnet = Math.max(maxnet, node.getIntAttribute(CoreNodeConstants.MAC_ADDRESS, 0));
            }
        } catch (CoreNotFoundException e) {
            return maxnet;
        }
        return maxnet;
    }

    /**
     * Returns 20 both when the attribute is absent (the default passed in) and when the database
     * read throws.
     */
    private static int getDeadModuleTimeout() {
        int timeout = 20;
        try {
            timeout = CoreDataSession.getIntAttribute("/trees/config/system/dead_module_timeout", CoreNode.VALUE, 20);
        } catch (CoreDatabaseException ex) {
            if (trace.general)
                trace.error("Could not get dead module timeout because of exception. ", ex);
        }
        return timeout;
    }

    /**
     * Returns "CHK" when the system id attribute is null or the read throws.
     */
    private static String getSystemID() {
        String systemid;
        try {
            systemid = CoreDataSession.getAttribute("/trees/config/system/system_id", CoreNode.VALUE);
            if (systemid == null)
                return "CHK";
            if (trace.detail)
                trace.info("System id found is " + systemid);
        } catch (CoreDatabaseException ex) {
            if (trace.general)
                trace.error("Could not get system id because of exception. ", ex);
            systemid = "CHK";
        }
        return systemid;
    }

    /**
     * Accepts only node type 305 and otherwise throws CMnetException code 110. It sends maxnet,
     * dead timeout and system name for the gateway's site and gateway. The return value is a
     * summary of exactly those values, for example " Max net=8, Dead Timeout=20, System Name=CHK".
     */
    public static String setGCM(com.callazo.green.core.data.CoreNode device) throws com.callazo.green.common.CJException {
        if (device.getNodeType() != 305)
            throw new CMnetException("Set GCM is only valid on a CMnet Gateway.", (short) 110);
        Connection conn = ConnectionManager.connectTo(device).getConnection();
        CmnetAddressInfo addr = new CmnetAddressInfo();
        device.getSGMP(addr);
        // One above the highest MAC found, and at least 2 because the search starts from 1.
        int maxnet = getMaxMacAddress(1, device) + 1;
        int deadTimeout = getDeadModuleTimeout();
        String sysName = getSystemID();

        String result = " Max net=" + maxnet + ", Dead Timeout=" + deadTimeout + ", System Name=" + sysName;
        CMnetGCMContainer gc = new CMnetGCMContainer(addr.site, addr.gateway, maxnet, deadTimeout, sysName);
        gc.execute(conn.getClientService(), conn.getTuningParameter(TuningParameter.DOSYNC));
        return result;
    }

    private static CoreNode getDeviceFromId(CoreDataSession session, String deviceId) throws CoreNotFoundException {
        // The id is normalized through stringToInt and intToString before the cache lookup.
        String myDevice = CommUtility.intToString(ConnectionUtility.stringToInt(deviceId));
        CoreNode device = DeviceAndObjectCache.findDeviceNode(session, myDevice);
        return device;
    }

    /**
     * Try to park at the supplied address by guessing.
     * @param session the session used for the lookup
     * @param deviceId if device id is supplied just send it else try 8 then try 65
     * @throws CoreNotFoundException if can't find the device.
     */
    public static CoreNode resolveDeviceIdToCoreNode(CoreDataSession session, String deviceId) throws CoreNotFoundException {
        CoreNode device = null;
        // An id without a colon is tried first as "8:" plus the id, then as "65:" plus the id. For
        // example, "1234" becomes "8:1234" and then "65:1234". A second failure propagates
        // CoreNotFoundException.
        if (deviceId.indexOf(":") == -1) {
            String test = "8:" + deviceId;
            try {
                device = getDeviceFromId(session, test);
            } catch (CoreNotFoundException e) {
                device = null;
            }
            if (device == null) {
                test = "65:" + deviceId;
                device = getDeviceFromId(session, test);
            }
        } else {
            device = getDeviceFromId(session, deviceId);
        }

        // Also covers a lookup that returns null instead of throwing.
        if (device == null)
            throw new CoreNotFoundException("Could not resolve given id " + deviceId + ".");
        return device;
    }

    /**
     * Picks the protocol purely from the argument's prefix and passes the whole argument string on
     * as the device id. Empty input or an unrecognized prefix returns an explanatory message
     * rather than throwing.
     */
    public static String getModuleStatus(Connection connection, String args)
            throws com.callazo.green.common.CJException {
        if (args.length() == 0) {
            return "Not enough information given to generate a module status.  Need a device or address to complete.";
        }
        String deviceId = args;
        int serviceType = BACNET_SERVICE;

        // The "cmnet:", "65:" and "CDEV:" prefixes select CMnet; "mac:", "8:" and "DEV:" select
        // BACnet.
        if (args.startsWith("cmnet:") || args.startsWith("65:") || args.startsWith("CDEV:")) {
            serviceType = CMNET_SERVICE;
        } else if (args.startsWith("mac:") || args.startsWith("8:") || args.startsWith("DEV:")) {
            serviceType = BACNET_SERVICE;
        } else {
            return "Not enough information given to generate a module status.  Need a device or address to complete. Given: " + args;
        }

        switch (serviceType) {
            case BACNET_SERVICE:
                return getBACnetModstat(connection, deviceId, null);

            case CMNET_SERVICE:
                // The dead list is cleared before the processor type is checked.
                ConnectionUtility.clearDeadList(connection.getClientService());
                if (connection.getClientService().getRequestProcessor() instanceof CMnetClientRequestProcessor) {
                    int site = 0;
                    int gateway = 0;
                    int module = 0;
                    // Only the "cmnet:" form is parsed; "65:" and "CDEV:" arguments leave site,
                    // gateway and module at 0. For example, "cmnet:1,2,3" splits on ':' and ','
                    // into cmnet, 1, 2, 3, giving site 1, gateway 2 and module 3. A non-numeric
                    // token makes parseInt throw NumberFormatException.
                    if (deviceId.startsWith("cmnet:")) {
                        StringTokenizer toks = new StringTokenizer(deviceId, ":,");
                        if (toks.countTokens() < 4) {
                            return "cmnet arguments must include site, gateway, and module. Given: " + deviceId;
                        }

                        // Skips the "cmnet" token itself.
                        toks.nextToken();
                        site = Integer.parseInt(toks.nextToken());
                        gateway = Integer.parseInt(toks.nextToken());
                        module = Integer.parseInt(toks.nextToken());
                    }
                    return getCMnetModuleStatus(connection, site, gateway, module);
                } else {
                    return "Connection type <" + connection.getName() + "> does not match parameters.";
                }

            case CCN_SERVICE:
                throw new CJException("Must be located on a CCN HW device or below to get a modstat.");

            default:
                return "Unable to obtain module status with arguments provided: " + args;
        }
    }

    /**
     * Routes by the node's hardware device. BACnet uses the device's id, CMnet uses the SGMP site,
     * gateway and module, and CCN uses the bus number and MAC address. When the connection's
     * processor does not match the protocol, a message is returned instead of throwing.
     */
    public static String getModuleStatus(Connection connection, @NotNull com.callazo.green.core.data.CoreNode node)
            throws com.callazo.green.common.CJException {
        CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
        int serviceType = getServiceType(node);
        switch (serviceType) {
            case BACNET_SERVICE:
                String deviceId = device.getDeviceId();
                // The dynamic-addressing refresh only happens when the node passed in is itself
                // the BACnet device, not a node below it.
                if (node instanceof CoreBACnetHWDevice) {
                    CoreBACnetHWDevice deviceNode = (CoreBACnetHWDevice) node;
                    if (deviceNode.isUsingDynamicAddressing()) {
                        RefreshBinding rp = new RefreshBinding(connection, deviceNode.getDeviceId());
                        rp.refreshIfNecessary();
                    }
                }

                // Passing the device node lets the static binding be built from the node rather
                // than from a "mac:" id.
                return getBACnetModstat(connection, deviceId, device);

            case CMNET_SERVICE:
                if (connection.getClientService().getRequestProcessor() instanceof CMnetClientRequestProcessor) {
                    ConnectionUtility.clearDeadList(connection.getClientService());
                    CmnetAddressInfo addr = new CmnetAddressInfo();
                    device.getSGMP(addr);
                    int site = addr.site;
                    int gateway = addr.gateway;
                    int module = addr.module;
                    return getCMnetModuleStatus(connection, site, gateway, module);
                } else {
                    return "Connection type <" + connection.getName() + "> does not match parameters.";
                }

            case CCN_SERVICE:
                ConnectionUtility.clearDeadList(connection.getClientService());
                if (device == null)
                    throw new CJException("Must be located on a CCN HW device or below to get a modstat.");
                // The bus comes from the CCN device, and the element is its MAC_ADDRESS attribute,
                // defaulting to 0.
                int bus = ((CoreCcnHWDevice) device).getBusNumber();
                int element = device.getIntAttribute(CoreNode.MAC_ADDRESS, 0);
                return getCcnModuleStatus(connection, bus, element);
            default:
                return "Service type can not be determined to get modstat for " + node;
        }
    }

    /**
     * Clears the dead list, then adds a static binding when needed, either from the device node or
     * from a "mac:" id. It then runs the upload, and on a BACnetAbortException marks the binding
     * for revalidation and retries once. A second abort propagates. A binding that was added is
     * removed after a successful read.
     */
    @NotNull
    private static String getBACnetModstat(Connection connection, String deviceId, CoreHWDevice deviceNode)
            throws CJException {
        Service service = getBACnetClientService(connection);
        ConnectionUtility.clearDeadList(service);
        if (service.getRequestProcessor() instanceof BACnetClientRequestProcessor) {
            boolean added;
            if (deviceNode != null)
                added = StaticBindingUtility.addBindingIfNecessary(connection, deviceNode);
            else
                added = addBindingIfNecessary(connection, deviceId);
            String results = "";
            try {
                results = getBACnetModuleStatus(connection, deviceId);
            } catch (BACnetAbortException ex) {
                // try again with new binding.
                StaticBindingUtility.resetBindingValidState(connection, BACnet.stringToInt(deviceId));
                // Single retry; if this call aborts as well, the exception leaves the method.
                results = getBACnetModuleStatus(connection, deviceId);
            }
            if (added) {
                removeBindingIfNecessary(connection);
            }

            return results;
        } else {
            return "Connection type <" + connection.getName() + "> does not match parameters.";
        }
    }

    /**
     * In case we use RNET - MPX
     * add static binding.
     * @param connection connection that may have 
     *                   static bindings
     * @param deviceId  deviceid in format mac:address
     * @throws CJException if device id is invalid
     * @return return true if we added a static binding
     */
    private static boolean addBindingIfNecessary(Connection connection, String deviceId) throws CJException {
        // Only "mac:" ids get a static binding, and returning true makes the caller remove it
        // afterwards.
        if (deviceId.startsWith("mac:")) {
            StaticBindingUtility.bindDevice(connection, deviceId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove static (RNET BACnet) binding
     * @param connection connection to use.
     */
    private static void removeBindingIfNecessary(Connection connection) {
        // When NAT is enabled the "-1" binding is left in place; otherwise the same "-1" key used
        // by getMyBinding for "mac:" ids is removed.
        if (!StaticBindingUtility.isNatEnabled()) {
            StaticBindingUtility.removeBinding(connection, "-1");
        }
    }
}
