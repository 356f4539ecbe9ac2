/*
 * Holds one network's BBMD assignment: its number, the chosen BBMD devices and the other devices.
 * getBbmdsForSubnet filters both groups by subnet with BBMDSetup.computeSubnet and compareSubnet.
 * Equality compares the network number and the sorted device paths of each group, not object
 * identity or order.
 */
package com.callazo.green.core.comm.bbmd;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreHWDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BBMDTables {

    private final int networkNumber;
    private final Set<CoreHWDevice> bbmds;
    /**
     * Kept as a list copied from the constructor's set, so it no longer follows later changes to
     * that set.
     */
    private final List<CoreHWDevice> nonBbmds;

    /**
     * The bbmds set is stored as given, so later changes the caller makes to it show here.
     */
    public BBMDTables(int networkNumber, Set<CoreHWDevice> bbmds, Set<CoreHWDevice> nonBbmds)
    {
        this.networkNumber = networkNumber;
        this.bbmds = bbmds;
        // copy the non-BBMDs into a list
        this.nonBbmds = new ArrayList<>(nonBbmds);
    }

    public Set<CoreHWDevice> getBBMDs()
    {
        return bbmds;
    }
    public List<CoreHWDevice> getnonBBMDs()
    {
        return nonBbmds;
    }

    /**
     * returns all of the devices, BBMDs and non-BBMDs, on the specified subnet
     * @param subnet an array of bytes representing the subnet
     * @return the list of matching devices
     */
    public List<CoreHWDevice> getBbmdsForSubnet(byte[] subnet)
    {
        // BBMDs are added before non-BBMDs, so the result lists the BBMDs first.
        List<CoreHWDevice> rval = new ArrayList<>();
        testAndAdd(bbmds, rval, subnet);
        testAndAdd(nonBbmds, rval, subnet);

        return rval;
    }


    private void testAndAdd(Collection<CoreHWDevice> c,  List<CoreHWDevice> rval, byte[] subnet)
    {
        for (CoreHWDevice dev : c)
        {
            byte[] testSubnet = BBMDSetup.computeSubnet(dev);
            // compareSubnet returning 0 is the match condition.
            if (BBMDSetup.compareSubnet (testSubnet, subnet)==0)
            {
                rval.add(dev);
            }
        }
    }

    /**
     * A null or non-BBMDTables argument gives false.
     */
    @Override
    public boolean equals(Object table)
    {
        if (!(table instanceof BBMDTables))
            return false;

        BBMDTables that = (BBMDTables) table;

        if (networkNumber != that.networkNumber)
            return false;

        // Comparison is group by group, so a device moved from one group to the other makes the
        // tables unequal even when the full device list is the same.
        return areEqual(bbmds, that.bbmds) && areEqual(nonBbmds, that.nonBbmds);
    }

    private boolean areEqual(Collection<CoreHWDevice> collection1, Collection<CoreHWDevice> collection2)
    {
        // Paths are sorted and kept with repeats, so two tables are equal only when each group has
        // the same multiset of paths.
        List<String> list1 = collection1.stream().map(BaseNode::getPath).sorted().collect(Collectors.toList());
        List<String> list2 = collection2.stream().map(BaseNode::getPath).sorted().collect(Collectors.toList());
        return list1.equals(list2);
    }

    @Override
    public String toString()
    {
        return "BBMDTables{" +
                "networkNumber=" + networkNumber +
                ", bbmds=" + bbmds +
                ", nonBbmds=" + nonBbmds +
                '}';
    }

    /**
     * Writes the header and then one line per device, each showing the device followed by its
     * computed subnet.
     */
    private String toStringTable(String header, Iterator<CoreHWDevice> iterator)
    {
        StringBuilder output = new StringBuilder();
        output.append(header);
        while(iterator.hasNext())
        {
            CoreHWDevice node = iterator.next();
            output.append(node);
            byte[] subnet = BBMDSetup.computeSubnet (node);
            output.append(" Subnet=").append(new Subnet(subnet).toString());
            output.append("\n");
        }
        return output.toString();
    }
}
