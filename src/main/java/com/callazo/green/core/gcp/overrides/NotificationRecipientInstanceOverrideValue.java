/*
 * Points a BACnet device's alarm recipient at the nearest event-caching router, or otherwise at
 * the site's notification settings. setNotificationRecipient climbs the node tree to find that
 * source, then writes the first notification class entry. The entry is either a device-instance
 * recipient or a network-and-MAC address recipient. Lookup failures are caught and logged through
 * ErrorManager rather than thrown to the caller.
 */
package com.callazo.green.core.gcp.overrides;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.RecipientListHelper;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NotificationRecipientInstanceOverrideValue implements InstanceOverrideValue
{
    private static final CJTrace trace = new CJTrace(NotificationRecipientInstanceOverrideValue.class);
    String path;

    public NotificationRecipientInstanceOverrideValue(String path)
    {
        this.path = path;
    }

    public String getPathToValue()
    {
        return path;
    }

    /**
     * The override node, modified-node collection and force flag are ignored; the recipient comes
     * only from the device's place in the tree.
     */
    public void setOverrideValue(CoreNode overrideNode, CoreNode device,
                                 Collection<CoreNode> nodesAlreadyModified, boolean forceOverride)
    {
        setNotificationRecipient(device);
    }

    public static void setNotificationRecipient(CoreNode device)
    {
        // With NC1 auto-management off, nothing is searched or written.
        if (!InstanceOverride.getAutoManageNC1())
        {
            return;
        }

        try
        {
            // The search runs before the type and upload checks, so a CJException from it is
            // logged even for devices that would have been skipped.
            InstanceOverride.NotificationObject nObj = searchForCacheDevice(device, device);
            if (!(device instanceof CoreBACnetHWDevice))
            {
                return;
            }

            if (((CoreBACnetHWDevice) device).isNotUploaded())
            {
                return;
            }


            RecipientListHelper helper = new RecipientListHelper((CoreBACnetHWDevice)device);

            // Find the recipient list for the device.  Go to the first child
            // based on the assumption that only one notification class will exist
            // for the device.
            CoreNode recipientList = helper.findMyRecipientList();
            CoreNode firstChild = helper.findOrCreateFirstChild(recipientList, true);
            // The entry's English display name becomes the source's description, for example the
            // caching router's display name.
            firstChild.setAttribute(NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en"), nObj.description);
            CoreNode recipient = helper.getRecipient(firstChild);

            if (nObj.byDevice)
            {
                // The recipient choice is switched to device only when nat_enabled is set;
                // otherwise the existing choice is left unchanged.
                if (nObj.nat_enabled)
                {
                    setChoice(recipient, RecipientType.device);
                }
                CoreNode recipientDevice = helper.getRecipientDevice(recipient);
                // For instance 1200, the node value becomes "8:1200".
                recipientDevice.setValueString("8:" + nObj.instance, 64);

                device.getSession().logAuditDetail("Set Alarm Recipient Id for device " + device.getDisplayName() + " to " + recipientDevice.getValueString());
                // An instance of 0 is still written; it is only reported when tracing is on.
                if (nObj.instance == 0 && trace.on)
                {
                    trace.error("EventInstance was 0.  This module will not be able to send events. " + device);
                }
            }
            else
            {
                // A recipient on the device's own network is addressed as network 0.
                checkForLocalNetwork(device, nObj);

                // Set the to type to 'address'
                setChoice(recipient, RecipientType.address);
                // checkForLocalNetwork must run before the network node below is written, because
                // it rewrites nObj.network in place.
                CoreNode recipientAddress = helper.getRecipientAddress(recipient);

                // Set the network number
                helper.getNetworkNode(recipientAddress).setValueString(Integer.toString(nObj.network), 64);

                // Set the MAC address and its length
                byte[] bytes = nObj.macAddress;
                String addrOctets = CJIO.byteArrayToString(bytes);
                helper.getMacAddressNode(recipientAddress).setValueString(addrOctets, 64);
                // The length child is optional; when it is present it receives the byte count, for
                // example "6" for a six-byte address.
                if (recipientAddress.hasChild("len"))
                {
                    recipientAddress.getChild("len").setValueString(Integer.toString(bytes.length), 64);
                }
            }                                                             
        }
        catch (CoreNotFoundException e)
        {
            // Both catches only log, so any recipient fields written before the failure stay as
            // they are.
            if (trace.on)
                trace.error("Event Recipient node not found " +device.toString(), e);
            ErrorManager.logError(4000, "Event Recipient node could not be found for device " +device+".  Instance is set to 0.");
        }
        catch (CJException e)
        {
            if (trace.on)
                trace.error("Core device instance could not be found.", e);
            ErrorManager.logError(4000, "Core device instance could not be found.  Instance is set to 0.");
        }
    }

    enum RecipientType
    {
        device,
        address
    }

    private static void setChoice(CoreNode recipient, RecipientType type)
    {
        // device maps to "0" and address to "1". The same string goes to the recipient node and,
        // when present, to its recipient_type child, so the two stay in step.
        String value = (type == RecipientType.device ? "0" : "1");
        CoreNode recipiendType;
        recipient.setValueString(value, 64);
        if (recipient.hasChild("recipient_type"))
        {
            recipiendType = recipient.getExpectedChild("recipient_type");
            recipiendType.setValueString("" + value, 64);
        }
    }

    /**
     * Compares the parent network's number with the notification network. With a parent numbered
     * 5, nObj.network 5 becomes 0 while 7 stays 7. The parent must be a CoreNetwork or the cast
     * throws.
     */
    private static void checkForLocalNetwork(CoreNode device, InstanceOverride.NotificationObject nObj)
    {
        CoreNetwork conn = (CoreNetwork) device.getParent();
        int upNetworkNumber = conn.getNetworkNumber();
        if (upNetworkNumber == nObj.network)
        {
            nObj.network = 0;
        }
    }

    /**
     * Climbs toward the site. At each level it checks the node itself, then the node's siblings,
     * for a caching router and returns the first one found. At a node of type 105 it uses the
     * site's notification object instead. Since the first call passes the device itself, a device
     * that is a caching router resolves to itself.
     */
    private static InstanceOverride.NotificationObject searchForCacheDevice(CoreNode node, CoreNode originalDevice) throws CJException
    {
        // Reached the site node
        if (node.getNodeType() == 105)
        {
            return InstanceOverride.getSiteNotificationObject(node, originalDevice);
        }

        if (isCachingRouter(node))
        {
            // Note that this returns a NotificationObject with the instance being the
            // device instance of the cache buffer router.  This is incorrect.. it is the
            // event instance... but we do not use.
            return new InstanceOverride.NotificationObject(node.getDisplayName(),
                    ((CoreHWDevice) node).getDeviceNumber(), true);
        }

        // Siblings are checked in list order, so when two siblings are caching routers the earlier
        // one wins.
        List<CoreNode> siblings = node.getSiblings(false);
        for (Iterator<CoreNode> iter = siblings.iterator(); iter.hasNext();)
        {
            CoreNode child = iter.next();
            if (isCachingRouter(child))
            {
                // Note that this returns a NotificationObject with the instance being the
                // device instance of the cache buffer router.  This is incorrect.. it is the
                // event instance... but we do not use.
                return new InstanceOverride.NotificationObject(child.getDisplayName(),
                        ((CoreHWDevice) child).getDeviceNumber(), true);
            }
        }
        // Each miss moves one level up; originalDevice is passed along unchanged so the site
        // lookup knows which device asked.
        return searchForCacheDevice(node.getParent(), originalDevice);
    }


    private static boolean isCachingRouter(CoreNode device)
    {
        // Only the two router node types can buffer events
        if (device.getNodeType() != 233 &&
                device.getNodeType() != 237)
        {
            return false;
        }
        try
        {
            // A missing driver, eventstore or fenable child throws CoreNotFoundException, and the
            // node then counts as not caching.
            CoreNode node = device.getChild("driver").getChild("eventstore").getChild("fenable");
            // A missing VALUE attribute reads as 0, so only an explicit nonzero fenable value
            // marks the router as caching.
            return 0 != node.getIntAttribute(CoreNodeConstants.VALUE, 0);

        }
        catch (CoreNotFoundException e)
        {
            if (trace.on)
            {
                trace.error("Cache buffer size node is not found on " + device + ".  Assuming not cached device.", e);

            }
        }
        return false;
    }
}
