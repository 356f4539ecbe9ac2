/*
 * Reads one BACnet property, chosen by numeric id, from each device found under the current node
 * and prints it with the device's network address, device id and path. builtinMain checks the
 * context and the argument, then starts a DeviceFinder walk. For each device node the walk opens a
 * connection and sends a read-property request through readProperty. A failed read is printed and
 * the walk goes on to the remaining nodes.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * The readproptree command: reads a BACnet property from every device in a tree.
 */
public class Readproptree extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Read BACnet property for every device in a tree";
        info.usage = "readproptree [<BACnet property Id>] .......reads specified BACnet property for every device in a tree\r\n";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * The tree check runs before the argument check, so outside a network tree the command returns
     * 0 even when no id was given. A non-numeric id throws NumberFormatException; the catch prints
     * its message and 0 is still returned.
     */
    public int builtinMain() {
        String parameter = nextStringArg(null);

        if (!currentNode.isInTree(2)) {
            stdout.println("Not in a network tree!");
            return 0;
        }

        if (parameter == null) {
            stdout.println("Specify BACnet property to read by its BACnet property Id");
            stdout.println("For example to read 'Model Name' from device type 'readproptree 70' without quotes");
            return 1;
        }

        try {
            int propId = Integer.parseInt(parameter);
            // The readable name serves only as a label in the output lines.
            String propertyName = BACnetDebug.tsPropid(propId);
            stdout.println("Reading BACnet property "+propertyName);
            DeviceFinder finder = new DeviceFinder(propId, propertyName);
            finder.start(currentNode);
        } catch (Throwable e) {
            stdout.println(e.getMessage());
        }

        return 0;
    }

    /**
     * Acts only on the four node types tested in process. Nodes of any other type are neither read
     * nor expanded here.
     */
    private class DeviceFinder extends TreeWalker {
        int propertyId;
        String propertyName;

        // device node types to look for below a group node
        short[] types = new short[] {
                233,
                204,
        };

        private DeviceFinder(int propId, String propertyName) {
            super(true);
            this.propertyId = propId;
            this.propertyName = propertyName;
        }

        @Override
        protected void process(CoreNode node) throws TreeWalkerException {
            // The tests are separate ifs, not else-if. Since the type values are distinct, each
            // node takes just one of the actions.
            short type = node.getNodeType();
            if (type == 105) {
                // walk all children of this node
                walkChildrenList(node.getChildren());
            }

            if (type == 202) {
                // walk only the device children of this group
                walkChildrenList(node.getChildrenByType(types));
            }

            if ((type == 204) || (type == 233)) {
                // The cast relies on nodes of these two types being CoreHWDevice instances.
                CoreHWDevice device = (CoreHWDevice) node;
                // DeviceInfo is built before the read so the failure message can still show the
                // address.
                DeviceInfo info = new DeviceInfo(device);
                try {
                    String property = getBacnetProperty(device, propertyId);
                    stdout.println(propertyName + " " + property + "\taddress " + info.getAddress() + "\tdevice Id: " + info.bacnetDevId + "\tpath: " + info.path);
                } catch (CJException e) {
                    stdout.println("Failed to read BACnet property " + propertyId + " at address " + info.getAddress());
                    stdout.println(e.getMessage());
                    // Just continue on with checking any remaining children
                }
                // look for any group nodes among this device's children
                if (type == 233) {
                    // Only devices of type 233 are searched for nested group nodes. Those groups
                    // are then handled by the 202 branch above, which reaches their device
                    // children.
                    walkChildrenList(node.getChildrenByType((short) 202));
                }
            }
        }
    }

    /**
     * Decodes the whole returned value to text, passing -1 through unchanged.
     */
    static String getBacnetProperty(CoreHWDevice device, int propertyId)
            throws CommException, CJException {
        ASNBuffer buf = getPropertyHelper(device, propertyId);
        return buf.decodeAnyIntoString(-1);
    }

    /**
     * Passes the device's own id as both device and object id. It also passes index -1, which
     * readProperty treats as no index when it annotates errors.
     */
    private static ASNBuffer getPropertyHelper(CoreHWDevice device, int propertyId)
            throws CJException {
        String deviceID = device.getDeviceId(false);
        ConnectionSession cs = ConnectionManager.connectTo(device);
        Connection conn = cs.getConnection();
        ASNBuffer buffer = readProperty(conn, deviceID, deviceID,
                propertyId, -1);
        return buffer;
    }

    /**
     * Before rethrowing, adds the index to the exception's info unless the index is -1. The helper
     * above always passes -1, so its errors pass through unchanged.
     */
    public static ASNBuffer readProperty(Connection conn, String devId,
                                         String objId, int propId, int index)
            throws CJException {
        try {
            return RPUtility.readProperty(conn, devId, objId, propId, index);
        } catch (CJException e) {
            if (index != -1) {
                e.addInfo(" Index=" + index);
            }
            throw e;
        }
    }
    /**
     * Collects the display fields for one device. If a lookup throws CoreNotFoundException, fields
     * set before the failure keep their values and the rest stay at their defaults. For example, a
     * failed network lookup leaves networkNumber 0 and macAddress null, so getAddress returns
     * "0:null".
     */
    private class DeviceInfo {
        int    networkNumber;
        String macAddress;
        String bacnetDevId;
        String path;

        public DeviceInfo(CoreHWDevice device) {
            path = device.getPath();
            try {
                networkNumber = ((CoreNetwork) device.findMyNetwork()).getNetworkNumber();
                bacnetDevId = device.getDeviceId(true);
                macAddress = device.getAttribute(CoreNode.MAC_ADDRESS);
            } catch (CoreNotFoundException e) {
                stdout.println(e.getMessage());
            }
        }

        /**
         * Combine NetworkNumber and MAC address into one string 
         * @return string that contains combined BACnet address
         */
        public String getAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append(networkNumber).append(":").append(macAddress);
            return sb.toString();
        }

        @Override
        public String toString() {
            return getAddress();
        }
    }
}
