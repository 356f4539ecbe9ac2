package com.callazo.green.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CCN network groups the devices reached through one gateway and its connection.
 */
public interface CcnNetwork
    {
        /**
         * Obtains the {@code connection} information that is used by the {@code CCN network} to perform the networks mechanics.
         *
         * @return The network connection object.
         */
        public @NotNull CcnConnection getCcnConnection();

        /**
         * Attempts to find the managed device corresponding to the provided CCN address. If no device with this address is located, null is returned.
         *
         * @param ccnAddress Address to check for device.
         * @return Device with ccnAddress or null if none can be found.
         */
        public CcnDevice findDeviceFor(CcnAddress ccnAddress);

        /**
         * Returns an immutable list of all devices that are part of the CCN network and are actually discovered. If the network has not been recently discovered to establish actual
         * devices, the returned list will be empty. Any equipment present on the system, however, that matches of one these CCN devices will appear in the discovered equipment list.
         *
         * @return list of all discovered devices in the network (may be empty)
         */
        public List<CcnDevice> getAllDevices();

        /**
         * Returns only discovered devices on that bus number; like getAllDevices, expect an empty
         * list before discovery has run.
         */
        public List<CcnDevice> getDevicesOnBus(int busNumber);

        /**
         * Returns a {@link CcnDeviceManager} for the provided CCN system address if a matching device manager
         * managed by the network exists. If no matching device manager exists, {@code null}
         * is returned.
         *
         * @param ccnAddress address of desired device manager
         * @return {@link CcnDeviceManager} object or {@code null}
         */
        public @Nullable CcnDeviceManager findDeviceManagerFor(CcnAddress ccnAddress);


        /**
         * Returns an immutable list of all device managers in this network. If there is no device manager defined in the network, the list will be
         * empty. A null list is never returned.
         *
         * @return list of all device managers in the network (if any)
         */
        public List<CcnDeviceManager> getAllDeviceManagers();

        /**
         * Provides the CCN network's gateway device. The gateway device itself may be that of a {@link CcnDeviceManager}.
         *
         * @return gateway device
         */
        public @NotNull CcnGateway getGateway();

        /**
         * Returns <code>true</code> if this network is managing an embedded gateway.
         *
         * @return <code>true</code> if this network is managing an embedded gateway.
         * @see #getGateway()
         */
        public boolean hasGatewayDeviceManager();

        /**
         * Assigns managed device with address of device manager to be this network's gateway.
         *
         * @param deviceManager The managed device with this address will be assigned to be the gateway.
         */
        public void setGateway(CcnDeviceManager deviceManager);

        /**
         * Remove any existing gateway for this network.
         */
        public void clearGateway();

        /**
         * Deletes this ccn network if it is currently unused and is not a default ccn network even if it is unused.
         *
         * @throws CoreDatabaseException if it is a default network
         */

        public void delete() throws CoreDatabaseException;

        /**
         * Returns the current CCN Element number used by the workstation. This element MUST be unique within the
         * CCN Network of the workstation's IP and CCN Bus #.
         * <p>Authentication is required.
         * @return element number
         * @throws CJException if there is an error retrieving the setting
         */
        int getWorkstationElementNumber() throws CJException;

        /**
         * Sets the Workstation element number used by this Workstation's connection to the CCN network.
         * <p>Authentication is required.
         * @param elementNumber the new workstation element number (must be unique)
         * @throws CJException if there is an error changing the setting
         */
        void setWorkstationElementNumber(int elementNumber) throws CJException;

        /**
         * Provides the translated object for the session provided.
         * @param session the session to be used
         * @return the translated object.
         * @throws CoreNotFoundException if it can't be found.
         */
        CcnNetwork translate(CoreDataSession session) throws CoreNotFoundException;


    }
