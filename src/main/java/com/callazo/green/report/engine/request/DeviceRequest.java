/*
 * Walks the node tree under a location and emits a "device" output for each hardware device it
 * meets, with fields for name, status, colour, versions, download option, vendor, serial number,
 * local access and downloader. Before calling testAndOutput, the walker sets noCommStatus for each
 * device. The status, colour and version makeFresh methods return null while it is set, and
 * getStatus then shows that message. The get methods turn a given response node into display text,
 * returning null or an empty string when none is given. Devices in category 134221824 are also
 * queried for their device table, which replaces noCommStatus and sets several field values
 * directly.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.Request;

public class DeviceRequest extends Request {
    /**
     * Per-device state shared between the walker and the getters. Null means the device can be
     * read; otherwise it holds the message getStatus returns. process reassigns it for every
     * device before testAndOutput, so the getters for that device see the right value.
     */
    private String noCommStatus = null;
    /**
     * Rebuilt at the start of each doOutput. infoResources uses the operator's locale for status
     * messages, and staticResources uses the system locale for fixed labels.
     */
    private PropertyResource infoResources;
    private PropertyResource staticResources;
    private Field color;
    private Field colorNumber;
    private Field driverVersion;
    private Field bootVersion;
    private Field downloadOption;
    private Field vendorName;
    private Field serialNumber;
    private Field rnetLocalAccess;
    private Field downloadedBy;

    /**
     * The kept Field references let processCarrierDevice assign values directly instead of through
     * the getters.
     */
    public DeviceRequest() {
        createField("name", I18N_STRING, EvaluationCost.MEDIUM);
        createField("status", STRING, EvaluationCost.HIGH, true);
        color = createField("color", STRING, EvaluationCost.HIGH, true);
        bootVersion = createField("boot-version", STRING, EvaluationCost.HIGH, true);
        driverVersion = createField("driver-version", STRING, EvaluationCost.HIGH, true);
        colorNumber = createField("color-number", STRING, EvaluationCost.HIGH, true);
        downloadOption = createField("download-option", STRING, EvaluationCost.HIGH, false);
        vendorName = createField("vendor-name", STRING, EvaluationCost.HIGH, true);
        serialNumber = createField("serial-number", STRING, EvaluationCost.HIGH, true);
        rnetLocalAccess = createField("rnet-local-access", STRING, EvaluationCost.HIGH, true);
        downloadedBy = createField("downloaded-by", STRING, EvaluationCost.HIGH, true);
    }

    @Override
    public void doOutput(final Context context, CoreNode location, final Object targetObject) throws Exception {
        // These resources depend on the session's operator, so they are built per call rather than
        // once in the constructor.
        infoResources = new PropertyResource(location.getSession().getOperator().getUserLocale(), "MessageLanguageResource");
        staticResources = new PropertyResource(LanguageManager.getSystemLocale(), "StaticText");

        TreeWalker walker = new TreeWalker(true) {
            @Override
            protected void process(CoreNode node) throws Exception {
                // Progress is reported for every visited node, device or not.
                context.reportProgress();
                if(node.isInCategory(4096)) {
                    CoreHWDevice device=(CoreHWDevice)node;

                    // An out-of-service or unreadable device gets a message looked up under "i"
                    // plus the field status integer plus "s"; for example, status 3 uses the key
                    // "i3s".
                    if (device.isOutOfService() || (!DeviceEquipmentStatusList.canReadFromField(device))) {
                        FieldStatus fieldStatus=device.getFieldStatus();
                        noCommStatus=infoResources.lookup("i"+ fieldStatus.getInteger()+ "s");
                    }
                    else {
                        noCommStatus=null;
                    }
                    // The carrier query runs after the status decision and replaces noCommStatus
                    // in every outcome.
                    if (device.isInCategory(134221824)) {
                        processCarrierDevice((CoreCcnHWDevice) (Object) device);
                    }

                    testAndOutput(context, "device", node, node);
                }

                // The walk descends only from nodes outside category 1048576, and only into their
                // category 4 children, sorted.
                if(!node.isInCategory(1048576))
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(4)));
            }
        };
        walker.start(location);
    }

    /**
     * Always leaves noCommStatus non-null: "Found device" plus the address on success, the
     * exception message for a CcnException, or a fixed failure text for another CJException.
     * Success also sets colour number "10" and the driver version from the model number. Colour
     * and boot version are cleared in every outcome.
     */
    private void processCarrierDevice(CoreCcnHWDevice device) {
        // For example, bus 0 and element 12 give "(0,12)".
        String displayAddress="(" + device.getBusNumber() + "," + device.getElementNumber() + ")";
        try {
            CcnDeviceTable devTable=getDeviceTable(device);

            driverVersion.setValue(devTable.getModelNumber());
            noCommStatus="Found device " + displayAddress;
            colorNumber.setValue("10");
        }
        catch (CcnException e) {
            noCommStatus=e.getMessage();
            colorNumber.setValue(null);
        }
        catch (CJException e) {
            noCommStatus="Failed to communicate to device "+ displayAddress;
            colorNumber.setValue(null);
        }

        color.setValue(null);
        bootVersion.setValue(null);
    }

    /**
     * Builds a network object for the device's site and reads the table through the discovery
     * helper of its IP connection. A CJException from any step propagates to processCarrierDevice.
     */
    private CcnDeviceTable getDeviceTable(CoreCcnHWDevice ccnDevice) throws CJException {
        CcnNetwork network= CcnFactory.instance().createCcnNetwork((CoreSiteNode) (Object) ccnDevice.findMySite());

        CcnIPConnection conn = network.getCcnConnection().getCcnIpConnection();
        CcnDiscoveryHelper helper = conn.getDiscoveryHelper();

        return helper.readDeviceTable(ccnDevice.getBusNumber(), ccnDevice.getElementNumber());
    }

    @Override
    protected Class getComResponseClass() {
        return CoreNode.class;
    }

    @Override
    protected Class getTargetObjectClass() {
        return CoreNode.class;
    }

    // =======================================================================================
    // Bean getter methods
    // =======================================================================================

    public I18NField.Values getName(CoreNode deviceNode) {
        // testValue holds the name in the system locale, alongside the default display name in
        // value.
        I18NField.Values holder = new I18NField.Values();
        holder.value = deviceNode.getDisplayName();
        holder.testValue = deviceNode.getDisplayName(LanguageManager.getSystemLocale());
        return holder;
    }

    /**
     * Returns null while noCommStatus is set or when the device has no colour node. makeFresh(0)
     * refreshes the node before a getter reads it. makeFreshColorNumber does the same work.
     */
    public CoreNode makeFreshColor(CoreNode deviceNode) throws CJException {
        if (noCommStatus != null) return null;
        try {
            CoreNode color=deviceNode.findMyColor();
            color.makeFresh(0);
            return color;
        }
        catch(CoreNotFoundException e) {
            return null;
        }
    }

    public String getColor(CoreNode deviceNode, CoreNode comResponseNode) {
        if (comResponseNode != null) return comResponseNode.getDisplayValueString();
        return null;
    }

    public CoreNode makeFreshColorNumber(CoreNode deviceNode) throws CJException {
        if (noCommStatus != null) return null;
        try {
            CoreNode color = deviceNode.findMyColor();
            color.makeFresh(0);
            return color;
        }
        catch(CoreNotFoundException e) {
            return null;
        }
    }

    /**
     * Without a response node, carrier devices get null and every other device gets "15".
     */
    public String getColorNumber(CoreNode deviceNode, CoreNode comResponseNode) {
        if (comResponseNode != null) return comResponseNode.getValueString();
        if (deviceNode.isInCategory(134221824)) return null;
        return "15";
    }

    /**
     * An expression failure for driver/device/system_status yields null rather than an exception.
     */
    public CoreNode makeFreshStatus(CoreNode deviceNode) throws CJException {
        if (noCommStatus != null) return null;
        try {
            CoreNode status=deviceNode.evalToNode("driver/device/system_status");
            status.makeFresh(0);
            return status;
        }
        catch (CoreExpressionException e) {
            return null;
        }
    }

    public String getStatus(CoreNode deviceNode, CoreNode comResponseNode) {
        // noCommStatus takes priority over any response value.
        if (noCommStatus != null) return noCommStatus;
        if (comResponseNode != null) return comResponseNode.getDisplayValueString();
        return null;
    }

    /**
     * Only BACnet devices resolve a firmware node; other devices return null. A refresh failure is
     * stored on the node with setError, and the node is still returned.
     */
    public CoreNode makeFreshBootVersion(CoreNode deviceNode) throws CJException {
        if (noCommStatus != null) return null;
        CoreNode frNode = null;
        if(deviceNode.isInCategory(NodeType.PROTOCOL_BACNET)) {
        	frNode = deviceNode.evalToNode("driver/device/firmware_revision");
        }
        else if(deviceNode.isInCategory(NodeType.PROTOCOL_CMNET)) {
        }
        try{
            if (frNode != null)
                frNode.makeFresh(0);
        }
        catch (CJException e) {
            frNode.setError(e);
        }
        return frNode;
    }

    /**
     * For BACnet, returns the text between "ver=" and the next comma after "BOOT(". For example,
     * "...BOOT(ver=2.05,...)" gives "2.05". Without "BOOT(", the whole string is returned. CMNET
     * returns the string unchanged, and other protocols return null.
     */
    public String getBootVersion(CoreNode deviceNode, CoreNode frNode) {
        if (frNode == null)
            return null;
        String fwr = frNode.getValueString();
        if (fwr == null)
            return null;
        if(deviceNode.isInCategory(NodeType.PROTOCOL_BACNET)) {
            int mainIdx = fwr.indexOf("BOOT(");
            if (mainIdx != -1) {
                int startIdx = fwr.indexOf("ver=", mainIdx);
                return fwr.substring(startIdx + 4, fwr.indexOf(",", startIdx));
            }
            else
                return fwr;
        }
        else if(deviceNode.isInCategory(NodeType.PROTOCOL_CMNET)) {
            return fwr;
        }
        return null;
    }

    public CoreNode makeFreshDriverVersion(CoreNode deviceNode) throws CJException {
        if (noCommStatus != null) return null;
        CoreNode frNode = null;
        if(deviceNode.isInCategory(NodeType.PROTOCOL_BACNET) ) {
        	frNode = deviceNode.evalToNode("driver/device/firmware_revision");
        }
        else if(deviceNode.isInCategory(NodeType.PROTOCOL_CMNET)) {
        }
        try {
            if(frNode != null) 
               frNode.makeFresh(0);
        }
        catch(CJException e) {
            frNode.setError(e);
        }
        return frNode;
    }

    /**
     * Same extraction as getBootVersion, but the marker searched for is "MAIN(".
     */
    public String getDriverVersion(CoreNode deviceNode, CoreNode frNode) throws CJException {
        if(frNode == null)
            return null;
        String fwr = frNode.getValueString();
        if(fwr == null)
            return null;
        if(deviceNode.isInCategory(NodeType.PROTOCOL_BACNET)) {
            int mainIdx = fwr.indexOf("MAIN(");
            if (mainIdx != -1) {
                int startIdx = fwr.indexOf("ver=", mainIdx);
                return fwr.substring(startIdx + 4, fwr.indexOf(",", startIdx));
            }
            else
                return fwr;
        }
        else if(deviceNode.isInCategory(NodeType.PROTOCOL_CMNET)) {
            return fwr;
        }
        return null;
    }

    /**
     * FULL_SOURCE shows "Yes". Any other setting shows the localized Debug_Mode label when
     * debug-mode download is supported and enabled for the device, and otherwise an empty string.
     */
    public String getDownloadOption(CoreNode deviceNode) {
        CoreHWDevice.DownloadOptionSetting setting = ((CoreHWDevice) deviceNode).getDownloadOptionSetting();
        switch (setting) {
            case FULL_SOURCE:
                return "Yes";
            default:
                // A device which supports debug-mode download with the Optimize Download
                // option shows "Debug Mode".
                if (new OptimizeDownloadSettings().isDebugModeSupportedEnabled((CoreHWDevice) deviceNode)) {
                    // display Debug Mode
                    return staticResources.lookup("Debug_Mode");
                } else {
                    // display nothing
                    return "";
                }
        }
    }

    /**
     * Unlike status, colour and versions, the vendor, local access, serial number and
     * downloaded-by nodes are refreshed even while noCommStatus is set.
     */
    public CoreNode makeFreshVendorName(CoreNode deviceNode) throws CJException {
        try{
            CoreNode vendorNameNode = deviceNode.evalToNode("driver/device/vendor_name");
            vendorNameNode.makeFresh(0);
            return vendorNameNode;
        }
        catch (CoreExpressionException e) {
            return null;
        }
    }

    /**
     * Gives an empty string rather than null when no node is supplied.
     */
    public String getVendorName(CoreNode deviceNode, CoreNode comResponseNode) {
    	if(comResponseNode != null) 
            return comResponseNode.getValueString();
    	else
            return "";
    }

    public CoreNode makeFreshRnetLocalAccess(CoreNode deviceNode) throws CJException {
        try{
            CoreNode rnetLocalAccessNode = deviceNode.evalToNode("driver/~rnet_local_access");
            rnetLocalAccessNode.makeFresh(0);
            return rnetLocalAccessNode;
        }
        catch (CoreExpressionException e) {
            return null;
        }
    }

    /**
     * Any value other than "true", ignoring case, shows "No", and a missing node shows empty text.
     */
    public String getRnetLocalAccess(CoreNode deviceNode, CoreNode comResponseNode) {
        if(comResponseNode != null) {
            if(comResponseNode.getValueString().equalsIgnoreCase("true")) {
                return "Yes";
            }
            else {
                return "No";
            }
        }
        else {
            return "";
        }
    }

    public CoreNode makeFreshSerialNumber(CoreNode deviceNode) throws CJException {
        try{
        	CoreNode serialNumberNode = deviceNode.evalToNode("driver/device/SerialNumber");
            serialNumberNode.makeFresh(0);
            return serialNumberNode;
        }
        catch (CoreExpressionException e) {
            return null;
        }
    }

    /**
     * Without a response node, a non-CMNET device has its serial number property read straight
     * from the device over a connection, with the device id passed as both identifiers. A
     * BACnetException shows the localized See_Modstat label, any other CJException shows empty
     * text, and CMNET devices always get empty text.
     */
    public String getSerialNumber(CoreNode deviceNode, CoreNode comResponseNode) {
    	if(comResponseNode != null) 
            return comResponseNode.getValueString();
    	
        if (!deviceNode.isInCategory(NodeType.PROTOCOL_CMNET)) {
            try {
                Connection conn = ConnectionManager.connectTo(deviceNode).getConnection();
                String devid = ((CoreHWDevice) deviceNode).getDeviceId();
                return RPUtility.readPropertyAsString(conn, devid, devid, BACnet.PROPID_ALC_DEVICE_SERIAL_NUMBER, -1);
            } catch (BACnetException e) {
                return staticResources.lookup("See_Modstat");
            } catch (CJException e) {
                return "";
            }
        }
        else {
        	return "";
        }
    }

    public CoreNode makeFreshDownloadedBy(CoreNode deviceNode) throws CJException {
        try{
        	CoreNode downloadedByNode = deviceNode.evalToNode("driver/device/download_id");
            downloadedByNode.makeFresh(0);
            return downloadedByNode;
        }
        catch (CoreExpressionException e) {
            return null;
        }
    }

    /**
     * Gives an empty string rather than null when no node is supplied.
     */
    public String getDownloadedBy(CoreNode deviceNode, CoreNode comResponseNode) {
    	if(comResponseNode != null) 
            return comResponseNode.getValueString();
    	else
            return "";
    }
}
