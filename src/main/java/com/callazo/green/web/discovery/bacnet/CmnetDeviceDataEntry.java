/*
 * Models a discovery-table row for CMnet hardware on top of the generic device entry. An entry
 * built from an equipment node that has a device also builds a second, device-only entry as its
 * virtual entry. Renaming writes to the equipment, or to the device when there is no equipment,
 * and records an audit note. Download progress comes from the device's network task. For routers,
 * the dial setting is the fixed value "1" and the address is built from the router IP.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.web.data.DataAttribute;

public class CmnetDeviceDataEntry extends DeviceDataEntry {

    public CmnetDeviceDataEntry(CoreCMnetEquipmentNode equipment, BacnetDiscoveryDataAccessLayer dataAccess) {
        super(equipment, dataAccess);
        if (hasDevice()) {
            // The nested entry uses the device-only constructor, so it never builds a virtual
            // entry of its own; this outer entry then reports isVirtual as true.
            virtual = new CmnetDeviceDataEntry(getCmnetDevice(), dataAccess);
        }
    }

    public CmnetDeviceDataEntry(CoreCMnetHWDevice device, BacnetDiscoveryDataAccessLayer dataAccess) {
        super(device, dataAccess);
    }

    @Override
    public void setAttribute(DataAttribute attribute, Object value) throws CJException {
        // Only DeviceName is handled, and any other attribute is ignored without error; equipment
        // takes priority, so an entry with both nodes renames only the equipment.
        if (attribute.getValue() instanceof DiscoveryDataAttribute) {
            if ((DiscoveryDataAttribute) attribute.getValue() == DiscoveryDataAttribute.DeviceName) {
                if (hasEquipment()) {
                    // The path is read before the rename, so the audit note names the entry as it
                    // was; addAuditDetail records nothing unless a device with an audit log
                    // exists.
                    addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                    getEquipment().setDisplayName((String) value);
                } else if (hasDevice()) {
                    addAuditDetail("Set \"" + getDisplayPath() + "\" display-name to " + value);
                    getDevice().setDisplayName((String) value);
                }
            }
        }
    }

    @Override
    protected UIState getState() {
        // CMnet rows show the cached discovery state as is, with no extra mapping.
        return getRawState();
    }

    @Override
    protected int getPercentComplete() {
        try {
            NetworkStatus status = new NetworkStatus();
            NetworkTask task = status.getTaskFor(getDevice());
            return task.getPercent();
        } catch (NetworkTaskNotFoundException e) {
            // A device with no network task counts as 0 percent complete.
            return 0;
        }
    }

    @Override
    protected String getDialSetting() {
        if (hasDevice()) {
            if (isRouter()) {
                // Every router dials as "1", whatever its own address.
                return "1";
            } else {
                // Non-routers take the base address display, the same value getAddress below
                // returns for them.
                return super.getAddress();
            }
        } else
            return null;
    }
    @Override
    protected String getAddress() {
        try {
            if (isRouter()){
                // A router's address is its CMnet router IP, formatted as a simple MAC address
                // string for BACnet/IP media.
                return CJCommUtility.createSimpleMacAddressString(CMnetBindingUtility.getCMnetRouterIpAddress(getDevice()),MediaType.BACNET_IP);            }
            else{
                return super.getAddress();
            }
        } catch (CJException e) {
            // If the router IP lookup fails, the address cell is left empty (null).
            return null;
        }
    }

    protected CoreCMnetHWDevice getCmnetDevice() {
        // The cast assumes the device came from CMnet data and throws ClassCastException
        // otherwise.
        return (CoreCMnetHWDevice) getDevice();
    }

    protected CoreCMnetEquipmentNode getCmnetEquipment() {
        return (CoreCMnetEquipmentNode) getEquipment();
    }
}
