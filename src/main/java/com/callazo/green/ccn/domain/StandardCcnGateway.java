/*
 * Presents a CCN device manager in its role as network gateway. Network, NAT and IP calls pass
 * straight to the wrapped manager, while the IP and CCN alarm-acknowledger and time-broadcaster
 * flags are read through the node adapter and written as named option bits by the group updater.
 * The underlying BACnet device node is resolved from the manager through the factory's resolver
 * each time it is needed. Turning time broadcasting on or off also changes the group's system time
 * synchronisation setting.
 */
package com.callazo.green.ccn.domain;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.ccn.util.CcnFinder;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

public class StandardCcnGateway implements CcnGateway
{
    private final CcnDeviceManager deviceManager;
    private final CcnGroupUpdater ccnGroupUpdater;
    private final CcnFinder ccnFinder;
    private final CcnFactory ccnFactory;
    private final CcnCoreNodeAdapter ccnCoreNodeAdapter;

    public StandardCcnGateway(CcnDeviceManager deviceManager,
                              CcnGroupUpdater ccnGroupUpdater,
                              CcnFinder ccnFinder,
                              CcnFactory ccnFactory,
                              CcnCoreNodeAdapter ccnCoreNodeAdapter)
    {
        this.deviceManager = deviceManager;
        this.ccnGroupUpdater = ccnGroupUpdater;
        this.ccnFinder = ccnFinder;
        this.ccnFactory = ccnFactory;
        this.ccnCoreNodeAdapter = ccnCoreNodeAdapter;
    }

    /**
     * @return true always
     */
    @Override
    public boolean isCcnDeviceManager()
    {
        return true;
    }

    @Override
    public CcnDeviceManager toCcnDeviceManager()
    {
        return deviceManager;
    }

    @Override
    public CcnNetwork getNetwork()
    {
        return deviceManager.getNetwork();
    }

    /**
     * Delegates to the wrapped manager, which derives the NAT address from its device node.
     */
    public String getNatAddress() {
        return deviceManager.getNatAddress();
    }

    /**
     * Yields an empty string when the site is not behind NAT or when the site or the event
     * recipient address config node cannot be found; otherwise the server address is that config
     * node's value.
     */
    public String getServerNatAddress() {
        try {
            CoreBACnetHWDevice bacnetHWDevice = toDeviceNode();
            // Assumes the device's site is a CoreSiteNode; the cast is not checked.
            CoreSiteNode site = (CoreSiteNode) bacnetHWDevice.findMySite();
            if(!site.isServerBehindNat())
                return "";

            return bacnetHWDevice.getSession().getExpectedNode("/trees/config/system/event_recipient_address").getValueString();
        } catch (CoreNotFoundException e) {
            return "";
        }
    }

    public String getIpAddress()
    {
        return deviceManager.getIpAddress();
    }

    @Override
    public void setIpAddress(String ipAddress) throws CJDataValueException
    {
        deviceManager.setIpAddress(ipAddress);
    }

    @Override
    public void setSubnetMask(String subnetMask) throws CJDataValueException {
        deviceManager.setSubnetMask(subnetMask);
    }

    public boolean isIPAlarmAcknowledger() throws CJException
    {
        return ccnCoreNodeAdapter.isIPAlarmAcknowledger(toDeviceNode());
    }

    /**
     * The flag is stored as the "ipalarmacknowledger" option bit, the same setting
     * isIPAlarmAcknowledger reads through the adapter.
     */
    public void setIPAlarmAcknowledger(boolean isAcknowledger) throws CJException
    {
        ccnGroupUpdater.setOptionBit(toDeviceNode(), "ipalarmacknowledger", isAcknowledger);
    }

    public boolean isCcnAlarmAcknowledger() throws CJException
    {
        return ccnCoreNodeAdapter.isCcnAlarmAcknowledger(toDeviceNode());
    }

    public void setCcnAlarmAcknowledger(boolean isAcknowledger) throws CJException
    {
        ccnGroupUpdater.setOptionBit(toDeviceNode(), "ccnalarmacknowledger", isAcknowledger);
    }

    public boolean isCcnTimeBroadcaster() throws CJException
    {
        return ccnCoreNodeAdapter.isCcnTimeBroadcaster(toDeviceNode());
    }

    /**
     * Looks up the group first, so a device without a group fails before the option bit is
     * changed; the bit and the group's system time sync setting are then updated to the same
     * value.
     */
    @Override
    public void setCcnTimeBroadcaster(boolean isBroadcaster) throws CJException
    {
        CoreCcnGroup groupNode = ccnFinder.findGroup(toDeviceNode());
        ccnGroupUpdater.setOptionBit(toDeviceNode(), "timebroadcaster", isBroadcaster);
        ccnGroupUpdater.changeSystemTimeSyncSetting(groupNode, isBroadcaster);
    }

    /**
     * Resolved anew on each call by the factory's resolver rather than held in a field.
     */
    public CoreBACnetHWDevice toDeviceNode()
    {
        return ccnFactory.createCcnCoreNodeResolver().toCoreBACnetHWDevice(deviceManager);
    }
}
