package com.callazo.green.ccn;

import com.callazo.green.ccn.exception.DuplicateCcnAddressException;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.EquipmentValidationException;

import org.jetbrains.annotations.Nullable;

/**
 * The device manager exposes the CCN parameters of a gateway. A device manager also
 * has its own CCN connection which can be used to detect and program CCN devices
 * attached to the gateway's CCN network.
 *
 * @see CcnNetwork
 * @see CcnGateway
 */
public interface CcnDeviceManager
    {
        /**
         * Returns the baud rate at which the CCN network is configured to run at for
         * this device manager's CCN connection. The may be a gateway device or not.
         *
         * @return the baud rate of this CCN device
         */
        int getBaudRate();

        /**
         * Sets the baud rate at which the CCN network is configured to run at for this
         * device manager's CCN connection. The device this device manager represents may
         * be a gateway device or not.
         *
         * @param baudRate the connection baud rate
         */
        void setBaudRate(int baudRate);

        /**
         * Provides the element number of the CCN device as configured for this device manager's
         * CCN connection. The device this device manager represents may be a gateway device or not.
         *
         * @return the elementNumber
         */
        int getElementNumber();

        /**
         * Sets the elementNumber of the CCN device as configured for this device manager's CCN connection.
         * The device this device manager represents may be a gateway device or not.
         *
         * @param elementNumber the new element number
         */
        void setElementNumber(int elementNumber) throws DuplicateCcnAddressException;

        /**
         * Returns the address of the CCN device as configured for this device manager's
         * CCN connection. The device this device manager represents may be a gateway device or not.
         *
         * @return the address of the CCN device
         */
        CcnAddress getCcnAddress();

        /**
         * Returns true if the CCN device being managed is also a CCN gateway;
         * otherwise returns false.
         *
         * @return true if the CCN device being managed is also a CCN gateway;
         * otherwise returns false
         * @see #getIpAddress
         */
        boolean isGateway();

        /**
         * Returns true if the device being managed is a programmable device,
         * {@code false} otherwise.
         *
         * @return true if the device being managed is a programmable device,
         * {@code false} otherwise
         */
        boolean isProgrammable();

        /**
         * This method returns the IP address for this CCN device if, and only if,
         * <ul>
         * <li> this device is a CCN gateway
         * <li> this device's IP parameters are accessible from the building network
         * <li> this device uses BACnet/IP network configuration
         * </ul>
         *
         * @return IP address for a Carrier router or {@code null} if any of the conditions are not true
         * @see #isGateway()
         */
        String getIpAddress();

        /**
         * Sets the IP address for this CCN device if, and only if,
         * <ul>
         * <li> this device is a CCN gateway
         * <li> this device uses BACnet/IP network configuration
         * </ul>
         *
         * @param ipAddress IP address for this CCN device
         * @throws CJDataValueException if this device cannot be managed, does not support BACnet/IP, or the IP address strings is invalid
         * @see #isGateway()
         */
        void setIpAddress(String ipAddress) throws CJDataValueException;

        /**
         * Returns the device's NAT address if this device is a gateway and supports TCP protocol.
         *
         * @return the NAT address if any
         */
        String getNatAddress();

        /**
         * Returns the device's port at the NAT address if this device is a gateway and supports TCP protocol.
         *
         * @return the NAT port
         */
        int getNatPort();

        /**
         * Sets the NAT port for this device, if supported.
         *
         * @param natPort the NAT port
         */
        void setNatPort(int natPort);

        /**
         * This method returns the subnet mask for this device if, and only if,
         * <ul>
         * <li> this device is a CCN gateway
         * <li> this device's IP parameters are accessible from the building network
         * <li> this device uses BACnet/IP network configuration
         * </ul>
         *
         * @return subnet mask for a Carrier router or {@code null} if any of the conditions are not true
         * @see #isGateway()
         */
        String getSubnetMask();

        /**
         * Sets the subnet mask for this CCN device if, and only if,
         * <ul>
         * <li> this device is a CCN gateway
         * <li> this device uses BACnet/IP network configuration
         * </ul>
         *
         * @param subnetMask the subnet mask for this CCN device
         * @throws CJDataValueException if this device cannot be managed, does not support BACnet/IP, or the IP address strings is invalid
         * @see #isGateway()
         */
        void setSubnetMask(String subnetMask) throws CJDataValueException;

        /**
         * This method returns the IP address of a DHCP gateway for this device if, and only if,
         * <ul>
         * <li> this device is a CCN gateway
         * <li> this device uses BACnet/IP network configuration
         * <li> this device uses DHCP rather than static IP addresses
         * </ul>
         *
         * @return IP address for a Carrier router or {@code null} if any of the conditions are not true
         * @see #isGateway()
         */
        String getDhcpGatewayIp();

        /**
         * Sets the IP address of a DHCP gateway for this device if, and only if,
         * <ul>
         * <li> this device is a CCN gateway
         * <li> this device uses BACnet/IP network configuration
         * <li> this device uses DHCP rather than static IP addresses
         * </ul>
         *
         * @param dhcpGatewayIp the new DHCP gateway IP address
         * @throws CJDataValueException if this device cannot be managed, does not support BACnet/IP, or the IP address strings is invalid
         * @see #isGateway()
         */
        void setDhcpGatewayIp(String dhcpGatewayIp) throws CJDataValueException;

        /**
         * Returns the IP address of the gateway or the IP address of the device if this device is a gateway.
         *
         * @return the IP address of the gateway for this device or the device's own IP address
         */
        String getIpAddressOfGateway();

        /**
         * This method identifies if the device managed by this device manager is directly affected by
         * the process of reprogramming the CCN network of the gateway.
         * <p>
         * If the gateway is an "ACE" style gateway, for example a CCN02BN or an SCM, the CCN downloads needed
         * to reprogram the gateway cause collateral damage to all devices connected at the CTBN.
         * In this case {@code isAffectedByDownload} will return true for ALL CCN
         * devices that are part of the CCN network configured for this gateway and false for the gateway
         * itself, but true for the gateway's CcnDeviceManager. Note that there is not currently a way of
         * identifying all the CCN devices that will be affected.
         * <p>
         * If the gateway is an "IP Router" style of gateway, for example a CCN2IP, then the collateral
         * damage does NOT happen and {@code isAffectedByDownload} returns false for the
         * gateway and any other device.
         *
         * @return true if the device being managed may be affected by a re-download and false if it is not affected
         */
        boolean isAffectedByDownload();


        /**
         * Collects all equipment attached to this device manager's CCN gateway's into this gateway's
         * equipment node.
         */
        void collectMyEquipmentFromOthers();

        /**
         * Attaches the equipment represented by equipmentNode to this device manager. Typically this will just move the equipment node
         * under the correct device manager however for a "local" device manager this may involve both creating the device manager node
         * (if needed) and moving the equipment node.
         *
         * @param equipmentNode Equipment to move
         */
        void attachEquipment(CoreBACnetEquipmentNode equipmentNode) throws CcnException, EquipmentValidationException;

        /**
         * Provides the status of this device manager.
         *
         * @return status of this device manager
         */
        SystemLimitsCheckResult getAttachmentLimits();


        /**
         * If the device manager is not affected by the download process then this method downloads all the
         * CCN connection parameters and then saves them in the BACnetDevice and CCN nodes.  This instructs gateways such as the
         * ACE series controllers like the CCN02BN or similar SCMs to immediately download all the parameters, writing
         * them into non-volatile memory.
         * <p>
         * If the device being managed is directly affected by downloads, for example the
         * CCN02BN or similar SCM devices, then instead of an immediate download the parameters are saved
         * in the BACnetDevice and CCN nodes so they can be downloaded by a scheduled integration process
         * such as a LINC upgrade (for SC programs and a subsequent download). These devices should
         * not be downloaded by some other means or the NV memory may get corrupted. Download should probably
         * only happen in specialized processes such  as the LINC-
         * upgrade-driven process. To minimize the chance of just periodically making the problem worse by
         * continually downloading a possibly corrupted NV memory, this method will only initiate a download
         * if a line number has been specified for the BACnetDevice, equipment or control program depending
         * on what CCN node is being managed.
         * <p>Authentication is required.
         *
         * @throws CcnException if device is read-only
         */
        void uploadDriverParameters() throws CJException;

        /**
         * Returns the network associated with this device manager.
         *
         * @return network associated with this device manager.
         */
        CcnNetwork getNetwork();


        /**
         * Delete the associated device node.
         *
         * @throws CoreDatabaseException if an error occurs
         */
        void delete() throws CoreDatabaseException;


        /**
         * Reverse of CcnDevice.toCcnDeviceManager; null when no generic device corresponds to this
         * manager.
         */
        @Nullable CcnDevice toCcnDevice();
    }
