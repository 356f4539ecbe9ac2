/*
 * Answers the browser's connection-status poll with one RESP_STATUS XML element that describes the
 * local link to the field network. For a REQSTATUS request, getConnectionStatusResponse picks a
 * builder for Rnet, for the IP service port or for plain BACnet/IP (IPv4 or IPv6). Each builder
 * joins a localized link label with a localized state word. The Rnet and service-port builders
 * also turn the current device-tree location into a display path and a jump path. A core data
 * session opened in the constructor is shared by these lookups and released in close.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.fieldassistant.rnetlistener.RnetListener;
import com.callazo.green.fieldassistant.rnetlistener.RnetState;
import com.callazo.green.fieldassistant.serviceportlistener.ServicePortListener;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalAccessRegistrant extends Registrant {
    private static final CJTrace trace = new CJTrace(LocalAccessRegistrant.class);

    private PropertyResource ebText;
    private PropertyResource staticText;

    /**
     * Opened once per registrant and shared by every location and display-path lookup. If opening
     * fails, the exception is swallowed and the field stays null, which is why close checks it
     * before closing.
     */
    CoreDataSession cds;
    public LocalAccessRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
        // Both bundles use the operator's locale, so every label and state word in the response
        // comes out in that user's language.
        ebText = new PropertyResource(wbs.getOperator().getUserLocale(), "equipmentbuilder-interface");
        staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
        try {
            cds = CoreDataSession.open();
        } catch (CoreDatabaseException e) {
        }
    }

    /**
     * Implemented method.  This class processes the response to the button press on the initial local access form.
     * @param requestPayload the MessagePayload to process
     * @return a List response
     */
    @Override
    public List process(MessagePayload requestPayload)
    {
        List messagePayloads = new ArrayList();
        // Only the local name of the root element is compared. Any root other than REQSTATUS
        // leaves the list empty.
        String requestName = requestPayload.getContentRoot().getQName().getName();
        if (requestName.equals("REQSTATUS")) {
            SimpleXmlStringPayload response = getConnectionStatusResponse();
            if (response != null) {
                messagePayloads.add(response);
            }
        }
        return messagePayloads;
    }

    private SimpleXmlStringPayload getConnectionStatusResponse() {
        // Rnet is checked first, then the service port, and BACnet/IP is the fallback. On each
        // failure path the exception is turned into a "label: No_Connection" status with empty
        // location attributes, so the browser still receives an element instead of an error.
        if (DiscoveryUtility.isUsingRnet()) {
            try {
                return getSimpleXmlStringPayloadForRnet();
            } catch (CJServiceException e) {
                // an exception here means that the rnet connection could not be found on the network.
                String stateStr = ebText.lookup("rnet-radio-button") + ": " + staticText.lookup("No_Connection");
                return new SimpleXmlStringPayload("<RESP_STATUS state=\"" + CJIO.xml(stateStr) + "\" location=\"\" jumplocation=\"\" />");
            }
        } else if (DiscoveryUtility.isUsingServicePort()) {
            try {
                return getSimpleXmlStringPayloadForServicePort();
            } catch (CJServiceException | ConnectionException e) {
                // an exception here means that the service port connection could not be found on the network.
                String stateStr = ebText.lookup("ip-service-port-radio-button") + ": " + staticText.lookup("No_Connection");
                // The exception text becomes the warning attribute. For a service-port connection
                // of the wrong type, that is the cable/driver message thrown by the service-port
                // builder.
                String warning = e.getMessage();
                return new SimpleXmlStringPayload("<RESP_STATUS state=\"" + CJIO.xml(stateStr) + "\" location=\"\" jumplocation=\"\" warning=\"" + CJIO.xml(warning) + "\"/>");
            }
        } else {
            // The label key passed to the builder follows the IP version, but the failure status
            // below always uses the ip-radio-button label.
            String type = "ip-radio-button";
            if (DiscoveryUtility.isUsingIPv6()) {
                type = "ipv6-radio-button";
            }
            try {
                return getSimpleXmlStringPayloadForBACnetIP(type);
            } catch (CJServiceException | ConnectionException e) {
                // an exception here means that the IP connection could not be found on the network.
                String stateStr = ebText.lookup("ip-radio-button") + ": " + staticText.lookup("No_Connection");
                return new SimpleXmlStringPayload("<RESP_STATUS state=\"" + CJIO.xml(stateStr) + "\" location=\"\" jumplocation=\"\" />");
            }
        }
    }

    @Nullable
    private SimpleXmlStringPayload getSimpleXmlStringPayloadForBACnetIP(String key) throws CJServiceException, ConnectionException {

        String stateStr = "";
        Connection connection = null;

        stateStr = ebText.lookup(key) + ": ";

        // Only CONNECTED and CONNECTION_FAILED get their own state words. Any other state, such as
        // CONNECTING, reads as Not_Connected.
        connection = DiscoveryUtility.findConnectedConnection();
        Connection.State state = connection.getState();
        if (connection.getState() == Connection.CONNECTED) {
            stateStr += staticText.lookup("Connected");
        } else if (state == Connection.CONNECTION_FAILED)
            stateStr += staticText.lookup("Connection_Failed");
        else {
            stateStr += staticText.lookup("Not_Connected");
        }
        // BACnet/IP has no device-tree location, so location and jumplocation are always empty
        // here.
        return new SimpleXmlStringPayload("<RESP_STATUS state=\"" + CJIO.xml(stateStr) + "\" location=\"\" jumplocation=\"\"/>");
    }

    @Nullable
    private SimpleXmlStringPayload getSimpleXmlStringPayloadForServicePort() throws CJServiceException, ConnectionException {
        if (trace.verbose) {
            trace.info("In getSimpleXmlStringPayloadForServicePort");
        }

        String stateStr = "";
        Connection connection = null;

        stateStr = ebText.lookup("ip-service-port-radio-button") + ": ";

        ServicePortListener.getInstance();
        String warning = "";
        // These defaults are a single space, unlike the empty strings in the Rnet builder. They
        // remain when the link is not connected or no location node is found.
        String locationStr = " ";
        String jumpStr = " ";
        connection = DiscoveryUtility.findConnectedConnection();
        // A connected link of any other type counts as a service-port failure, and its message is
        // reported as the warning.
        if (connection.getType() != ConnectionType.BACNET_IP_SERVICE_PORT) {
            throw new ConnectionException("Service Port connection error. Ensure cables are plugged in and driver supports the service port");
        }

        Connection.State state = connection.getState();

        // The device-tree location is resolved only for a CONNECTED link. jumpStr is XML-escaped
        // here and later inserted as is, while locationStr is escaped when the element is built.
        if (connection.getState() == Connection.CONNECTED) {
            stateStr += staticText.lookup("Connected");
            CoreNode jumpNode = getConnectionDeviceTreeLocation(cds);
            if ( jumpNode != null) {
                locationStr = getDisplayPath(jumpNode);
                jumpStr = CJIO.xml(jumpNode.getPath());
            }
        } else if (state == Connection.CONNECTING)
            stateStr += staticText.lookup("Connecting");
        else if (state == Connection.CONNECTION_FAILED)
            stateStr += staticText.lookup("Connection_Failed");
        else if (state == Connection.STOPPED)
            stateStr += staticText.lookup("Stopped");
        else if (state.equals(ConnectionBase.State.ACCESS_DENIED)) {
            // Wrong network
            stateStr += staticText.lookup("Wrong_Network");
        } else {
            stateStr += staticText.lookup("Not_Connected");
        }

        // The cast depends on the type check above. A routing device instance of -1 sets the
        // unconfigured-device warning whatever the connection state is, so a connected but
        // unconfigured port reports both.
        BACnetIPServicePortConnection bc = (BACnetIPServicePortConnection) connection;
        int discoveredDeviceInstance = bc.getRoutingInfo().getDeviceInstance();
        if (discoveredDeviceInstance == -1) {
            warning = staticText.lookup("Service_Port_Device_Unconfigured");
        }
        return new SimpleXmlStringPayload("<RESP_STATUS state=\"" + CJIO.xml(stateStr) + "\" location=\"" + CJIO.xml(locationStr) + "\" jumplocation=\""  + jumpStr + "\" warning=\"" + CJIO.xml(warning) + "\"/>");
    }

    @NotNull
    private SimpleXmlStringPayload getSimpleXmlStringPayloadForRnet() throws CJServiceException {
        RnetListener listener = RnetListener.getInstance();
        String stateStr = ebText.lookup("rnet-radio-button") + ": ";
        String warning = "";
        String locationStr = "";
        String jumpStr = "";

        // The location is resolved before the state is examined, so location and jump paths are
        // filled in for every Rnet state. The DENIED branch later replaces locationStr with the
        // wrong-network details text.
        CoreNode jumpNode = getConnectionDeviceTreeLocation(cds);
        if ( jumpNode != null) {
            locationStr = getDisplayPath(jumpNode);
            jumpStr = CJIO.xml(jumpNode.getPath());
        }

        // LOCATION_LOOKUP reads as Connecting, and NOT_CONNECTED, DISABLED, DENIED and UNSUPPORTED
        // each get their own word. Any state not listed is reported as Connected.
        RnetState.States state = listener.getCurrentState().toState();

        if ((trace.verbose)) {
            trace.info("Rnet connection state is " + state.toString());
        }

        if (state == RnetState.States.LOCATION_LOOKUP)
            stateStr += staticText.lookup("Connecting");
        else if (state == RnetState.States.NOT_CONNECTED)
            stateStr += staticText.lookup("Not_Connected");
        else if (state == RnetState.States.DISABLED)
            stateStr += staticText.lookup("Disabled");
        else if (state == RnetState.States.DENIED) {
            // Wrong network

            String databaseNetwork = null;
            // The instructions take two arguments: the network of the current Rnet host and the
            // network recorded in the database. If no discovered network exists, the second
            // argument is blank instead of failing the response.
            try {
                databaseNetwork = String.valueOf(DiscoveryUtility.getDiscoveredNetwork(cds).getNetworkNumber());
            } catch (CoreNotFoundException cnfe) {
                databaseNetwork = "";
            }
            stateStr += staticText.lookup("Wrong_Network");
            locationStr = staticText.lookup("Wrong_Network_Details");
            warning = staticText.lookup("Wrong_Network_Instructions",
                    new String[]{String.valueOf(listener.getCurrentHost().getNetwork()), databaseNetwork});
        } else if (state == RnetState.States.UNSUPPORTED) {
            stateStr += staticText.lookup("Unsupported_Device");
        } else {
            stateStr += staticText.lookup("Connected");
        }
        return new SimpleXmlStringPayload("<RESP_STATUS state=\"" + CJIO.xml(stateStr) + "\" location=\"" +
                CJIO.xml(locationStr) +
                "\" jumplocation=\"" + jumpStr +
                "\" warning=\"" + CJIO.xml(warning) + "\"/>");
    }

    /**
     * Looks up the node's discovery record by its database id and returns that record's
     * DisplayPath attribute. Any CJException during the lookup gives an empty path, which is then
     * sent as an empty location.
     */
    private String getDisplayPath(CoreNode localAccessLocation) {
        try {
            BacnetDiscoveryDataAccessLayer da = new BacnetDiscoveryDataAccessLayer(cds);
            DataEntry de = da.queryById(localAccessLocation.getDbidObject());
            return  (String) de.getAttribute(DiscoveryDataAttribute.DisplayPath.attr());
        } catch (CJException e) {
            // ignore
        }
        return "";
    }

    /**
     * Static so that callers can pass their own data session. The location id comes from the Rnet
     * listener when Rnet is in use, and otherwise from the service-port listener. A null id gives
     * null. A hardware device with equipment maps to the first entry of getEquipment(false,
     * false). A device with no equipment, or a node that is not a device, is returned unchanged.
     * Service and not-found exceptions give null without logging.
     */
    public static CoreNode getConnectionDeviceTreeLocation(CoreDataSession cds) {
        try {
            Long locDbid = DiscoveryUtility.isUsingRnet() ? RnetListener.getInstance().getCurrentLocation() :
                    ServicePortListener.getInstance().getCurrentLocation();
            if (trace.verbose) trace.info("locDbid = " + locDbid);
            if (locDbid == null) { // no current location
                return null;
            }

            CoreNode connectionDeviceLocation = cds.getNode(locDbid);
            if (!(connectionDeviceLocation instanceof CoreHWDevice)) {
                return connectionDeviceLocation;
            }
            List equipment = ((CoreHWDevice) connectionDeviceLocation).getEquipment(false, false);
            if (equipment.size() <= 0) {
                return connectionDeviceLocation;
            }
            CoreNode equipNode = (CoreNode) equipment.get(0);
            return equipNode;
        } catch (CJServiceException e) {
            // intentionally do not log
        } catch (CoreNotFoundException e) {
        }
        return null;
    }

    @Override
    public void close() {
        // Guards against the null session left when opening failed in the constructor.
        if (cds != null)
            cds.close();
    }
}
