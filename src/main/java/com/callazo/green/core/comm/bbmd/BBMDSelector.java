/*
 * Picks one BBMD per subnet from a list of auto-managed devices. groupBySubnet buckets the devices
 * by the bytes BBMDSetup.computeSubnet returns, and selectBbmd picks one device from each bucket.
 * selectBbmds returns those picks, plus every other input device, as a Result.
 */
package com.callazo.green.core.comm.bbmd;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class BBMDSelector
{
    /**
     * Holds the two sets produced by one selectBbmds call; together they contain each input
     * device.
     */
    public static class Result
    {
        final Set<CoreHWDevice> bbmds;
        final Set<CoreHWDevice> nonBbmds;

        public Result(Set<CoreHWDevice> bbmds, Set<CoreHWDevice> nonBbmds)
        {
            this.bbmds = bbmds;
            this.nonBbmds = nonBbmds;
        }

        public Set<CoreHWDevice> getBbmds(){return bbmds;}
        public Set<CoreHWDevice> getNonBbmds(){return nonBbmds;}
    }

    /**
     * An empty input gives two empty sets; a device listed twice appears once in whichever set
     * holds it.
     */
    public Result selectBbmds(List<CoreHWDevice> autoManagedDevices)
    {
        Map<Subnet, List<CoreHWDevice>> subnetToDevicesMap = groupBySubnet(autoManagedDevices);
        Set<CoreHWDevice> bbmdDevices = subnetToDevicesMap.entrySet()
                                                          .stream()
                                                          .map(this::selectBbmd)
                                                          .collect(Collectors.toSet());
        // Every device that was not picked becomes a non-BBMD, including devices already flagged
        // as BBMDs on a subnet where another device was picked.
        Set<CoreHWDevice> nonBbmdDevices = autoManagedDevices.stream()
                .filter(d -> !bbmdDevices.contains(d))
                .collect(Collectors.toSet());

        return new Result(bbmdDevices, nonBbmdDevices);
    }

    /**
     * Devices share a list only when their Subnet keys are equal under Subnet's equals and
     * hashCode.
     */
    Map<Subnet, List<CoreHWDevice>> groupBySubnet(List<CoreHWDevice> autoManagedDevices)
    {
        // Group the devices by subnet
        Map<Subnet, List<CoreHWDevice>> subnetToDevicesMap = new HashMap<>();
        for (CoreHWDevice device : autoManagedDevices)
        {
            Subnet subnet = new Subnet(computeSubnet(device));
            // Lists are created only when a device is added, so every list holds at least one
            // device and selectBbmd's devices.get(0) always has an element.
            List<CoreHWDevice> devices = subnetToDevicesMap.computeIfAbsent(subnet, k -> new ArrayList<>());
            devices.add(device);
        }

        return subnetToDevicesMap;
    }

    /**
     * Example: [A disabled, B flagged BBMD but disabled, C in service] gives C. If all three are
     * disabled it gives B, and with no flagged device it gives A.
     */
    private CoreHWDevice selectBbmd(Map.Entry<Subnet, List<CoreHWDevice>> entry)
    {
        List<CoreHWDevice> devices = entry.getValue();

        // Select a device to be BBMD (1 per subnet)
        //   - prefer an existing BBMD
        //   - prefer a device that is in service
        Optional<CoreHWDevice> optionalBbmd = getBbmd(devices);
        // An existing BBMD is kept only if it is in service.
        if (optionalBbmd.isPresent())
        {
            CoreHWDevice bbmd = optionalBbmd.get();
            if (isInService(bbmd))
                return bbmd;
        }

        // Otherwise the first in-service device in list order is chosen.
        for (CoreHWDevice device : devices)
        {
            if (isInService(device))
                return device;
        }

        // Using optional since no devices were in service
        return optionalBbmd.orElseGet(() -> devices.get(0));
    }

    private Optional<CoreHWDevice> getBbmd(List<CoreHWDevice> devices)
    {
        return devices.stream().filter(this::isBbmd).findFirst();
    }

    byte[] computeSubnet(CoreHWDevice node)
    {
        return BBMDSetup.computeSubnet(node);
    }

    /**
     * A missing BBMD_ROUTER attribute counts as not a BBMD.
     */
    boolean isBbmd(CoreHWDevice node)
    {
        return node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);
    }

    /**
     * A missing DISABLED attribute counts as in service.
     */
    boolean isInService(CoreHWDevice node)
    {
        return !node.getBooleanAttribute(CoreNodeConstants.DISABLED, false);
    }

}
