/*
 * Collects CCN lookups over core nodes. It reads a device's CCN element number from its driver
 * tree, finds the site's CCN group and its connection target, and derives CCN addresses for
 * equipment. It also classifies devices as integrators or embedded gateways, counts gateways among
 * the session's BACnet devices, and builds NAT address-with-port strings. The instance methods
 * keep no state; the only shared state is the static cleanup handler, which every caller sets and
 * reads. The integrator test gates both the NAT address lookup here and the callers in the limit
 * and NAT binding classes.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.List;

@Deprecated
public class CcnCoreHelper {
    private static final CJTrace trace = new CJTrace(CcnCoreHelper.class);
    /**
     * Shared by the whole process and null until setCleanupHandler is called, so anyone reading it
     * must handle null.
     */
    private static CcnCleanup cleanupHandler = null;

    public static CcnCleanup getCleanupHandler() {
        return cleanupHandler;
    }

    public static void setCleanupHandler(CcnCleanup cleanupHandler) {
        CcnCoreHelper.cleanupHandler = cleanupHandler;
    }

    @Deprecated
    public int getCcnElementNumber(CoreBACnetHWDevice device) throws CJException {
        if(!device.supportsCCN()) {
            throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");
        }
        // The element number sits at a fixed path under the device's driver parameters and is read
        // as unsigned; the supportsCCN check above is the precondition for this path to exist.
        CoreNode elementNode = device.evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/addrdevice/belement");
        return elementNode.asUnsigned().getValue();
    }

    /**
     * Find the CCN connection <connection> node for the given CCN device.
     *
     * @param devNode A CCN HW device in the CCN group
     * @return The <connection> node of the given device or null if not found for
     * some unexpected reason.
     */
    public CoreNode findCcnConnection(CoreNode devNode) {
        try {
            CoreCcnGroup groupNode = findCcnGroup(devNode);
            // The group's connection child holds only a TARGET reference to the real connection
            // node; a missing group, a missing child or a broken reference all give null instead
            // of an exception.
            CoreNode tildeConnectionNode = groupNode.getExpectedChild(RefName.CONNECTION);
            return tildeConnectionNode.getCoreNodeAttribute(CoreNode.TARGET);
        } catch (CoreNotFoundException | CoreIntegrityException e) {
            return null;
        }
    }

    /**
     * Find the CCN group node this node is part of, if any.
     *
     * @param devNode A node in the CCN group (such as a CCN HW Device)
     * @return The <ccngroup> that device is part of
     * @throws CoreNotFoundException if this node is not part of a CCN group
     */
    private CoreCcnGroup findCcnGroup(CoreNode devNode) throws CoreNotFoundException {
        CoreSiteNode siteNode = (CoreSiteNode)devNode.findMySite();

        // Look up the site's <ccngroup> child by its node type.
        return (CoreCcnGroup) siteNode.getChildByType((short) 599);
    }

    @Deprecated
    public CcnAddress getCcnAddressFromDeviceMicroblock(CoreBACnetEquipmentNode eq) throws CcnException {
        try {
            // A CoreNotFoundException raised while reading the microblock or its children is
            // reported as CcnException "Not a CCN equipment".
            CoreNode mb = eq.getChildByType((short) 608);
            CoreNode busNode = mb.getChild("bus");
            CoreNode addNode = mb.getChild("element");
            // Bus and element are stored as text and parsed as decimal, so "0" and "12" give
            // CcnAddress(0, 12); non-numeric text throws NumberFormatException, which is not
            // caught here.
            int bus = Integer.parseInt(busNode.getValueString());
            int elem = Integer.parseInt(addNode.getValueString());
            return new CcnAddress(bus, elem);
        }
        catch (CoreNotFoundException e) {
            throw new CcnException("Not a CCN equipment");
        }
    }

    @Deprecated
    public CcnAddress getCcnAddress(CoreEquipmentNode eq) {
        try {
            CoreCcnHWDevice  device = (CoreCcnHWDevice)eq.findMyControlDevice();
            return device.getCcnAddress();
        } catch (CoreNotFoundException e) {
            // The address (-1, -1) marks equipment that has no control device.
            return new CcnAddress(-1, -1);
        }
    }

    @Deprecated
    public boolean isIvuIntegrator(CoreBACnetHWDevice device) {
        // Only node type 233 or a PSM device can qualify; such a device must also support CCN and
        // be an IP device.
        if (device.getNodeType() != 233 && !device.isPSM())
        {
            return false;
        }

        return device.supportsCCN() && device.isIPDevice();
    }

    public boolean isIvuIntegratorWithDiscovery(CoreBACnetHWDevice device)
    {
        try
        {
            // Because of short-circuiting, the vendor permission check runs only for integrators;
            // a CJException from it counts as no discovery.
            return isIvuIntegrator(device) && new MpxPermissionHandler().supportsVendor(device, DeviceDefinition.Vendor.carrier);
        }
        catch (CJException e)
        {
            return false;
        }
    }


    @Deprecated
    public boolean isEmbeddedCcnGateway(CoreBACnetHWDevice device) {
        // The literal is the receiver of equals, so a device without a definition attribute gives
        // false instead of failing.
        return "/defs/bacnet/carrier/devicetypes/device-router/ivuexpi".equals(device.getAttribute(CoreNode.DEFINITION));
    }
    public boolean multipleCcnGatewayAllowed(CoreBACnetHWDevice hwd) {

        boolean multiCcnSupported = Feature.CcnMultipleGateways.isSupported();

        boolean haveAGateway = (countCCNGateway(hwd) > 0);
        // Another gateway is allowed when none exists yet or when the feature is enabled; with one
        // existing gateway and the feature off, the result is false.
        return (!haveAGateway || multiCcnSupported);
    }
    private int countCCNGateway(CoreBACnetHWDevice device) {
        int count = 0;
        List<CoreNode> deviceList = CoreBACnetHWDevice.getAllBACnetDevices(device.getSession());
        for (CoreNode deviceNode : deviceList) {

            // Every entry in the session's BACnet device list is assumed to be a
            // CoreBACnetHWDevice.
            CoreBACnetHWDevice bacnetDeviceNode = (CoreBACnetHWDevice) deviceNode;
            if (bacnetDeviceNode.supportsCCN()) {

                try {
                    // A device whose gateway check throws CJException is left out of the count.
                    if (bacnetDeviceNode.isCCNGateway()) {
                        count++;
                    }
                } catch(CJException ie){

                }
            }
        }
        if (trace.on) {
            trace.info("Found " + count + " devices that indicate they are the gateway");
        }

        return count;
    }

    public String getNatAddressForCcn(CoreBACnetHWDevice node) {
        if (isIvuIntegrator(node)) {
            String nodeMacString = node.getAttribute(CoreNode.NAT_ADDRESS);
            if (nodeMacString != null) {
                // A missing NAT CCN port attribute falls back to 50005; a non-integrator or a
                // device without a NAT address gives "".
                int natCcnPort = node.getIntAttribute(CoreNode.NAT_CCN_PORT, 50005);
                return getNatAddressForCcn(nodeMacString, natCcnPort);
            }
        }
        return "";
    }

    public String getNatAddressForCcn(String natAddress, int natCcnPort) {
        // An out-of-range port is replaced with the default 50005 before the port is joined to the
        // address.
        if (CJCommUtility.isPortOutOfRange(natCcnPort)) {
            natCcnPort = 50005;
        }
        return CJCommUtility.addPortToIPAddress(natAddress, natCcnPort);
    }
}
