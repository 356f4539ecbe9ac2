package com.callazo.green.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.core.data.CoreDatabaseException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a generic CCN device (as opposed to a {@link CcnDeviceManager}). This interface is used for
 * CCN devices that cannot be grouped in a CCN group. It provides much more limited information and
 * functionality than a {@link CcnDeviceManager}.
 */
public interface CcnDevice
    {
        /**
         * Indicates if this device is marked for discovery.
         *
         * @return True if this device is marked for discovery
         */
        boolean isMarkedForDiscovery();

        /**
         * Retrieves the address of this device assigned by the generic device's primary CCN gateway/router.
         *
         * @return the address of this device
         */
        CcnAddress getCcnAddress();

        /**
         * Returns the network this device is part of. Devices on the network can communicate directly
         * with each other using the CCN address with no routing required.
         *
         * @return the network containing this device
         */
        CcnNetwork getNetwork();

        /**
         * Provides a {@link CcnDeviceManager} that corresponds to this CcnDevice if one has been created;
         * otherwise, a null is returned.
         *
         * @return the corresponding {@link CcnDeviceManager} or null
         */
        @Nullable CcnDeviceManager toCcnDeviceManager();

        /**
         * Obtains all the equipment that is connected to this device. If the equipment is configured
         * to use RNET, it may be attached to this device via a global module (CGM) or a local router
         * (CLR). RNET allows devices attached to this device to participate in the CCN network but the
         * communication goes through this device. LINK data cables allow the ground module (CGM) or
         * local routers (CLR) to participate directly on the CCN network and avoid this device.
         *
         * @return An equipment list attached to this device.
         */
        List<CcnEquipment> getAttachedEquipment();

        /**
         * Returns the model number of this CCN device. The value is a String and is not interpreted.
         *
         * @return the model number.
         */
        String getModel();

        /**
         * Sets the model number of this CCN device.
         *
         * @param model the new model number.
         */
        void setModel(String model);

        /**
         * Returns the model name of this CCN device.
         *
         * @return the model name.
         */
        String getModelName();

        /**
         * Sets the model name of this CCN device
         *
         * @param modelName the new model name.
         */
        void setModelName(String modelName);

        /**
         * Returns the description of this CCN device.
         *
         * @return the description.
         */
        String getDescription();

        /**
         * Sets the description of this CCN device
         *
         * @param description the new description.
         */
        void setDescription(String description);

        //todo: return CcnGateway rather than boolean
        /**
         * Indicates if this CCN device acts as a gateway/router for another network of CCN devices.
         * If a device serves as a gateway, these routed devices can be configured/discovered. If this
         * returns <code>true</code>. these subnetwork devices are represented by {@link CcnDeviceManager}
         * devices; if this returns <code>false</code> these subnetwork devices are represented by
         * {@link CcnDevice} objects.
         *
         * @return true if this CCN device is a gateway.
         */
        boolean isRouter();

        /**
         * Removes the stored device node; database failures surface as CoreDatabaseException
         * rather than being swallowed.
         */
        void delete() throws CoreDatabaseException;

    }
