/*
 * Shell command that lists the BACnet hardware devices under the current node with their device
 * instance, or only those whose instance range contains a given number. A BACnetHWDeviceFinder
 * tree walk collects the devices first. Each device then becomes a DeviceInstanceContainer: either
 * its single INSTANCE_NUMBER or, for definitions flagged with auto device ids, a 100-wide range
 * that calculateRange derives from a network number. conflictsWithId filters the list, and
 * matching rows are printed to stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.DriverInfo;

import java.util.ArrayList;
import java.util.List;

public class Showdeviceids extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    /**
     * Compared case-insensitively against the driver's auto device id setting in calculateRange;
     * only this text selects the offset formula.
     */
    private final static String NET_PLUS_1K = "(net+1000)*100+addr";
    private final static String NET_X_100 = "net*100+addr";
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Displays the name of the device using or reserving the given instance or all.";
        info.usage = "showdeviceids [<instance>] ... finds the device is using the given device instance or all\r\n";
    }
    /**
     * Return the static ProcInfo object associated with
     * this command.
     *
     * @return a reference to the ProcInfo instance
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }
    public int builtinMain ()
    {
        String instanceString = nextStringArg (null);

        // -1 is the sentinel for no filter, so passing -1 explicitly also lists every device.
        if ( instanceString == null )
            instanceString =  "-1"; // No param was found so return ALL

        int instance = Integer.parseInt(instanceString);
        CoreNode node = getCurrentNode();
        BACnetHWDeviceFinder bdf = new BACnetHWDeviceFinder();
        try
        {
            // Exceptions from the walk are dropped, and whatever devices were added before it
            // stopped are still listed.
            bdf.start(node);
        }
        catch (TreeWalkerException e)
        {
            // Do Nothing
        }

        List<CoreBACnetHWDevice> deviceList = bdf.getDevices();
        for (CoreBACnetHWDevice device : deviceList)
        {
            boolean hasAutoDeviceId = false;
            try
            {
                // A missing definition or a missing info/has_auto_device_ids child leaves the flag
                // false, so the device is treated as having a fixed instance.
                CoreNode deviceDef = device.getCoreNodeAttribute(CoreNode.DEFINITION);
                hasAutoDeviceId = deviceDef.getChild("info").getChild("has_auto_device_ids").asBoolean().getValue(false);
            }
            catch (CoreNotFoundException e)
            {
            }

            DeviceInstanceContainer cont = null;

            if (!hasAutoDeviceId)
            {
                // min and max both equal the instance, so the device matches only that exact
                // number; a missing attribute gives -1.
                int instanceNumber = device.getIntAttribute(CoreNode.INSTANCE_NUMBER, -1);


                cont = new DeviceInstanceContainer(instanceNumber);
            }
            else
            {
                cont = calculateRange(device);
            }

            // Example: a range of 500..599 matches an argument of 523 but not 600, while -1 prints
            // every device.
            if ((instance == -1) || (conflictsWithId(cont, instance)))
            {
                // Each row is the display name passed through CJIO.formatToLength with width 25,
                // followed by the container's text.
                stdout.println(CJIO.formatToLength(device.getDisplayName(), 25, true) + " " + cont);
            }
        }
        
        return 0;
    }

    /**
     * Inclusive test at both ends of the container's range.
     */
    private boolean conflictsWithId (DeviceInstanceContainer cont, int instance)
    {
        if ((cont.min <= instance) && (instance <= cont.max))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Holds a device's configured instance in value and the span it occupies in min..max. Fixed
     * devices have min == max == value, which toString prints as VAL only; ranges also show MIN
     * and MAX.
     */
    private static class DeviceInstanceContainer
    {
        int value = 0;
        int min = 0;
        int max = 0;
        
        DeviceInstanceContainer(int val)
        {
            this (val, val, val);
        }
        
        DeviceInstanceContainer(int val, int minIn, int maxIn)
        {
            value = val;
            min = minIn;
            max = maxIn;
        }
        public String toString()
        {
            if (min == max)
            {
                return " VAL: " + CJIO.formatToLength("" + value, 10, false);
            }
            else
            {
                return " VAL: " + CJIO.formatToLength("" + value, 10, false) +
                        " MIN: " + CJIO.formatToLength("" + min, 10, false) +
                        " MAX: " + CJIO.formatToLength("" + max, 10, false);  
            }
        }
    }
    
    /**
     * Collects devices into the devices list in walk order; call getDevices after start.
     */
    public static class BACnetHWDeviceFinder extends TreeWalker
    {

        List<CoreBACnetHWDevice> devices = new ArrayList<CoreBACnetHWDevice>();
        public BACnetHWDeviceFinder()
        {
            super(true);
        }

        @Override
        protected void process(CoreNode node) throws TreeWalkerException
        {
            short type = node.getNodeType();

            // Only nodes of types 105, 202, 5, 233 and 204 are descended into. Types 233 and 204
            // are also cast to CoreBACnetHWDevice and recorded, and any other type ends that
            // branch.
            switch(type)
            {
                case 105:
                case 202:
                    walkChildrenList(node.getChildren());
                    break;
                case 233:
                case 204:
                    CoreBACnetHWDevice hwNode = (CoreBACnetHWDevice)node;
                    devices.add(hwNode);
                    walkChildrenList(node.getChildren());
                    break;
                case 5:
                    walkChildrenList(node.getChildren());
                    break;
            }
        }

        public List<CoreBACnetHWDevice> getDevices()
        {
            return devices;
        }
    }

    /**
     * Builds the instance range for an auto-id device as 100 consecutive ids based on the network
     * found by findMyMstpNetwork, with value kept as the configured instance.
     */
    private DeviceInstanceContainer calculateRange(CoreBACnetHWDevice hwNode)
    {
        String idMethod = null;

        int instanceNumber = hwNode.getIntAttribute(CoreNode.INSTANCE_NUMBER, -1);
        try
        {
            DriverInfo info = DriverInfo.create(hwNode);
            idMethod = info.getUcardAutoDeviceId();
        }
        catch (CoreNotFoundException e)
        {
            // Without driver info, the net*100+addr formula is used.
            idMethod = NET_X_100;
        }

        int netNum = 0;
        try
        {
            CoreNode netNode = hwNode.findMyMstpNetwork();
            netNum = netNode.getIntAttribute(CoreNode.NETWORK_NUMBER);
        }
        catch (CoreNotFoundException ex)
        {
            // When no network is found, 2600 plus the MAC address is used as netNum; for example,
            // MAC 3 gives 2603 and the range 260300..260399.
            netNum =2600 + hwNode.getIntAttribute(CoreNode.MAC_ADDRESS);
        }


        // Any method other than NET_PLUS_1K uses net*100, so network 5 gives 500..599.
        if (!idMethod.equalsIgnoreCase(NET_PLUS_1K))
        {
           int minId = netNum * 100;
           int maxId = minId + 99;
           return new DeviceInstanceContainer(instanceNumber, minId, maxId);
        }
        else
        {
           // Network 5 gives (5+1000)*100 = 100500, so the range is 100500..100599.
           int minId = (netNum+1000)*100;
           int maxId = minId + 99;
           return new DeviceInstanceContainer(instanceNumber, minId, maxId);
        }

    }
}
