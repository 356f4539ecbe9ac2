/*
 * Orders devices by subnet: on each comparison, BBMDSetup computes both devices' subnets and then
 * decides their order.
 */
package com.callazo.green.core.comm.bbmd;

import com.callazo.green.core.data.CoreHWDevice;

import java.util.Comparator;

public class SubnetComparator implements Comparator<CoreHWDevice>
{
    public static final SubnetComparator INSTANCE = new SubnetComparator();

    private SubnetComparator()
    {
    }

    @Override
    public int compare(CoreHWDevice first, CoreHWDevice next)
    {
        byte[] subnetA = BBMDSetup.computeSubnet(first);
        byte[] subnetB = BBMDSetup.computeSubnet(next);
        return BBMDSetup.compareSubnet(subnetA, subnetB);
    }
}
