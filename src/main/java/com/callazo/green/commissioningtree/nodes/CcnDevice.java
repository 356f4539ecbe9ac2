/*
 * Extends Device with CCN settings held in a CcnDeviceManager, created from a node that must be a
 * CoreBACnetHWDevice. applyValues applies the base device fields first, then the gateway role,
 * baud rate, element number and NAT port. asRecord and getTraits add these values and CCN flags to
 * the output. For a gateway, the MAC address is stored as the manager's IP address.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.exception.DuplicateCcnAddressException;
import com.callazo.green.commissioningtree.record.DeviceRecord;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.NatUtility;

import java.util.Map;

public class CcnDevice extends Device {
    private final CcnDeviceManager ccnDeviceManager;

    public CcnDevice(CoreNode node) throws CcnException {
        super(node);
        try {
            ccnDeviceManager = CcnFactory.instance().createCcnDeviceManager((CoreBACnetHWDevice) node);
        } catch (ClassCastException | CJRuntimeException e) {
            throw new CcnException(e.getMessage());
        }
    }

    public void applyValues(DeviceRecord deviceRecord) throws CJException {
        super.applyValues(deviceRecord);

        setCcnGateway(deviceRecord.isCcnGateway);
        setBaudRate(deviceRecord.baudRate);
        setElementNumber(deviceRecord.ccnElementNumber);
        setCcnNatPort(deviceRecord.natCcnPort);
    }

    @Override
    public void setMacAddress(String macAddress) throws CJDataValueException {
        if (macAddress == null || macAddress.equals(getMacAddress())) return;
        if (!isCcnGateway()) {
            super.setMacAddress(macAddress);
            return;
        }
        // A CCN gateway keeps its address as an IP address
        ccnDeviceManager.setIpAddress(macAddress);
        // After the explicit address is stored, the use-default-IP flag is cleared so the node no
        // longer uses the default address.
        node.clearAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS);
    }

    /**
     * Ensures the site has a CCN network, then makes this device its gateway, or clears the
     * network's gateway when false and this device is the gateway.
     */
    public void setCcnGateway(boolean isCcnGateway) throws CoreNotFoundException, CcnException {
        // Creates the site's CCN network if it is missing, so even a false argument can create
        // one. False clears the gateway only when this device is the current gateway.
        CcnNetwork ccnNetwork = CcnFactory.instance().createCcnNetworkCreator((CoreSiteNode)node.findMySite()).ensureCcnNetwork();
        if (isCcnGateway) ccnNetwork.setGateway(ccnDeviceManager);
        else if (isCcnGateway()) ccnNetwork.clearGateway();
    }

    @Override
    public boolean isCcnGateway() {
        return ccnDeviceManager.isGateway();
    }

    public Integer getBaudRate() {
        return ccnDeviceManager.getBaudRate();
    }

    public void setBaudRate(Integer baudRate) {
        // A null or unchanged value is skipped, so the manager is written only on a real change.
        if (baudRate == null || baudRate.intValue() == ccnDeviceManager.getBaudRate()) return;
        ccnDeviceManager.setBaudRate(baudRate);
    }

    public Integer getElementNumber() {
        return ccnDeviceManager.getElementNumber();
    }

    public void setElementNumber(Integer elementNumber) throws DuplicateCcnAddressException, CcnException {
        // Null or unchanged values are skipped. Values above 239 are rejected with a localized
        // message, for example 240 fails while 239 passes; no lower bound is checked here.
        if (elementNumber == null || elementNumber.intValue() == ccnDeviceManager.getElementNumber()) return;
        if (elementNumber > 239) {
            throw new CcnException(StaticTextLookup.lookup("web-commissioning_resources", getUserLocale(), "Ccn_Element_Not_In_Range_Error"));
        }
        ccnDeviceManager.setElementNumber(elementNumber);
    }

    public Integer getCcnNatPort() {
        return ccnDeviceManager.getNatPort();
    }

    public void setCcnNatPort(Integer ccnNatPort) {
        if (ccnNatPort == null || ccnNatPort.intValue() == ccnDeviceManager.getNatPort()) return;
        ccnDeviceManager.setNatPort(ccnNatPort);
    }

    private boolean isNatPortPresent() {
        // True only for node type 233 devices that are IVU integrators on a site with NAT enabled
        // for devices. If the site lookup fails, a fault is logged and false is returned.
        if (node.getNodeType() == 233) {
            try {
                return new CcnCoreHelper().isIvuIntegrator((CoreBACnetHWDevice) node) && new NatUtility().isNatEnabledForDevices((CoreSiteNode)node.findMySite());
            } catch (CoreNotFoundException e) {
                CJProduct.logFault("findMySite failed", e);
            }
        }
        return false;
    }

    @Override
    public DeviceRecord asRecord() {
        DeviceRecord deviceRecord = super.asRecord();
        deviceRecord.ccnElementNumber = getElementNumber();
        deviceRecord.natAddress       = getNatAddress();
        deviceRecord.baudRate         = getBaudRate();
        deviceRecord.natCcnPort       = getCcnNatPort();
        return deviceRecord;
    }

    @Override
    public Map<String, Object> getTraits(){
        Map<String, Object> traits =  super.getTraits();
        // isCcnDevice is true for node types 600 through 607, inclusive.
        traits.put("isCcnDevice", (node.getNodeType() >= 600) && (node.getNodeType() <= 607));
        traits.put("natPortPresent", isNatPortPresent());

        return traits;
    }

    @Override
    public boolean isEmbeddedDevice() {
        // True only for hardware devices that CcnCoreHelper reports as embedded CCN gateways.
        return node instanceof CoreBACnetHWDevice hwDevice && new CcnCoreHelper().isEmbeddedCcnGateway(hwDevice);
    }

}
