package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.PacketInserter;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BACnetUTCTimeSyncContainer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.MpxGcpDebugger;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.sched.SchedCommContext;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Console command handler for BACnet diagnostics: each doBACnet method reads its own arguments in
 * order and works on the device, object and connection selection held in vars.
 */
public class Bacnet extends CoreBuiltinBase {
    private BACnetVars vars;

    private static class myIAMStackListener implements StackListener {
        CoreWriter out;

        public myIAMStackListener(CoreWriter out) {
            this.out = out;

        }

        public void stackEvent(int type, Object argument) {
            // 7 = I-Am received
            if (type == 7) {
                BACnetAddressBinding binding = (BACnetAddressBinding) argument;
                out.println(binding);
            }
        }
    }

    private static class myIHAVEStackListener implements StackListener {
        CoreWriter out;

        public myIHAVEStackListener(CoreWriter out) {
            this.out = out;

        }

        public void stackEvent(int type, Object argument) {
            // 9 = I-Have received
            if (type == 9) {
                BACnetObjectBinding binding = (BACnetObjectBinding) argument;
                out.println(binding);
            }
        }
    }

    /**
     * Injects a packet into the local network layer as if it had been received. A missing type
     * argument gives null, and the call on it is caught below and reported as a push error.
     */
    private void doBACnetPush() {
        String type = nextStringArg(null);
        try {
            if (type.equals("iamrouter")) {
                int network = nextIntArg(0);
                String mediatype = nextStringArg(null);
                String macAddr = nextStringArg(null);
                if (mediatype != null && macAddr != null) {
                    // The media type must be parsed first because it decides how the MAC string is
                    // read.
                    byte[] mac = BACnet.parseMacAddressString(macAddr, mediaTypeFromString(mediatype));
                    PacketInserter.simulateIAMRouter(vars.getClientProcessor().getProtocol().getNetLayer(), network, mac);
                    return;
                } else {
                    stderr.println("You must enter media type and mac address.  bacnet push iamrouter <network> <mediatype> <macaddr>");
                    return;
                }
            }
            if (type.equals("input")) {
                // The bytes come in as one hex string, for example "0120FF00". An empty string is
                // rejected rather than pushed as an empty packet.
                String input = nextStringArg("");
                if (input.length() != 0) {
                    byte[] bytes = CJIO.stringToByteArray(input);
                    // The local data link address is used as the source, so the packet looks as if
                    // it came from this station.
                    BACnetAddress source = (BACnetAddress) vars.getClientProcessor().getProtocol().getDataLink().getAddress();
                    PacketInserter.insertPacket(bytes, vars.getClientProcessor().getProtocol().getNetLayer(), source);
                    return;
                } else {
                    stderr.println("You need to specify the bytes to push into the network layer.  Format: 0120FF00 etc.");
                    return;
                }
            }
            stderr.println("Can't push that type packet yet.");
        } catch (Exception ex) {
            stderr.println("Could not push command " + type + " Error:" + ex.getMessage());
        }
    }

    /**
     * Builds only the NPDU header. Byte 1 is the protocol version, the control byte with bit 0x80
     * marks a network layer message, and the last byte 1 is the I-Am-Router-To-Network message
     * type. Network numbers are appended by the caller.
     */
    private BACnetPacket createIAMRouter() throws CommException {
        BACnetPacket p = new BACnetPacket();
        p.writeHeaderByte((byte) 1);

        byte control = 0;
        // network layer message flag
        control |= 0x80;
        p.writeHeaderByte(control);
        p.writeHeaderByte((byte) 1);
        return p;
    }

    private void sendIAMRouter(BACnetDataLink dataLayer, List<Integer> netList) throws CommException {
        try {
            BACnetPacket p = createIAMRouter();
            // Network 65535 is the BACnet global broadcast network.
            p.setDLDestinationAddress(new BACnetAddress(65535, null));
            for (Integer integer : netList) {
                int network = integer;
                // Each network number takes exactly 2 bytes, big-endian, so network 1000 is
                // written as 0x03 0xE8. A number above 65535 would be cut to its low 16 bits.
                p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);
            }

            p.setBroadcast(true);
            dataLayer.send(p);
        } catch (CommException e) {
            // Adds context and rethrows, so the caller still sees the failure.
            e.addInfo("Could not create IAMROUTER message. ");
            throw e;
        }
    }

    private void doBACnetInit() {
        try {
            vars.setConnection(ConnectionManager.getConnection(currentNode.findMyConnectionPoint()));
        } catch (CJException ex) {
            stdout.println("Connection failed: " + ex);
        }
    }

    private void doBACnetConnect() {
        try {
            vars.setConnectionSession(ConnectionManager.connectTo(currentNode));
        } catch (CJException ex) {
            stdout.println("Connection failed. Make sure you are on a node that can be connected to. For example drill down to an LGE. " + ex);
        }
    }

    private void doCacheAccess() {
        boolean value = nextStringArg("false").equals("true");
        currentNode.getSession().getFieldDataSession().useCacheAccess(value);
        stdout.println("Setting FieldDataSession to useCacheAccess=" + value);
    }

    private void doBACnetDiag() {
        stdout.println(vars.getClientProcessor().getDiagnosticInfo());
    }

    private void doBACnetSettings() {
        CommunicationsInformation.appendBACnetSettings(vars.getClientProcessor(), stdout, currentNode.getSession());
    }

    /**
     * Reads property 30 of the selected device and lists each object id with its address until the
     * closing tag 3.
     */
    private void doBACnetDeviceBindingList() {
        try {
            // DEVICE_ADDRESS_BINDING = 30
            ASNBuffer buffer = (ASNBuffer) readProperty(30, -1);
            while (!buffer.isClose(3)) {
                int objectId = buffer.decodeObjectId(-1);
                BACnetAddress addr = buffer.decodeAddress(-1);
                stdout.println("ObjectId=" + BACnet.intToDisplayString(objectId) + " Address=" + addr.toString(MediaType.UNKNOWN));
            }
        } catch (CJException e) {
            stderr.println("doBACnetDeviceBindingList failed with " + e.getMessage());
        }
    }

    private void doBACnetPropertyList() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }

            Map<Integer, Integer> properties = getPropertyListAsMap(vars.getConnection(), vars.bacnetDevice, vars.bacnetObject);
            for (Integer data : properties.keySet()) {
                stdout.println(BACnetDebug.tsPropid(data));
            }
        } catch (Exception e) {
            stdout.println("Display Property-List failed: " + e);
        }
    }

    /**
     * Returns the device's property ids in ascending order. The TreeMap also drops duplicate ids.
     * Any read failure yields an empty or partly filled map and is not reported.
     */
    private Map<Integer, Integer> getPropertyListAsMap(Connection conn, String devid, String oid) {
        Map<Integer, Integer> pmap = new TreeMap<>();
        try {
            // 371 = property list
            ASNBuffer buf = RPUtility.readArrayProperty(new SchedCommContext(conn), devid, oid, 371);
            // Stops at the end of the data or at closing tag 3, whichever comes first.
            while (buf.hasMore() && !buf.isClose(3)) {
                int propid = buf.decodeEnumerated(-1);
                pmap.put(propid, propid);
            }
        } catch (CJException e) {
            // Do nothing.  Let the caller decide what to do.
        }
        return pmap;
    }


    private void doBACnetObjectList() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }

            List<Integer> list = ObjectDiscovery.getObjectList(vars.getConnection(), vars.bacnetDevice);
            for (Integer objectid : list) {
                stdout.println(BACnet.intToDisplayString(objectid));
            }
        } catch (Exception e) {
            stdout.println("Display Object-List failed: " + e);
        }
    }

    private void doBACnetGcpDebug() {
        try {
            CoreNode node = nextNodeArg();
            // Only the two node types checked here are accepted; any other node is rejected before
            // a file is created.
            if (node.getNodeType() != 207 && node.getNodeType() != 253)
                throw new CJException("Cannot only report access for BEQU or BDRV");

            String filename = nextStringArg("gcpdebug.text");
            // The file name is relative to the system directory. The check below refuses any path
            // that leaves that directory or lacks the .text extension.
            File outputFile = new File(CoreProduct.getSystemDir(), filename);
            assertDescendencyAndExtension(CoreProduct.getSystemDir(), ".text", outputFile);
            MpxGcpDebugger.GcpDebug(node, outputFile);
            stdout.println("File " + outputFile + " created");

        } catch (Exception e) {
            stdout.println("GcpDebug failed: " + e);
        }
    }

    /**
     * Defaults cover every device instance: 0 up to 4194303, the largest 22-bit instance number.
     */
    private void doBACnetWhois() {
        int low = nextIntArg(0);
        int high = nextIntArg(4194303);
        //open a stack listener
        StackListener st = new myIAMStackListener(stdout);
        vars.getClientProcessor().getProtocol().getAppLayer().registerStackListener(st);
        //send the broadcast packet for whois
        vars.getClientProcessor().getClientHelper().testSendWhoIs(low, high);
        stdout.println("Who is sent to " + low + "-" + high);
        delay(2000);
        vars.getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(st);
    }

    private void doBACnetWhoHas() {
        String name = nextStringArg("ai_1");
        // With no arguments, low and high are both -1, which is shown as all devices. The default
        // high equals low, so one argument asks a single device.
        int low = nextIntArg(-1);
        int high = nextIntArg(low);
        //open a stack listener
        StackListener st = new myIHAVEStackListener(stdout);
        vars.getClientProcessor().getProtocol().getAppLayer().registerStackListener(st);
        //send the broadcast packet for whohas
        vars.getClientProcessor().getClientHelper().sendWhoHasByName(low, high, name);
        String devices = (low == -1 && high == -1) ? ("ALL Devices") : (low + "-" + high);
        stdout.println("Who has sent looking for: " + name + " on Devices " + devices);
        // I-Have replies are printed only while the listener is registered during this wait.
        delay(2000);
        vars.getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(st);
    }

    private void doBACnetGetRoutingInfo() {
        int devinstance = nextIntArg(1);
        stdout.println("Getting Routing Table from: " + devinstance);
        //get the device from the helper...
        BACnetDevice device = vars.getClientProcessor().getClientHelper().getDevice();
        //get the device instance from the device
        BACnetAddressBinding addrBinding = device.getAddressBindingTable().getAddressBinding(BACnet.stringToInt("8:" + devinstance), 1);
        if (addrBinding == null) {
            stderr.println("Could not find address binding for device: " + devinstance);
            return;
        }
        BACnetAddress myaddr = addrBinding.getAddress();
        List myresult = vars.getClientProcessor().getClientHelper().sendGetRouterInformation(myaddr);
        for (int i = 0; i < myresult.size(); i++)
            stdout.println(myresult.get(i).toString());
        if (myresult.isEmpty())
            stdout.println("Routing table was empty.");
    }

    private void doBACnetWhoisRouter() {
        // -1 asks every router; any other value asks only for the router to that network.
        int networkNumber = nextIntArg(-1);
        vars.getClientProcessor().getClientHelper().sendWhoIsRouter(networkNumber);
        // Replies are collected during this wait; ones arriving later are not shown.
        delay(2000);
        if (networkNumber != -1) { // only one router expected to respond
            BACnetRouterAddress addr = vars.getClientProcessor().getRouterBinding(networkNumber);
            if (addr != null) {
                stdout.println("router to network " + addr.getNetwork() + " is at mac "
                        + CommUtility.createMacAddressString(addr.getMacAddress()));
            } else {
                stdout.println("No response to Who-Is-Router-To-Network message");
            }
        } else {
            // Multiple Routers expected to respond
            List<BACnetRouterAddress> bindings = vars.getClientProcessor().queryNetworkBindings();
            for (BACnetRouterAddress addr : bindings) {
                stdout.println("router to network " + addr.getNetwork() + " is at mac "
                        + CommUtility.createMacAddressString(addr.getMacAddress()));
            }
        }
    }


    private void doBACnetStatus() {
        try {
            CoreHWDevice device = (CoreHWDevice) nextNodeArg();
            BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(vars.getConnection(), device);
            int status = util.checkSystemStatus(device, false);
            stdout.println("System status is " + BACnet.deviceStatusIntToString(status) + " (" + status + ")");
        } catch (Exception e) {
            stdout.println("Get system status failed: " + e);
        }
    }

    private void doBACnetDCC() {
        String par = nextStringArg("");
        if (par.length() == 0) {
            stderr.println("You must specify a device instance to control.  ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> [<password>]]]");
            return;
        }
        // Same "8:" prefix as above. stringToInt gives -1 when the instance cannot be parsed,
        // which is caught just below.
        String strdevid = "8:" + par;
        int devid = BACnet.stringToInt(strdevid);
        if (devid == -1) {
            stderr.println("You must specify a device instance to control. ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> [<password>]]]");
            return;
        }

        String cmd = nextStringArg("enable");
        int value;
        // The word and its number are both accepted: enable=0, disable=1, disable_initiation=2.
        if (cmd.equalsIgnoreCase("enable") || cmd.equals("0")) {
            value = 0;
        } else if (cmd.equalsIgnoreCase("disable") || cmd.equals("1")) {
            value = 1;
        } else if (cmd.equalsIgnoreCase("disable_initiation") || cmd.equals("2")) {
            value = 2;
        } else {
            stderr.println("DCC Command specified must be one of: enable|disable|disable_initiation");
            return;
        }
        // The timeout defaults to -1 and the password to an empty string when they are left out.
        int timeout = nextIntArg(-1);
        String password = nextStringArg("");
        try {
            vars.getClientProcessor().getClientHelper().deviceCommandControl(devid, devid, value, timeout, password);
            stdout.println("Device was commanded to be " + (value == 0 ? "enabled" : (value == 1 ? "disabled" : "disable_initiation")));
        } catch (CommException ex) {
            stderr.println("Could not command device because of the following error: " + ex.getMessage());
        }
    }

    private void doBACnetShowDevice() {
        int[] allPropid = vars.getClientProcessor().getProtocol().getDevice().getAllPropids();
        // With no argument the local station's own device properties are printed. With an
        // instance, that remote device is read property by property.
        String par = nextStringArg("webctrl");
        String propertyName = "unknown";
        if (par.equals("webctrl")) {
            for (int j : allPropid) {
                propertyName = BACnetDebug.tsPropid(j);
                stdout.println(propertyName + "[" + j + "]=" + vars.getClientProcessor().getProtocol().getDevice().tsProperty(j, -1));
            }
        } else {
            // This replaces the current device and object selection with the given instance, and
            // the selection stays set after the command ends.
            vars.bacnetDevice = "8:" + par;
            vars.bacnetObject = "8:" + par;
            // Get the properties out of the device
            for (int i = 0; i < allPropid.length; i++) {
                propertyName = BACnetDebug.tsPropid(allPropid[i]);
                stdout.print(propertyName + "[" + allPropid[i] + "]= ");
                try {
                    ASNBuffer buf = (ASNBuffer) readProperty(allPropid[i], -1);
                    String result = buf.decodeAnyIntoString(-1);
                    stdout.println(result);
                } catch (CJException e) {
                    stderr.println("Error trying to read property from device.");
                }
            }
        }
    }

    /**
     * Returns the MAC to address. A fixed address is parsed with the given media type. A dynamic
     * address marker is resolved through a known binding, or else by a lookup that waits up to
     * vars.waitTime. The result is null when no media type is given and the address is not
     * dynamic.
     */
    private byte[] resolveRealMacAddress(String mediaType, String macAddress, String devid) throws CJException {
        MediaType mediaTypeEnum = MediaType.UNKNOWN;
        byte[] mac = null;
        if (mediaType != null && !DynamicBindingUtility.isDynamicAddressMarker(macAddress)) {
            mediaTypeEnum = mediaTypeFromString(mediaType);
            mac = BACnet.parseMacAddressString(macAddress, mediaTypeEnum);
        }

        // A cached address binding is used first; the network lookup runs only when none exists.
        if (DynamicBindingUtility.isDynamicAddressMarker(macAddress) && devid != null) {
            BACnetAddressBinding binding = vars.getClientProcessor().getAddressBinding(BACnet.stringToInt(devid));
            if (binding == null) {
                String macString = DynamicBindingUtility.resolveBinding(BACnet.stringToInt(devid), vars.getClientProcessor().getClientHelper(), vars.waitTime.getValue(), mediaTypeEnum);
                if (mediaType != null && !macAddress.isEmpty()) {
                    mac = BACnet.parseMacAddressString(macString, mediaTypeFromString(mediaType));
                }
            } else {
                mac = binding.getAddress().getMacAddress();
            }
        }
        return mac;
    }

    private void doBACnetTimeSync() {
        // Get the default time zone
        TimeZone timezone = null;
        boolean useDST = true;
        try {
            CoreSiteNode site = (CoreSiteNode) currentNode.findMySite();
            String tz = site.getTimeZone();
            useDST = site.evalToNode("timezone/usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);
            if (tz != null) {
                timezone = TimeZone.getTimeZone(tz);
            }
        } catch (CJException e1) {
            // No timezone. Just use the host time
        }

        try {
            int network = nextIntArg(-1);
            String mediaType = nextStringArg(null);
            String macAddress = nextStringArg(null);
            // The device defaults to the current selection, so a network and MAC can be given
            // without naming the device again.
            String devid = nextStringArg(vars.bacnetDevice);

            BACnetTimeSyncContainer container;
            // With no addressing arguments the request goes to the selected device, which must be
            // set.
            if (network == -1 && mediaType == null && macAddress == null) {
                if (vars.bacnetDevice == null) {
                    stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                    return;
                }
                container = new BACnetTimeSyncContainer(vars.bacnetDevice, timezone, useDST);
            } else {
                // An empty MAC is passed on instead of null.
                if (macAddress == null) {
                    // probably a bacnetip network
                    macAddress = "";
                }

                byte[] mac = resolveRealMacAddress(mediaType, macAddress, devid);
                container = new BACnetTimeSyncContainer(network, mac, timezone, useDST);
            }

            try {
                // The request is queued asynchronously, so success here only means it was
                // accepted, not that the device applied the time.
                vars.getClientService().putAsyncRequest(new BACnetServiceRequest(118, 20, container, null));
            } catch (CJServiceException e) {
                stdout.println("BACnet service error: " + e);
            }
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    /**
     * Same argument rules as doBACnetTimeSync, but sends UTC time, so no site timezone is needed.
     */
    private void doBACnetUTCTimeSync() {
        try {
            int network = nextIntArg(-1);
            String mediaType = nextStringArg(null);
            String macAddress = nextStringArg(null);
            String devid = nextStringArg(vars.bacnetDevice);

            BACnetUTCTimeSyncContainer container;
            if (network == -1 && mediaType == null && macAddress == null) {
                if (vars.bacnetDevice == null) {
                    stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                    return;
                }
                container = new BACnetUTCTimeSyncContainer(vars.bacnetDevice);
            } else {
                if (macAddress == null) {
                    // probably a bacnetip network
                    macAddress = "";
                }
                byte[] mac = resolveRealMacAddress(mediaType, macAddress, devid);
                container = new BACnetUTCTimeSyncContainer(network, mac);
            }

            try {
                vars.getClientService().putAsyncRequest(new BACnetServiceRequest(122, 20, container, null));
            } catch (CJServiceException e) {
                stdout.println("BACnet service error: " + e);
            }
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    private void doBACnetEnumDead() {
        List mylist = vars.getClientProcessor().enumAllDead();
        if (mylist == null || mylist.isEmpty()) {
            stdout.println("No Items in Dead List");
        } else {
            Iterator iter = mylist.iterator();
            while (iter.hasNext()) {
                stdout.println((String) iter.next());
            }
        }
    }

    private void doBACnetUndead() {
        vars.getClientProcessor().clearAllDead();
    }

    /**
     * Selects the device and object from the current node. An object found under the node wins:
     * its own device id replaces the one from the driver path. Any lookup failure leaves the field
     * null.
     */
    private void doBACnetHere() {
        try {
            vars.bacnetDevice = currentNode.eval("~device/driver/device/object_identifier");
        } catch (CoreExpressionException e) {
            vars.bacnetDevice = null;
        }

        try {
            vars.bacnetObject = currentNode.eval("~object/object_identifier");
        } catch (CoreExpressionException e) {
            vars.bacnetObject = null;
        }

        try {
            if (vars.bacnetObject != null) {
                CoreObjectNode objnode = (CoreObjectNode) currentNode.evalToNode("~object");
                vars.bacnetDevice = objnode.findMyDeviceId(false);
            }
        } catch (CoreExpressionException e) {
            vars.bacnetDevice = null;
        } catch (CoreNotFoundException e) {
            // hide exception
            vars.bacnetDevice = null;
        }

        // walk up past nodes whose access method is "sub"
        CoreNode node = currentNode;
        AccessSpecifier access = node.getAccess();
        String method = access.getMethod();
        // Nodes with access method "sub" take their addressing from a parent, so the walk stops at
        // the first node that has its own method.
        while (method.equals("sub")) {
            node = node.getParent();
            access = node.getAccess();
            method = access.getMethod();
        }

        // A bfile node names its file object directly, and that object overrides the one found
        // above.
        if (method.equals("bfile"))
            vars.bacnetObject = access.getObject();

        doBACnetShow();
    }

    private void doBACnetShow() {
        Connection conn = vars.getConnection();
        if (conn != null)
            stdout.print("connection=\"" + conn.getName() + "\" ");

        stdout.println("device=" + vars.bacnetDevice + " object=" + vars.bacnetObject);
    }

    private void doBACnetSetDevice() {
        // A bare value gets the "DEV:" prefix, so "1234" becomes "DEV:1234"; a value with a colon
        // is kept as typed.
        vars.bacnetDevice = nextStringArg("-1:-1");
        if (vars.bacnetDevice.indexOf(':') == -1)
            vars.bacnetDevice = "DEV:" + vars.bacnetDevice;

        doBACnetShow();
    }

    private void doBACnetSetObject() {
        vars.bacnetObject = nextStringArg("-1:-1");
        doBACnetShow();
    }

    private void doBACnetSetFile() {
        // Only the instance is typed, and 3 is used when it is left out, giving "FILE:3".
        vars.bacnetObject = "FILE:" + nextStringArg("3");
        doBACnetShow();
    }

}
