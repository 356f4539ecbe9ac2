/*
 * Wraps one BACnet hardware device node as a CCN device manager, reading and writing its
 * addressing, network and baud settings through a shared node adapter and updater. Its CCN address
 * always uses bus 0 plus the element number held by the adapter. The network is rebuilt on each
 * request from the CCN group that the finder locates for the device node, and gateway IP changes
 * are pushed both to the node and to that network's connection. Lookups that fail are mostly
 * turned into defaults (0, empty string, empty result) or unchecked exceptions.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.exception.DuplicateCcnAddressException;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.ccn.util.CcnDeviceDataRetriever;
import com.callazo.green.ccn.util.CcnDeviceManagerUpdater;
import com.callazo.green.ccn.util.CcnFinder;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.ccn.CcnLimits;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentValidationException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class StandardCcnDeviceManager implements CcnDeviceManager
{
    /**
     * Applies element-number changes and equipment moves, validation and attachment against the
     * wrapped device node.
     */
    private final CcnDeviceManagerUpdater ccnDeviceManagerUpdater;
    /**
     * Source for baud rate, element number, gateway status and IP uniqueness checks on the wrapped
     * node.
     */
    private final CcnCoreNodeAdapter ccnCoreNodeAdapter;

    private final CcnDeviceDataRetriever retriever;
    private final CcnFinder ccnFinder;
    private final CcnFactory ccnFactory;

    /**
     * The database node every method reads or writes; equality between managers is decided by its
     * dbid.
     */
    private final CoreBACnetHWDevice deviceNode;

    public StandardCcnDeviceManager(CoreBACnetHWDevice deviceNode,
                            CcnDeviceManagerUpdater ccnDeviceManagerUpdater,
                            CcnDeviceDataRetriever retriever,
                            CcnFinder ccnFinder,
                            CcnFactory ccnFactory,
                            CcnCoreNodeAdapter ccnCoreNodeAdapter)
    {
        this.deviceNode = deviceNode;
        this.ccnFinder = ccnFinder;
        this.retriever = retriever;
        this.ccnFactory = ccnFactory;
        this.ccnDeviceManagerUpdater = ccnDeviceManagerUpdater;
        this.ccnCoreNodeAdapter = ccnCoreNodeAdapter;
    }

    /**
     * A node the adapter rejects with CJException reports a baud rate of 0 rather than failing.
     */
    public int getBaudRate()
    {
        try
        {
            return ccnCoreNodeAdapter.getBaudRate(deviceNode);
        } catch (CJException e)
        {
            return 0;
        }
    }

    public void setBaudRate(int baudRate){
        try {
            ccnCoreNodeAdapter.setBaudRate(deviceNode,baudRate);
        } catch(CJException e){
            throw new RuntimeException("Not a CCN device.");
        }
    }

    /**
     * Falls back to 0 when the adapter cannot read the element number, so getCcnAddress then
     * yields bus 0, element 0.
     */
    @Override
    public int getElementNumber()
    {
        try
        {
            return ccnCoreNodeAdapter.getElementNumber(deviceNode);
        } catch (CJException e)
        {
            return 0;
        }
    }

    /**
     * Element number changes go through the updater rather than the adapter so duplicate addresses
     * can be rejected with DuplicateCcnAddressException; a CcnException is rethrown unchecked.
     */
    public void setElementNumber(int elementNumber) throws DuplicateCcnAddressException {
        try
        {
            ccnDeviceManagerUpdater.updateRouterElementNumber(deviceNode, elementNumber);
        } catch (CcnException e)
        {
            throw new RuntimeException("CCN device doesn't support CCN protocol.", e);
        }
    }
    
    /**
     * A device manager sits on bus 0, so element 5 gives the address (0, 5), which toCcnDevice
     * uses to find the matching device on the network.
     */
    @Override
    public CcnAddress getCcnAddress()
    {
        return new CcnAddress(0, getElementNumber());
    }

    /**
     * The IP address is kept in the node's MAC address attribute; setIpAddress writes the same
     * attribute.
     */
    @Override
    public String getIpAddress()
    {
        return deviceNode.getMacAddress();
    }

    /**
     * For a gateway the address must be unique, and it is also copied into the network's CCN
     * connection so the connection targets the new address; a non-gateway only updates its own
     * node attribute.
     */
    @Override
    public void setIpAddress(String ipAddress) throws CJDataValueException
    {
        if (isGateway())
        {
            if (!ccnCoreNodeAdapter.isUniqueIpAddress(ipAddress, deviceNode))
            {
                throw new CJDataValueException("Failed to set new IP address to CCN gateway because IP address " +
                    ipAddress + " is not unique.");
            }
            deviceNode.setAttribute(CoreNode.MAC_ADDRESS, ipAddress);
            getNetwork().getCcnConnection().setIpAddress(ipAddress);
        } else
        {
            deviceNode.setAttribute(CoreNode.MAC_ADDRESS, ipAddress);
        }
    }

    @Override
    public String getNatAddress() {
        return new CcnCoreHelper().getNatAddressForCcn(toDeviceNode());
    }

    /**
     * Passes 50005 as the value used when the node has no NAT CCN port attribute.
     */
    public int getNatPort() {
        return toDeviceNode().getIntAttribute(CoreNode.NAT_CCN_PORT, 50005);
    }

    public void setNatPort(int port) {
        toDeviceNode().setIntAttribute(CoreNode.NAT_CCN_PORT, port);
    }

    @Override
    public String getDhcpGatewayIp() {
        return deviceNode.getAttribute(CoreNode.DEFAULT_GATEWAY);
    }

    @Override
    public void setDhcpGatewayIp(String setDhcpGatewayIp) throws CJDataValueException {
        deviceNode.setAttribute(CoreNode.DEFAULT_GATEWAY, setDhcpGatewayIp);
    }

    @Override
    public String getSubnetMask() {
        return deviceNode.getAttribute(CoreNode.SUBNET_MASK);
    }

    @Override
    public void setSubnetMask(String subnetMask) throws CJDataValueException {
        deviceNode.setAttribute(CoreNode.SUBNET_MASK, subnetMask);
    }

    @Override
    public boolean isAffectedByDownload()
    {
        return ccnCoreNodeAdapter.isDeviceAffectedByDownload(deviceNode);
    }

    @Override
    public boolean isGateway()
    {
        return ccnCoreNodeAdapter.isGateway(deviceNode);
    }

    /**
     * Maps the device definition's name to a CcnDeviceType and asks that type; a node with no
     * definition is treated as not programmable.
     */
    public boolean isProgrammable() {

        try
        {
            String defName = deviceNode.getDeviceDefinition().getName();
            CcnDeviceType type = CcnDeviceType.valueOfDefinitionName(defName);
            return type.isProgrammableIvuDeviceManager();
        } catch (CoreNotFoundException ignore)
        {
        }

        return false;
    }

    /**
     * Both a null address and an adapter failure are normalised to an empty string, so callers
     * never get null.
     */
    public String getIpAddressOfGateway()
    {
         try
        {
            String address = ccnCoreNodeAdapter.getGatewayIpAddress(deviceNode);
            if(address == null)
                address="";
            return address;
        } catch (CJException e)
        {
            return "";
        }

    }

    /**
     * Equipment is found through the device node, so it is deleted while that node still exists,
     * then the node itself.
     */
    @Override
    public void delete() throws CoreDatabaseException
    {
        deleteAllEquipment();

        deviceNode.delete();
    }

    /**
     * Returns null when the network has no device at this manager's bus 0 address.
     */
    @Override
    @Nullable
    public CcnDevice toCcnDevice()
    {
        return getNetwork().findDeviceFor(getCcnAddress());
    }

    private void deleteAllEquipment() throws CoreDatabaseException
    {
        // createIfMissing is false so deleting does not first create equipment nodes that were
        // never there.
        List<CoreEquipmentNode> equipments = deviceNode.getEquipment(/* createIfMissing */ false);
        for (CoreEquipmentNode equipment : equipments)
            equipment.delete();
    }

    @Override
    public void collectMyEquipmentFromOthers()
    {
        ccnDeviceManagerUpdater.moveEquipmentIntoDeviceManager(deviceNode);
    }

    /**
     * A CcnException while building the limits yields an empty check result instead of an error.
     */
    @Override
    public SystemLimitsCheckResult getAttachmentLimits() {

        try {
            CcnLimits ccnLimits = new CcnLimits(deviceNode);
            return SystemLimits.check(ccnLimits, deviceNode.getSession());
        } catch (CcnException e) {
            return new SystemLimitsCheckResult();
        }

    }

    @Override
    public void attachEquipment(CoreBACnetEquipmentNode equipment) throws CcnException, EquipmentValidationException {

            // Validation runs first; if it throws, addEquipmentToDeviceManager is never reached
            // and nothing is attached.
            ccnDeviceManagerUpdater.validateAttach(deviceNode, equipment);
            ccnDeviceManagerUpdater.addEquipmentToDeviceManager(deviceNode, equipment);
    }

    @Override
    public void uploadDriverParameters() throws CJException
    {
        retriever.uploadDriverParameters(deviceNode);
    }

    /**
     * Builds a new CcnNetwork on every call; a device with no CCN group breaks the data model, so
     * the checked not-found error becomes an unchecked CoreIntegrityException.
     */
    @Override
    public CcnNetwork getNetwork()
    {
        try
        {
            return ccnFactory.createCcnNetwork(ccnFinder.findGroup(deviceNode));
        } catch (CoreNotFoundException e)
        {
            throw new CoreIntegrityException(e);
        }
    }

    CoreBACnetHWDevice toDeviceNode()
    {
        return deviceNode;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a
        // StandardCcnDeviceManager.
        if (o == null || getClass() != o.getClass()) return false;

        StandardCcnDeviceManager ccnDevice = (StandardCcnDeviceManager) o;

        return deviceNode.getDbid() == (ccnDevice.deviceNode.getDbid());
    }

    @Override
    public int hashCode()
    {
        return (deviceNode != null) ? deviceNode.hashCode() : 0;
    }
}
