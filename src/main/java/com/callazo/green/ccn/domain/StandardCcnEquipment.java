/*
 * Exposes one BACnet equipment node as CCN equipment whose bus and element address is stored in
 * two expected child nodes, "bus" and "element", of a separate CoreNode, each holding its number
 * in the VALUE attribute. Reading the address combines both children; writing sets bus then
 * element and logs the change when detailed tracing is on. The owning CCN device is resolved from
 * the equipment's control device through the shared factory instance.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.util.CcnDeviceUpdater;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.Nullable;

public class StandardCcnEquipment implements CcnEquipment
{
    private static final CJTrace trace = new CJTrace(StandardCcnEquipment.class);
    private final CoreBACnetEquipmentNode equipmentNode;
    /**
     * Holds the "bus" and "element" children that make up this equipment's CCN address.
     */
    private final CoreNode crdevNode;
    private final CcnDeviceUpdater deviceUpdater;

    public StandardCcnEquipment(CoreBACnetEquipmentNode equipmentNode, CoreNode crdevNode, CcnDeviceUpdater deviceUpdater)
    {
        this.equipmentNode = equipmentNode;
        this.crdevNode = crdevNode;
        this.deviceUpdater = deviceUpdater;
    }

    @Override
    public CcnAddress getCcnAddress()
    {
        return new CcnAddress(getBusNumber(), getElementNumber());
    }

    /**
     * Writes bus before element; the two writes are separate, so a reader between them can see the
     * new bus with the old element.
     */
    @Override
    public void setCcnAddress(CcnAddress address)
    {
        setBusNumber(address.getBus());
        setElementNumber(address.getElement());
        if (trace.detail)
        {
            trace.info("Setting " + equipmentNode.getReferenceName() + " address to " + address);
        }
    }

    private int getBusNumber()
    {
        CoreNode busNode = crdevNode.getExpectedChild("bus");
        return busNode.getIntAttribute(CoreNode.VALUE);
    }

    private int getElementNumber()
    {
        CoreNode addNode = crdevNode.getExpectedChild("element");
        return addNode.getIntAttribute(CoreNode.VALUE);
    }

    private void setBusNumber(int busNumber)
    {
        CoreNode busNode = crdevNode.getExpectedChild("bus");
        busNode.setIntAttribute(CoreNode.VALUE, busNumber);
    }

    private void setElementNumber(int elementNumber)
    {
        CoreNode addNode = crdevNode.getExpectedChild("element");
        addNode.setIntAttribute(CoreNode.VALUE, elementNumber);
    }

    /**
     * Casts the control device to a CCN hardware device and wraps it; equipment with no control
     * device gives null.
     */
    @Nullable
    public CcnDevice getCcnDevice()
    {
        try
        {
            CoreCcnHWDevice ccnDeviceNode = (CoreCcnHWDevice) equipmentNode.findMyControlDevice();
            return CcnFactory.instance().createCcnDevice(ccnDeviceNode);
        } catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    public CoreBACnetEquipmentNode toEquipmentNode()
    {
        return equipmentNode;
    }
}
