package com.callazo.green.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;

/**
 * Interface to a Carrier Gateway device. A CCN gateway is a BACnetDevice
 */

public interface CcnGateway
    {
        /**
         * This method returns the IP address for this CCN gateway device if, and only if,
         * <ul>
         * <li> this device's IP parameters are accessible from the building network
         * <li> this device uses BACnet/IP network configuration
         * </ul>
         *
         * @return IP address for a Carrier router or {@code null} if any of the conditions are not true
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
         */
        void setIpAddress(String ipAddress) throws CJDataValueException;

        /**
         * Sets the subnet mask for this CCN device if, and only if,
         * <ul>
         * <li> this device is a CCN gateway
         * <li> this device uses BACnet/IP network configuration
         * </ul>
         *
         * @param subnetMask the subnet mask for this CCN device
         * @throws CJDataValueException if this device cannot be managed, does not support BACnet/IP, or the IP address strings is invalid
         */
        void setSubnetMask(String subnetMask) throws CJDataValueException;

        /**
         * Has no documented conditions; it may be absent when the gateway does not use NAT.
         */
        String getNatAddress();
        /**
         * Gives the server side NAT address, as distinct from the gateway's own address above.
         */
        String getServerNatAddress();

        /**
         * Returns <code>true</code> if this BACnet device is running a CCN device manager (i.e., if it has
         * been configured to support CCN directly); returns <code>false</code> if this this BACnet device
         * interfaces with a CCN network other than through the device's CCN device manager or if this
         * BACnet device has no ability to interface or connect with a CCN network.
         *
         * @return true if the CCN service is running a CCN network directly on this BACnet device
         */
        boolean isCcnDeviceManager();

        /**
         * Meaningful only when isCcnDeviceManager returns true; otherwise callers should not rely
         * on a usable result.
         */
        CcnDeviceManager toCcnDeviceManager();

        /**
         * Gets the CCN network for this CCN Gateway
         *
         * @return The {@link CcnNetwork} for this CCNGateway
         */
        CcnNetwork getNetwork();

        /**
         * A convenience method to let us know if the gateway acknowledges alarms over IP.
         *
         * @return true if IP alarm acknowledging is set, false otherwise.
         * @throws CJException if the connection fails to get the current default setting.
         */
        boolean isIPAlarmAcknowledger() throws CJException;

        /**
         * A convenience method to let us set the alarm communications configuration for IP.
         *
         * @param IPalarmEnable <code>true</code> to enable alarming over IP, <code>false</code> to disable
         * @throws CJException if the connection fails to set the default setting.
         */
        void setIPAlarmAcknowledger(boolean IPalarmEnable) throws CJException;

        /**
         * A convenience method to let us know if the gateway acknowledges alarms over CCN.
         *
         * @return true if CCN alarm acknowledging is enabled, false otherwise.
         * @throws CJException if the connection fails to get the current default setting.
         */
        boolean isCcnAlarmAcknowledger() throws CJException;


        /**
         * A convenience method to let us set the alarm communications configuration for the CCN.
         *
         * @param CcnAlarmEnable <code>true</code> to enable alarming, <code>false</code> to disable
         * @throws CJException if the connection fails to set the default setting.
         */
        void setCcnAlarmAcknowledger(boolean CcnAlarmEnable) throws CJException;


        /**
         * A convenience method to retrieve BroadcastTime setting from a gateway
         *
         * @return true if gateway is broadcasting time, false if not
         * @throws CJException if the connection fails to get the current setting
         */
        boolean isCcnTimeBroadcaster() throws CJException;

        /**
         * A convenience method to set the broadcast time setting on the CCN gateway.
         *
         * @param broadcastTime <code>true</code> to enable if you want the gateway to broadcast time, <code>false</code>
         *                      to turn off if not.
         * @throws CJException if the connection fails to set the default setting.
         */
        void setCcnTimeBroadcaster(boolean broadcastTime) throws CJException;

    }
