/*
 * Wraps one CCN hardware device node. It reads and writes the node's model, model name and
 * description attributes, and resolves the device's network, device manager and attached equipment
 * on demand through CcnFinder and CcnFactory. Nothing is cached, so each getNetwork call builds a
 * new network wrapper from the device's group. Two wrappers are equal when their nodes share a
 * database id.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnFinder;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class StandardCcnDevice implements CcnDevice {
    private final CoreCcnHWDevice deviceNode;
    private final CcnFinder ccnFinder;
    private final CcnFactory ccnFactory;


    public StandardCcnDevice(CoreCcnHWDevice deviceNode, CcnFinder ccnFinder, CcnFactory ccnFactory) {
        this.ccnFinder = ccnFinder;
        this.ccnFactory = ccnFactory;
        this.deviceNode = deviceNode;
    }

    public CoreCcnHWDevice toDeviceNode() {
        return deviceNode;
    }

    @Override
    public CcnAddress getCcnAddress() {
        return deviceNode.getCcnAddress();
    }

    public boolean isMarkedForDiscovery() {
        return deviceNode.isMarkedForDiscovery();
    }

    @Override
    public CcnNetwork getNetwork() {
        try {
            // A device without a group is treated as a database integrity failure and surfaces as
            // the unchecked CoreIntegrityException.
            return ccnFactory.createCcnNetwork(ccnFinder.findGroup(deviceNode));
        } catch (CoreNotFoundException e) {
            throw new CoreIntegrityException(e);
        }
    }

    @Nullable
    public CcnDeviceManager toCcnDeviceManager() {
        // Builds a fresh network, then asks it for the manager at this device's CCN address; the
        // result is null when none matches.
        return getNetwork().findDeviceManagerFor(getCcnAddress());
    }

    @Override
    public List<CcnEquipment> getAttachedEquipment() {
        ArrayList<CcnEquipment> result = new ArrayList<CcnEquipment>();
        for (CoreEquipmentNode equipment : deviceNode.getEquipment(false)) {
            try {
                // Equipment the factory rejects with CcnException is left out. The list can
                // therefore be shorter than the node's equipment, or empty if every item fails.
                result.add(ccnFactory.createCcnEquipment(equipment));
            } catch (CcnException ignore) {
                //Ignore the object throwing the exception
            }
        }
        return result;
    }

    @Override
    public String getModel() {
        // A missing attribute reads as an empty string; the other attribute getters do the same.
        return deviceNode.getAttribute(CoreNode.MODEL_NUMBER, "");
    }

    @Override
    public void setModel(String model) {
        try {
            // If the node rejects the value, the exception is discarded and the caller is not
            // told; the other setters behave the same way.
            deviceNode.setAttribute(CoreNode.MODEL_NUMBER, model);
        }
        catch (CJDataValueException ignore) {
            // Nothing we can do about this.
        }
    }

    @Override
    public String getModelName() {
        return deviceNode.getAttribute(CoreNode.MODEL_NAME, "");
    }

    @Override
    public void setModelName(String modelName) {
        try {
            deviceNode.setAttribute(CoreNode.MODEL_NAME, modelName);
        }
        catch (CJDataValueException ignore) {
            // Nothing we can do about this.
        }
    }

    @Override
    public String getDescription() {
        return deviceNode.getAttribute(CoreNode.DESCRIPTION, "");
    }

    @Override
    public void setDescription(String description) {
        try {
            deviceNode.setAttribute(CoreNode.DESCRIPTION, description);
        }
        catch (CJDataValueException ignore) {
            // Nothing we can do about this.
        }
    }

    @Override
    public boolean isRouter() {
        return deviceNode.isRouter();
    }

    @Override
    public void delete() throws CoreDatabaseException{
        deviceNode.delete();
    }

    /**
     * {@inheritDoc}.
     * Two CcnDevices that have the same DBID will be treated as equals.
     *
     * @param o the object to be compared for equality with this CcnDevice
     * @return true if the specified object is equal to this CcnDevice
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StandardCcnDevice ccnDevice = (StandardCcnDevice) o;

        // Compares database ids only, so two wrappers built separately around the same stored
        // device are equal.
        return deviceNode.getDbid() == ccnDevice.deviceNode.getDbid();
    }

    @Override
    public int hashCode() {
        // The hash comes from the wrapped node's own hashCode, or 0 when the node is null.
        return deviceNode != null ? deviceNode.hashCode() : 0;
    }
}
