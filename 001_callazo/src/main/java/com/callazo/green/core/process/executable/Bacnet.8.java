package com.callazo.green.core.process.executable;

import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.object.AbstractBACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIPv6;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetVirtualMACAddress;
import com.callazo.green.comm.bacnet.protocol.Ipv6ClientHelper;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.CommContext;
import com.callazo.green.core.comm.RefreshBinding;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.BACnetDownloadProcessor;
import com.callazo.green.core.download.DownloadProcessorFactory;
import com.callazo.green.core.download.DownloadTaskException;
import com.callazo.green.core.download.NetworkProgress;
import com.callazo.green.core.field.BACnetFileConcurrencyHelper;
import com.callazo.green.core.main.WebCTRLAddOnConnection;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.sched.SchedCommContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class Bacnet extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Bacnet.class);


    private BACnetVars vars;


    public void doSubscribeCOV() throws Exception {
        // Either COV service property being true is enough to continue; both default to false when
        // unset.
        if (!CJProduct.getBooleanProperty("bacnet.service.confirmed_cov_notification", false) &&
                !CJProduct.getBooleanProperty("bacnet.service.unconfirmed_cov_notification", false)) {
            stderr.println("COV is not enabled.  Use 'bacnet.service.confirmed_cov_notification' to enable.");
            return;
        }
        String deviceId = vars.bacnetDevice;
        int processid = nextIntArg(1);
        String mobjid = nextStringArg("");
        // Subscribe format takes two ClientProgramID:ObjectIdentifier
        // Unsubscribe takes just the subscribe part.
        boolean unsubscribe = true;
        boolean issueConfirmed = false;
        int lifetime = -1;
        // Any argument after the object id switches to a subscribe; with only process id and
        // object id the request carries tags 0 and 1 alone, which is read as a cancel.
        if (hasMoreArgs()) {
            // Any text other than exactly "true" gives an unconfirmed subscription, so "TRUE" or
            // "yes" are treated as false.
            issueConfirmed = nextStringArg("true").equals("true");
            // Lifetime defaults to 120 when the flag is given without a value; the -1 set above is
            // never encoded because tags 2 and 3 are skipped on unsubscribe.
            lifetime = nextIntArg(120);
            unsubscribe = false;
        }
        ASNBuffer buffer = new ASNBuffer(50);
        // Only bytes 0x00-0x7F are emitted as-is, so this header byte is written before any tagged
        // fields and must stay first.
        buffer.writeByte((byte) 0x05);
        buffer.encodeUnsigned(0, processid);
        buffer.encodeObjectId(1, BACnet.stringToInt(mobjid));
        if (!unsubscribe) {
            buffer.encodeBoolean(2, issueConfirmed);
            buffer.encodeUnsigned(3, lifetime);
        }

        BACnetContainer args = new BACnetContainer(deviceId, deviceId);
        args.setBuffer(buffer);

        // The response overwrites the buffer held by args, so the reply is read back from args
        // rather than from the local buffer.
        CJServiceRequest r = new BACnetServiceRequest(199, 0, args, null);
        vars.getClientService().doSyncRequest(r, vars.waitTime);
        ASNBuffer response = (ASNBuffer) args.getBuffer();
        stdout.println("Subscribe COV sent to " + deviceId);
        stdout.println("Response: ");
        hexDump(response.getData(), 0);
    }

    public void doShowNetworks() throws Exception {
        String mediaType = nextStringArg("");
        MediaType mt = MediaType.fromString(mediaType);
        if (mt == MediaType.UNKNOWN) {
            stdout.println("Valid media types are: bacnet/ip, ms/tp, arcnet, ethernet, cmnet, CCN");
            stdout.println("                   OR: b, m, a, e, cmnet, CCN");
            return;
        }
        // The cast assumes the current node is a BaseNode; any other node type throws
        // ClassCastException here.
        List<CoreNode> networks = ((BaseNode) currentNode).findMyNetworks(mt);
        stdout.println(networks);
    }

    private void doBACnetBaudrate() throws Exception {
        int baudrate = BACnetFileConcurrencyHelper.getMstpBaudRate(currentNode);
        stdout.println("Baudrate is " + baudrate);
    }

    private void doIpv6Stuff() {
        String msg = nextStringArg("vmac");
        if (msg.equals("vmac")) {
            BACnetDataLinkManager manager = vars.getClientProcessor().getProtocol().getDataLinkManager();
            for (BACnetDataLink dataLink : manager.getDataLinks()) {
                if (dataLink instanceof BACnetDataLinkIPv6) {
                    Ipv6ClientHelper helper = new Ipv6ClientHelper((BACnetDataLinkIPv6) dataLink);
                    List<BACnetVirtualMACAddress> vmacEntries = helper.getVMACEntries();
                    for (BACnetVirtualMACAddress vmac : vmacEntries) {
                        stdout.println(vmac.getVirtualMACAddress() + " " + CJIO.byteArrayToString(vmac.getNativeMACAddress()));
                    }
                }
            }
        } else if (msg.equals("vresolve")) {
            BACnetDataLinkManager manager = vars.getClientProcessor().getProtocol().getDataLinkManager();
            for (BACnetDataLink dataLink : manager.getDataLinks()) {
                if (dataLink instanceof BACnetDataLinkIPv6) {
                    try {
                        Ipv6ClientHelper helper = new Ipv6ClientHelper((BACnetDataLinkIPv6) dataLink);
                        // The address is read inside the loop, so with two IPv6 data links a
                        // second argument is consumed for the second link.
                        String ipv6 = nextStringArg("F802::bac0");
                        String expandedipv6 = ipv6;
                        // Colons are stripped without expanding "::", so "F802::bac0" becomes the
                        // 8 hex digits "F802bac0" rather than a full 16-byte address.
                        String hexstring = expandedipv6.replaceAll(":", "");
                        int instance = helper.virtualAddressResolution(CJIO.stringToByteArray(hexstring));
                        stdout.println("VMAC = " + instance);
                    } catch (CommException e) {
                        showException(e);
                    }
                }
            }
        }
    }

    private void doTestRPM() {
        String bytes = "30 06 0e 0c 02 3f ff ff 1e 2a 10 39 4e 75 0b 00 4f 50 43 34 31 30 32 30 33 50 4f 29 46 4e 75 09 00 55 50 43 20 4f 70 65 6e 4f 1f 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ";
        String bytes2 = "30 42 0e 0c 02 07 59 69 1e 2a 10 39  4e 75 0b 00 4d 32 30 34 34 30 30 31 34 4e 4f 29  46 4e 75 0a 00 4d 45 2d 4c 47 52 32 30 30 4f 1f";
        byte[] data = CJIO.stringToByteArray(bytes.replace(" ", ""));
        ASNBuffer buffer = new ASNBuffer(data);
        try {
            // Reading starts at offset 3, past the first three bytes of the hex string, so
            // decoding begins at the fourth byte.
            buffer.setReadCursor(3);
            Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> results = null;
            results = BACnetServiceUtility.decodeReadPropMultiResults(buffer, false);

            // Only the first entry of the result map is shown; an empty map would make next()
            // throw NoSuchElementException.
            displayRPMResults(results.values().iterator().next());
        } catch (CommException e) {
            showException(e);
        }
    }

    private void doShowIds() {
        if (currentNode instanceof CoreBACnetHWDevice) {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) currentNode;
            stdout.println("Instance-Number: " + device.getIntAttribute(CoreNode.INSTANCE_NUMBER, -1));
            stdout.println("Mac-Address: " + device.getAttribute(CoreNode.MAC_ADDRESS, "NONE"));
            try {
                CoreNode deviceNode = device.getChild("driver").getChild("device");
                stdout.println("Object_Instance: " + deviceNode.getChild("object_instance").getValueString());
                stdout.println("Object_Identifier: " + deviceNode.getChild("object_identifier").getValueString());
            } catch (CoreNotFoundException e) {
                stderr.println("Missing expected node: " + e.getMessage());
            }
        } else {
            stderr.println("Must be on a BACnet HW device node to run.");
        }
    }

    private void doBACnetReadSchedule_test() {
        if (vars.bacnetDevice == null) {
            stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
            return;
        }
        String[] schedules = {"17:4", "17:3", "17:5", "17:6", "17:8", "17:9", "17:10"};
        try {
            // A failure on one schedule leaves the loop through the catch, so later schedules in
            // the list are not read.
            for (String sched : schedules) {
                SchedCommContext context = new SchedCommContext(vars.connection);
                // 38 is the exception-schedule property
                int exceptionScheduleSize = getNumberOfEntries(context, vars.bacnetDevice, sched, 38);
                stdout.println("Schedule: " + sched + " Exception Schedule size: " + exceptionScheduleSize);
            }
        } catch (CJException e) {
            stdout.println("readSchedule error: " + e);
        }
    }

    /**
     * Returns the length of an array property by reading index 0; a null reply counts as zero
     * entries, and read failures are traced and rethrown.
     */
    private static int getNumberOfEntries(CommContext commContext, String devid, String objid, int propid) throws CJException {
        ASNBuffer buffer = null;
        try {
            buffer = commContext.readProperty(devid, objid, propid, 0);
        } catch (CJException e) {
            String msg = "Failed to read size of Array (" + propid + ").  Error ";
            if (trace.general)
                trace.error(msg, e);
            throw e;
        }
        if (buffer == null)
            return 0;
        // The reply is decoded as an unsigned value with tag -1, so the buffer must hold an
        // application-tagged unsigned.
        return buffer.decodeUnsigned(-1);
    }

    public void doTestHostServer() {
        // A fresh connection wrapper is built from the shared vars connection on each call.
        WebCTRLAddOnConnection webConnection = new WebCTRLAddOnConnection(getBACnetVars().connection);
        HostBACnetServer server = BACnetServerFactory.getHostServer(webConnection);
        BACnetObject test = BACnetServerFactory.createObject(new TestObjectStatus(), BACnetObjectTypes.characterstringValue, 5, "Test Object");
        try {
            server.addObject(test);
            stdout.println("Server object added. ");

            // The target object is switched to the new server object so that readProperty and
            // writeProp address it, then put back to the device below.
            getBACnetVars().bacnetObject = BACnet.intToString(BACnet.makeObjid(BACnetObjectTypes.characterstringValue.getNumber(), 5));
            ASNBuffer buffer = (ASNBuffer) readProperty(77, -1);
            String result = buffer.decodeCharacterString(-1);
            stdout.println("  " + result);

            writeProp(85, "DONE", 7, -1);

            getBACnetVars().bacnetObject = getBACnetVars().bacnetDevice;

            ASNBuffer deviceBuffer = (ASNBuffer) readProperty(76, -1);
            stdout.println(" " + CJIO.byteArrayToString(deviceBuffer.getData()));
        } catch (DuplicateObjectException | CJException e) {
            stderr.println(e.getMessage());
        } finally {
            stdout.println("Removing Object.");
            // Removal runs even after a duplicate or read failure; on a DuplicateObjectException
            // it removes the object passed to addObject.
            server.removeObject(test);
        }
    }

    /**
     * Writes one property of vars.bacnetObject on vars.bacnetDevice; priority -1 and array index
     * -1 are passed through unchanged.
     */
    private void writeProp(int property, String value, int dataType, int priority) {
        try {
            ASNBuffer buffer = new ASNBuffer(10);
            try {
                BACnetAnyType at = new BACnetAnyType(value, dataType);
                // On an encode failure the error is printed and the request is still sent with
                // whatever the buffer holds.
                buffer.encodeAny(-1, at);
            } catch (CommException ex) {
                stderr.println("Could not encode the value you entered into " + ex.toString());
            }
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, -1, priority);
            container.setBuffer(buffer);

            // The reply replaces the container buffer, so the dump below shows the response bytes
            // and not the value that was sent.
            BACnetServiceRequest request = new BACnetServiceRequest(102, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);

            hexDump(container.getBuffer().getData(), 0);
        } catch (CJException ex) {
            stderr.println("CJException: " + ex.getMessage());
        }
    }

    /**
     * Server-side object with a writable string present value and fixed status flags; reads always
     * return an empty string and writes are discarded.
     */
    private static class TestObjectStatus extends AbstractBACnetObject {

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            PropertyDefinition<BACnetString> presentValueDefinition =
                    BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.presentValue);

            PropertyDefinition<BACnetStatusFlags> statusFlagsDefinition =
                    BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);

            // Properties are defined in the builder by passing definition and up to two methods
            builder.requiredWritableProperty(presentValueDefinition, this::getPresentValue, this::setPresentValue);
            builder.requiredProperty(statusFlagsDefinition, this::getStatusFlags);
        }

        @NotNull
        private BACnetString getPresentValue() {
            // Every read returns an empty string, whatever was written before.
            return new BACnetString("");
        }

        private void setPresentValue(BACnetString downloadStatus) {
            downloadStatus.getValue();
        }

        private BACnetStatusFlags getStatusFlags() {
            // All four status flags are reported as false.
            return new BACnetStatusFlags(false, false, false, false);
        }
    }

    private void showProperties() {
        Properties pprops = CJProduct.getProperties();
        String filterString = nextStringArg("bacnet");
        stdout.println("Filtering by: " + filterString);
        for (String stringPropertyName : pprops.stringPropertyNames()) {
            if (stringPropertyName.contains(filterString)) {
                stdout.println(stringPropertyName + " = " + pprops.get(stringPropertyName));
            }
        }
    }

    private void doBACnetIam() {
        BACnetClientHelper clientHelper = vars.getClientProcessor().getClientHelper();
        clientHelper.sendIAmBroadcast();
    }

    private void doUploadTrends() {
        // The progress setting is forced on only for the duration of the upload and is switched
        // back off afterwards only if it started off.
        boolean orgShowProgress = CJProduct.getBooleanProperty("download.showprogress", false);
        if (!orgShowProgress) {
            CJProduct.setProperty("download.showprogress", "true");
        }
        CoreNode device = getCurrentNode();
        DownloadProcessorFactory factory = new DownloadProcessorFactory(device.getSession(), Collections.emptyList());
        CJTimer timer = new CJTimer();
        try {
            BACnetDownloadProcessor dldProcessor = (BACnetDownloadProcessor) factory.getDownloadProcessor(device, new NetworkProgress());
            dldProcessor.uploadTrendsForManualCommands(device);
            stdout.println("Finished in: " + timer.elapsed(TimeUnit.SECONDS) + " seconds.");
        } catch (CJException ex) {
            stderr.println("Connection is not valid to upload trends or other node issue " + ex.getMessage());
        } catch (DownloadTaskException e) {
            stderr.println("Failed to upload trends " + e.getMessage());
        }
        // This restore is not in a finally block, so an unchecked exception from the upload leaves
        // progress display switched on.
        if (!orgShowProgress) {
            CJProduct.setProperty("download.showprogress", "false");
        }
    }

    private void doUptTest() {
        ASNBuffer buffer = new ASNBuffer(10); // send an empty buffer
        // Sends to services 1 to 20 with the confirmed flag false; a failure on one service does
        // not stop the rest.
        for (int i = 1; i < 21; i++) {
            try {
                vars.getClientProcessor().getClientHelper().confirmedPrivateTransfer(BACnet.stringToInt(vars.bacnetDevice), i, buffer, false);
                stdout.println("Sent to service " + i);
            } catch (CommException e) {
                stderr.println("UPT " + i + " failed with: " + e.getMessage());
            }
        }
    }

    private void doCptTest() {
        ASNBuffer buffer = new ASNBuffer(10); // send an empty buffer
        // Sends to services 1 to 39 with the confirmed flag true.
        for (int i = 1; i < 40; i++) {
            try {
                vars.getClientProcessor().getClientHelper().confirmedPrivateTransfer(BACnet.stringToInt(vars.bacnetDevice), i, buffer, true);
                stdout.println("Sent to service " + i);
            } catch (CommException e) {
                stderr.println("UPT " + i + " failed with: " + e.getMessage());
            }
        }
    }

    private void doShowConsumers() {
        nextStringArgIs("true");
    }

    private void doShowTuningParameters(String selectedName) {
        for (Constant constant : Arrays.stream(TuningParameter.alltuning).toList()) {
            // An empty name matches every parameter; names are compared without regard to case.
            if (selectedName.isEmpty() || constant.toString().equalsIgnoreCase(selectedName)) {
                try {
                    TuningParameter tp = getBACnetVars().getConnection().getTuningParameter(constant);
                    int value = tp.getValue();
                    stdout.println("Parameter: " + constant + " = " + value);
                } catch (Exception exception) {
                    // Ignore for now
                }
            }
        }
    }

    private void doTuningParameter() {
        String action = "show";
        action = nextStringArg(action);
        if (action.equals("show")) {
            doShowTuningParameters("");
        } else if (action.equals("get")) {
            String name = nextStringArg("dosync");
            doShowTuningParameters(name);
        } else if (action.equals("set")) {
            String name = nextStringArg("dosync");
            // Without a value the parameter is set to -1.
            int newvalue = nextIntArg(-1);
            try {
                // An unknown name ends in the CJDataValueException catch below, which reports the
                // name as not found.
                TuningParameter tp = getBACnetVars().getConnection().getTuningParameter(Constant.findConstant(TuningParameter.alltuning, name));
                int oldvalue = tp.getValue();
                tp.setValue(newvalue);
                stdout.println("Parameter: " + name + " Changed from " + oldvalue + " to " + newvalue);
            } catch (CJDataValueException e) {
                stderr.println("Tuning Parameter of name " + name + " not found.");
            }
        }
    }

    private void doRefreshIfNecessary() {
        String devId = "";
        devId = nextStringArg(devId);
        // An empty identifier, given or defaulted, only prints usage and makes no request.
        if (devId.isEmpty()) {
            stderr.println("Device identifier must be specified.  Example: bacnet refresh 8:1234");
        } else {
            RefreshBinding rb = new RefreshBinding(vars.getConnection(), devId);
            int systemStatus = rb.refreshIfNecessary();
            stdout.println("System status = " + BACnet.deviceStatusIntToString(systemStatus));
        }
    }
}
