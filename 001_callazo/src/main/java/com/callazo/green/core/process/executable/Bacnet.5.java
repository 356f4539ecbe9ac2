package com.callazo.green.core.process.executable;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.TSM_Worker;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.field.BACnetFileConcurrencyHelper;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.sched.ReadScheduleUtility;
import com.callazo.green.core.sched.SchedCommContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration"})
public class Bacnet extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "BACnet related commands.";
        info.usage = getBACnetHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    private BACnetVars vars;

    private void doBACnetWriteProp() {
        try {
            int property = BACnetDebug.fsPropName(nextStringArg("present-value"));  //the property to write
            // Index -1 means the whole property with no array index. Unlike the read command, this
            // value is not taken from the arguments.
            int index = -1;
            String value = (String) nextStringArg(null); //the value to write
            int datatype = nextIntArg(2); //int
            int priority = nextIntArg(-1);
            //send a write-property request
            ASNBuffer buffer = new ASNBuffer(10);
            try {
                BACnetAnyType at = new BACnetAnyType(value, datatype);
                // On an encode failure the error is printed, but the request below is still sent
                // with whatever the buffer holds.
                buffer.encodeAny(-1, at);
            } catch (CommException ex) {
                stderr.println("Could not encode the value you entered into " + ex.toString());
            }
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, index, priority);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(102, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            // This dumps the container's buffer after the request, not a decoded reply.
            hexDump(container.getBuffer().getData(), 0);
        } catch (CJException ex) {
            stderr.println("CJException: " + ex.getMessage());
        }
    }

    private void doNetworkNumberIs() {
        // The listener is registered before sending so a reply arriving during the 2-second wait
        // is printed. It is removed afterwards so it does not outlive the command.
        StackListener st = new myNetworkStackListener(stdout);
        vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(st);
        int netNumber = vars.getClientProcessor().getProtocol().getNetworkNumber();
        vars.getClientProcessor().getProtocol().getNetLayer().sendNetworkNumberIs(new BACnetPacket(), netNumber, true);
        stdout.println("Network-Number-Is message sent with network number: " + netNumber);
        delay(2000);
        vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(st);
    }

    private void doFindRouterTo() throws CJException {
        String arg = nextStringArg("");
        BACnetAddress ba;
        if (arg.isEmpty()){
            if (!(currentNode instanceof CoreBACnetHWDevice)) {
                stderr.println("You must be on the device node to read.");
                return;
            }
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)currentNode;
            ba = device.getBACnetAddress();
        } else {
            String mac = arg;
            // "mac:" is optional. The rest is parsed as a network binding, using 47808 (0xBAC0) as
            // the default port.
            if (mac.startsWith("mac:")) mac = mac.substring("mac:".length());
            BACnetClientRequestProcessor proc = vars.getClientProcessor();
            BACnetClientRequestProcessor.NetworkBindingParser npse = proc.new NetworkBindingParser(mac, 47808);
            ba = new BACnetAddress(npse.getNet(), npse.getMac());
        }
        if (ba!= null) {
            stdout.println("Reading who-is-router from: "+ba);
            // A static field holds this listener, so it is shared across instances; if two
            // commands overlap, the one that finishes first unregisters the listener the other
            // registered.
            mystackl = new myNetworkStackListener(stdout);
            vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(mystackl);
            vars.getClientProcessor().getClientHelper().sendWhoIsRouter(ba, -1);
            delay(2000);
            vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(mystackl);
        }
    }

    private static StackListener mystackl = null;

    private void doFindDeviceId() throws CJException {
        short property = 75;
        int index = -1;
        String mac = nextStringArg("");
        if (mac.isEmpty()){
            if (!(currentNode instanceof CoreBACnetHWDevice)) {
                stderr.println("Either enter the mac address in form: 'mac:net,media:addr', or be on the device node to read.");
                return;
            }
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)currentNode;
            String media = device.getParent().getAttribute(CoreNode.MEDIA_TYPE, "unknown");
            MediaType mediaType = MediaType.fromString(media);
            BACnetAddress ba = device.getBACnetAddress();
            byte[] macAddress = ba.getMacAddress();
            // 0xBAC0 (47808) is passed as the default port when building the MAC text, and the
            // result is wrapped into the same "mac:net,media:addr" form a user would type.
            mac = CJCommUtility.createMacAddressString(macAddress, mediaType, 0xBAC0);
            int net = ba.getNetwork();
            String tmac = mediaType.toString();
            mac = "mac:"+net+","+tmac+":"+mac;
        }
        stdout.println("Reading Object Identifier from: "+mac);
        // Object type 8 with instance -1, read for property 75, asks the device at this address
        // for its own object identifier without knowing its instance number.
        String objid = "8:-1";
        Buffer buf = RPUtility.readProperty(vars.getConnection(), mac, objid, property, index);
        hexDump(buf.getData(), 0);
        stdout.println(((ASNBuffer) buf).decodeAnyIntoString(-1));
    }

    private Buffer readProperty(int property, int index) throws CJException {
        // With no object chosen, the device itself is read. This default is written back into
        // vars, so it stays set for later commands.
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        return RPUtility.readProperty(vars.getConnection(), vars.bacnetDevice, vars.bacnetObject, property, index);
    }

    private void doBACnetReadProp() {
        try {
            String propertyName = nextStringArg("present-value");
            int property = BACnetDebug.fsPropName(propertyName);
            int index = nextIntArg(-1);
            // An unknown name returns -1. The suggestion list then scans property ids 0 to 506 for
            // names sharing the first letter; an empty name would throw in substring(0,1).
            if (property == -1) {
                List<String> propertyNameList = new ArrayList<String>();
                for (int i = 0; i < 507; i++) {
                    String name = BACnetDebug.tsPropid(i);
                    if (name.startsWith(propertyName.substring(0,1))) {
                        propertyNameList.add(name);
                    }
                }
                stderr.println("Property "+propertyName+" not found.  Try using a number or one of these: "+propertyNameList);
                return;
            }
            Buffer buffer = readProperty(property, index);
            hexDump(buffer.getData(), 0);
            stdout.println(((ASNBuffer) buffer).decodeAnyIntoString(-1));
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    private void doBACnetPropListValues() {
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        try {
            Map<PropertyData, Object> reqProps = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, reqPropList, true);
            Map<PropertyData, Object> optProps = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, optPropList, true);
            stdout.println("Required Properties:");
            for (PropertyData pd : reqProps.keySet()) {
                String propStr = BACnetDebug.tsPropid(pd.propid);
                Object value = reqProps.get(pd);
                String propValue;
                if (value instanceof String) {
                    propValue = (String) value;
                } else {
                    // Any value that is not a String is assumed to be a CJException; any other
                    // type would throw ClassCastException here.
                    propValue = ((CJException) value).getMessage();
                }
                stdout.println(propStr + " = " + propValue);
            }
            stdout.println("Optional Properties:");
            for (PropertyData pd : optProps.keySet()) {
                String propStr = BACnetDebug.tsPropid(pd.propid);
                Object value = optProps.get(pd);
                String propValue;
                if (value instanceof String) {
                    propValue = (String) value;
                } else {
                    propValue = ((CJException) value).getMessage();
                }
                stdout.println(propStr + " = " + propValue);
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    private void doBACnetPropList() {
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        try {
            List<PropertyData> props = ObjectDiscovery.getObjectPropertyList(vars.connection, vars.bacnetDevice, vars.bacnetObject);
            Iterator<PropertyData> iterator = props.iterator();
            while (iterator.hasNext()) {
                PropertyData item = iterator.next();
                String propStr = BACnetDebug.tsPropid(item.propid);
                stdout.println(propStr);
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    private void readPropertyMult(List<PropertyData> property) throws CJException {
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        Map<PropertyData, Object> props = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, property, true);
        displayRPMResults(props);
    }

    private void doBACnetReadPropMultRecurse() {
        String objTypeStr =  nextStringArg("AI");
        int objType;
        // A leading digit means a numeric object type; anything else goes through the name lookup.
        // An empty argument would throw here because of charAt(0).
        if (Character.isDigit(objTypeStr.charAt(0))) {
            objType = Integer.parseInt(objTypeStr);
        } else {
            objType = BACnet.objectTypeStringToInt(objTypeStr);
        }
        if (vars.bacnetDevice == null) {
            stderr.println("Do BACnet here first to set the connection and BACnet device to use.");
            return;
        }
        List<CoreNode> objNodes;
        // Discovered nodes are searched by category under the current node; otherwise the object
        // nodes come from the owning equipment.
        if (currentNode.isDiscovered()){
            objNodes = CoreNode.findDescendantsOfCategory(currentNode, 16384, true);
        } else {
            try {
                CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
                objNodes = equip.getAllObjectNodes();
            } catch (CoreNotFoundException e) {
                stderr.println("Could not find equipment for this location: "+currentNode);
                return;
            }
        }
        List<String> myBACnetObjNodes = new ArrayList<String>();
        for (CoreNode obj : objNodes) {
            CoreBACnetObjectNode myob = (CoreBACnetObjectNode) obj;
            String objidstr = myob.getObjectId();
            // An objType of -1 turns the filter off so every object node is kept. The cast above
            // assumes every node found is a CoreBACnetObjectNode.
            if ((BACnet.getObjidType(BACnet.stringToInt(objidstr)) != objType) && (objType != -1)) {
                  continue;
            }
            myBACnetObjNodes.add(objidstr);
        }
        stdout.println("My BACnet Object Nodes="+myBACnetObjNodes);
        List<PropertyData> properties = generatePropertiesList();
        List<BACnetMultiplePropertyContainer> rpmdata = new ArrayList<BACnetMultiplePropertyContainer>();
        for (String objstring: myBACnetObjNodes) {
            BACnetMultiplePropertyContainer bopc = new BACnetMultiplePropertyContainer(vars.bacnetDevice, objstring, properties);
            rpmdata.add(bopc);
        }
        // With no matching objects there is nothing to send, so no request is made.
        if (rpmdata.isEmpty()) {
            return;
        }
        try {
            Map<Integer, Map<PropertyData, Object>> objMap = RPMUtility.readPropertyMulti(vars.connection, rpmdata, true, false);
            for (Map.Entry<Integer, Map<PropertyData, Object>> entry: objMap.entrySet()){
                stdout.println("Object="+BACnet.intToString(entry.getKey()));
                displayRPMResults(entry.getValue());
            }
        } catch (CJException e) {
            showException(e);
        }
    }

    private void displayRPMResults(Map<PropertyData, Object> props) {
        for (Map.Entry<PropertyData, Object> entry: props.entrySet()) {
            PropertyData item = entry.getKey();
            String propStr = " -- "+BACnetDebug.tsPropid(item.propid);
            if (item.index >= 0) {
                propStr += "[" + item.index + "]";
            }
            Object o = props.get(item);
            // Entries that are neither a BACnetException nor a String are skipped without any
            // output.
            if (o instanceof BACnetException) {
                stdout.println(propStr + " : " + ((BACnetException) o).getMessage());
            } else if (o instanceof String) {
                stdout.println(propStr + "=" +  o.toString());
            }
        }
    }

    private List<PropertyData> generatePropertiesList() {
        List<PropertyData> properties = new ArrayList<PropertyData>();
        while (hasMoreArgs()) {
            String pval = nextStringArg("present-value");
            // "name@n" selects array index n. The check is piPos > 0, so an '@' in the first
            // position is not treated as an index, and a non-numeric index throws
            // NumberFormatException.
            int piPos = pval.indexOf('@');
            int piarg = -1;
            if (piPos > 0) {
                piarg = Integer.parseInt(pval.substring(piPos+1));
                pval = pval.substring(0, piPos);
            }
            @SuppressWarnings({"RedundantCast"})
            short property = (short)BACnetDebug.fsPropName(pval);
            PropertyData pd = new PropertyData(property, piarg, -1);
            properties.add(pd);
        }
        // With no property arguments the list falls back to one entry, property 105, so a request
        // never goes out empty.
        if (properties.isEmpty()) {
            properties.add(new PropertyData(105, -1, -1));
        }
        return properties;
    }

    private void doBACnetReadPropMult() {
        try {
            List<PropertyData> properties = generatePropertiesList();
            readPropertyMult(properties);
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    private void doBACnetReadSchedule() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }
            // Only schedule objects are accepted, given either as the numeric type 17 or by the
            // SCH prefix.
            if ((vars.bacnetObject == null) || (!vars.bacnetObject.startsWith("17") && !vars.bacnetObject.startsWith("SCH"))) {
                stdout.println("Bacnet object is invalid.  Use \"bacnet object\" to set the object to a valid schedule object.");
                return;
            }
            SchedCommContext context = new SchedCommContext(vars.connection);
            String text = ReadScheduleUtility.readModuleSchedules(context, vars.bacnetDevice, vars.bacnetObject);
            stdout.println("Module Schedules: \n" + text);
        } catch (CJException e) {
            stdout.println("readSchedule error: " + e);
        }
    }

    private void doBACnetReadFile() throws IOException {
        // Each nextStringArgIs call is tried in turn against the next argument; an unknown or
        // missing keyword falls through to the binary read.
        if (nextStringArgIs("text")) {
            doBACnetReadTextFile();
        } else if (nextStringArgIs("access")) {
            doBACnetReadAccessFile();
        } else if (nextStringArgIs("bin")) {
            doBACnetReadBinaryFile();
        } else {
            doBACnetReadBinaryFile();
        }
    }

    private void doBACnetReadBinaryFile() {
        try {
            int offset = nextIntArg(0);
            // A size of -1 is passed to the container as is, for reading without a fixed length.
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
            BACnetServiceRequest request = new BACnetServiceRequest(106, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            hexDump(container.getBuffer().getData(), offset);
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }


    private void hexDump(byte[] data, int offset) {
        StringBuffer line = new StringBuffer(80);
        // Each row shows 16 bytes, so 40 bytes print as three rows, the last holding 8 bytes
        // padded with blanks in the hex column.
        for (int row = 0; row * 16 < data.length; row++) {
            line.setLength(0);
            // The address column is the caller's offset plus the row start, so a file read from
            // offset 32 labels its first row 32 in hex, not 0.
            line.append(toHex(offset + row * 16, 4) + ": ");
            for (int i = 0; i < 16; i++) {
                if (row * 16 + i < data.length) {
                    line.append(toHex(data[row * 16 + i], 2) + " ");
                } else {
                    line.append("   ");
                }
            }
            for (int i = 0; i < 16; i++) {
                if (row * 16 + i < data.length) {
                    byte b = data[row * 16 + i];
                    // Only printable ASCII (0x20 to 0x7e) is shown as text. Bytes are signed, so
                    // 0x80 to 0xFF compare as negative and print as '.'.
                    if ((b >= 0x20) && (b <= 0x7e)) {
                        line.append((char) b);
                    } else {
                        line.append('.');
                    }
                }
            }
            stdout.println(line.toString());
            // The test runs after the row is printed, so the cutoff comes after row index 5001,
            // which means 5002 rows have been shown.
            if (row > 5000) {
                stdout.println("Only showing first 5000 rows of data. Data length=" + data.length);
                break;
            }
        }
    }


    private void doBACnetReadTextFile() throws IOException {
        try {
            int offset = nextIntArg(0);
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
            BACnetServiceRequest request = new BACnetServiceRequest(106, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            // The bytes are decoded as ISO-8859-1, so every byte maps to one character and nothing
            // fails to decode. The text goes to stderr.
            stderr.println(new String(container.getBuffer().getData(), "8859_1"));
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    private void doBACnetReadAccessFile() {
        try {
            int offset = 0;
            int mbmem = 0;
            int size = 14;
            while (true) {
                // Checked on every pass, although the object does not change inside the loop; only
                // an object id ending in "99908" is read as an access report.
                if (!vars.bacnetObject.endsWith("99908")) {
                    stdout.println("Can not run access report. Either instance number is not '999' or file selected is not '08'.");
                    return;
                }
                // This overrides the initial 14, so every read asks for 18 bytes and the mbmem
                // branch below always runs.
                size = 18;
                BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
                container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
                BACnetServiceRequest request = new BACnetServiceRequest(106, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);
                byte[] data = container.getBuffer().getData();
                // Each record is read as a 2-byte mbid at offset 0, then 4-byte pars, stat and
                // xdata at offsets 2, 6 and 10; mbmem comes from offset 14 only because size is
                // 18, so every read needs at least 18 bytes back.
                int mbid = binRead(data, 0, 2);
                int pars = binRead(data, 2, 4);
                int stat = binRead(data, 6, 4);
                int xdata = binRead(data, 10, 4);
                if (size > 14) {
                    mbmem = binRead(data, 14, 4);
                }
                stdout.println("mbid="+CJProduct.getProperty("mbid."+mbid, ""+mbid)+" pars="+pars+" stat="+stat+" xdata="+xdata+" mbmem="+mbmem);
                // An mbid of 0xffff (two bytes of 0xff) ends the report; no other exit leaves this
                // loop except the object-name check or an exception.
                if (mbid == 0xffff) return;
                // Records are packed back to back, so the next read starts 18 bytes further on: 0,
                // 18, 36 and so on.
                offset += size;
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Read 2 or 4 bytes from data in network order
     * @param data the buffer of data to read
     * @param offset the offset into data to start
     * @param size the number or bytes to read
     * @return the value as an int
     */
    private int binRead(byte[] data, int offset, int size) {
        int result = 0;
        for (int i = 0; i < size; i++) {
            // Bytes are taken in network (big-endian) order: {0x01, 0x02} gives 0x0102 = 258. With
            // size 4, a leading byte of 0x80 or above makes the result negative.
            result <<= 8;
            // Masking with 0xff stops Java from sign-extending bytes; without it, 0xFF would OR in
            // as -1 and wipe out the higher bytes.
            result |= data[offset+i] & 0xff;
        }
        return result;
    }

    private void offsetProgress(int offset) {
    }

    private void doSetupDrops() {
        int segDrop = nextIntArg(-1);
        dropSegments(segDrop);
    }

    private void dropSegments(int dropSeg) {
        TSM_Worker.resetFirstTime();
        // Any drop state left over from an earlier run is reset first. A positive segment number
        // also arms dropping of the complex ACK, while zero or a negative number turns both off.
        TSM_Worker.setDropSegAckTest(dropSeg, true);
        if (dropSeg > 0){
            TSM_Worker.setDropComplexAck(0, true);
            stdout.println("Segment ACK "+dropSeg+" and Complex ACK will be dropped when received by CLIENT.");
        } else {
            TSM_Worker.setDropComplexAck(-1, true);
            stdout.println("Segment drops turned off.");
        }
    }

    // These are filled once by the static block below and shared by all instances. The values
    // report lists property 105 as required and 80 as optional.
    private static List<PropertyData> reqPropList = new ArrayList<PropertyData>();
    private static List<PropertyData> optPropList = new ArrayList<PropertyData>();

    static {
        reqPropList.add(new PropertyData(105, -1,-1));
        optPropList.add(new PropertyData(80, -1,-1));
    }

    int chunkNumber=0;
    int writeOffset=0;
}
