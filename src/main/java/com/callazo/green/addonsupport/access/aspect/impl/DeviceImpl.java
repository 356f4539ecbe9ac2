/*
 * Presents a hardware device node as a device aspect: its out-of-service flag, the model name from
 * its definition, its MAC address, a router test and a combined download status. makeAspect on a
 * bare instance creates bound instances for visible nodes in the device category. getDeviceStatus
 * merges the network task bits of the device and of each equipment node under it into one TaskSet,
 * so the status reflects tasks found on any of them. The network status source can be injected
 * through the package-private constructor; otherwise each instance creates its own NetworkStatus.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.Device;
import com.callazo.green.addonsupport.access.aspect.helper.DeviceStatus;
import com.callazo.green.addonsupport.access.aspect.impl.helper.DeviceStatusImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkStatus;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class DeviceImpl extends AspectBase implements Device
{
    /**
     * Source of network task lookups; the package-private constructor replaces it with one
     * supplied by the caller.
     */
    private NetworkStatus networkStatus = new NetworkStatus();

    public DeviceImpl()
    {
    }

    private DeviceImpl(Context context, LocationBase location)
    {
        super(context, location);
    }

    DeviceImpl(Context context, LocationBase location, NetworkStatus networkStatus)
    {
        super(context, location);
        this.networkStatus = networkStatus;
    }

    @Override
    public boolean isOutOfService()
    {
        return location.getNode().getBooleanAttribute(CoreNode.DISABLED);
    }

    @NotNull
    @Override
    public String getModelName()
    {
        try
        {
            // A missing definition cannot be handled here, so it is rethrown unchecked to keep the
            // non-null return contract.
            CoreNode def = location.getNode().getCoreNodeAttribute(CoreNode.DEFINITION);
            return def.getDisplayName();
        }
        catch (CoreNotFoundException e)
        {
            throw new CJRuntimeException("Error finding definition of device", e);
        }
    }

    @NotNull
    @Override
    public String getModelName(@NotNull Locale locale)
    {
        try
        {
            CoreNode def = location.getNode().getCoreNodeAttribute(CoreNode.DEFINITION);
            // Same lookup as the locale-free overload, but the display name is taken for the
            // requested locale.
            return def.getDisplayName(locale);
        }
        catch (CoreNotFoundException e)
        {
            throw new CJRuntimeException("Error finding definition of device", e);
        }
    }

    @NotNull
    @Override
    public String getMacAddressString()
    {
        return location.getNode().getAttribute(CoreNode.MAC_ADDRESS);
    }

    @NotNull
    @Override
    public DeviceStatus getDeviceStatus()
    {
        CoreHWDevice device;
        // The location's node must be a CoreHWDevice; any other node type throws
        // ClassCastException here.
        device = (CoreHWDevice) location.getNode();
        TaskSet ts = getTaskSetForNode(device);

        int fullTaskSetBits = ts.getBits();
        // OR-ing the bits means a task found on either the device or any of its equipment shows
        // up; for example, device bits 0001 and equipment bits 0100 combine to 0101.
        for (CoreEquipmentNode eq : device.getEquipment())
        {
            fullTaskSetBits |= getTaskSetForNode(eq).getBits();
        }
        // create a full TaskSet from the raw bits
        ts = new TaskSet(new DownloadTaskMasker(fullTaskSetBits));
        // The status is derived only from the combined task set, not from the individual nodes.
        return DeviceStatusImpl.buildFromTaskSet(ts);
    }

    private TaskSet getTaskSetForNode(CoreNode coreNode)
    {
        TaskSet ts;
        // A node with no network task counts as TaskSet.NONE, which contributes no bits to the
        // combined set.
        try
        {
            ts = networkStatus.getTaskFor(coreNode).getTaskSet();
        }
        catch (NetworkTaskNotFoundException e)
        {
            ts = TaskSet.NONE;
        }
        return ts;
    }

    @Override
    public DeviceImpl makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();
        // Both visibility and the device category are required; otherwise no aspect is produced.
        return (isVisible(node) && node.isInCategory(4096))  ? new DeviceImpl(context, fromLocation) : null;
    }

    @Override
    public boolean isRouter()
    {
        short type = location.getNode().getNodeType();
        // Router detection relies only on the node type code: three codes qualify, and every other
        // type is reported as not a router.
        return (type == 233 || type==305 || type==601);
    }
}
