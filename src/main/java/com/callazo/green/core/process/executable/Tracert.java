/*
 * Shell command that prints how a device is currently reached, then forces fresh bindings from the
 * database and prints them again. builtinMain picks the device from an id argument or from the
 * current node and gets its connection. It calls showTraceRt before and after StaticBindingUtility
 * binds the device. showTraceRt reads the client request processor's tables. For devices in
 * category 4352 it shows the address binding and, on a nonzero network, the router binding. For
 * category 528384 it shows the legacy address and its CMnet binding.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.Service;

public class Tracert
extends CoreBuiltinBase {
    public static final CoreProcInfo info;

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Trace Route";
        info.usage = "tracert [<devid>] ............. display current bindings/routing for device\r\n";
    }

    public int builtinMain() {
        String parameter = this.nextStringArg(null);
        CoreNode curDevice = null;
        if (parameter != null) {
            // The id is parsed to an int and rewritten with intToString, so the cache lookup sees
            // one string form whatever notation was typed.
            parameter = CommUtility.intToString(ConnectionUtility.stringToInt(parameter));
            try {
                curDevice = DeviceAndObjectCache.findDeviceNode(this.currentNode.getSession(), parameter);
            }
            catch (CoreNotFoundException e) {
                this.stderr.println("Device Id entered could not be found in database. Example: 8:481601");
                return 2;
            }
        } else {
            try {
                curDevice = this.currentNode.findMyDevice();
            }
            catch (CoreNotFoundException e) {
                this.stderr.println("Current node is a device or under a device. I.e. can not be an area.");
                return 2;
            }
        }
        try {
            Connection connect = ConnectionManager.connectTo(curDevice).getConnection();
            // Stops with result 2 on a no-connect connection, before any binding is printed or
            // changed.
            if (connect instanceof NoConnectConnection) {
                this.stderr.println("Tracert is unavailable while using No Connect Connection.");
                return 2;
            }
            // Captured here and printed only at the end, after the bindings, as a footer.
            boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
            this.stdout.println("Current Addressing for " + curDevice.getDisplayName() + " (" + curDevice + ")");
            this.showTraceRt(curDevice, connect);
            this.stdout.println("Forcing new bindings based on the database settings.");
            try {
                // Only category 4352 devices are rebound; for any other device the second listing
                // is skipped and only the footer follows.
                if (curDevice.isInCategory(4352)) {
                    ConnectionManager.connectTo(curDevice).getConnection();
                    StaticBindingUtility.bindDevice(curDevice);
                    this.stdout.println("New Bindings for " + curDevice);
                    this.showTraceRt(curDevice, connect);
                    // The second listing uses the connection obtained before rebinding;
                    // removeBindingIfNecessary runs after the new bindings are shown.
                    StaticBindingUtility.removeBindingIfNecessary((CoreHWDevice)curDevice);
                }
            }
            catch (CJException e) {
                // Any binding failure returns 2 without printing the footer.
                this.stderr.println("Can not bind to this device " + curDevice);
                return 2;
            }
            this.stdout.println();
            this.stdout.println("Log Binding Conflicts=" + logBindingConflicts);
        }
        catch (CJException e) {
            this.stderr.println("Can not connect to current device. " + curDevice);
            return 2;
        }
        return 0;
    }

    /**
     * Prints indented lines for a device's binding. The device must be a CoreHWDevice, since its
     * id is read through that cast, and the id is turned into an int to key the request
     * processor's tables.
     */
    public void showTraceRt(CoreNode device, Connection connection) {
        String deviceId = ((CoreHWDevice)device).getDeviceId();
        int devid = ConnectionUtility.stringToInt(deviceId);
        Service client = connection.getClientService();
        if (device.isInCategory(4352)) {
            BACnetAddressBinding ab = ((BACnetClientRequestProcessor)client.getRequestProcessor()).getAddressBinding(devid);
            if (ab == null) {
                this.stdout.println("  No Device Binding for " + deviceId);
            } else {
                this.stdout.println("  " + ab);
                int network = ab.getAddress().getNetwork();
                // Network 0 gets no router lookup; any other network number is looked up in the
                // router bindings.
                if (network != 0) {
                    BACnetRouterAddress ra = ((BACnetClientRequestProcessor)client.getRequestProcessor()).getRouterBinding(network);
                    if (ra == null) {
                        this.stdout.println("  No router for " + network);
                    } else {
                        try {
                            this.stdout.println("  Route to network " + network + " uses Address " + CJCommUtility.createMacAddressString(ra.getMacAddress(), MediaType.UNKNOWN, 47808));
                        }
                        catch (CJException e) {
                            // If formatting fails, the router binding's own string form is printed
                            // instead.
                            this.stderr.println("  Router could not be formated for display. Raw route: " + ra);
                        }
                    }
                }
            }
        } else if (device.isInCategory(528384)) {
            try {
                CmnetAddressInfo addrInfo = new CmnetAddressInfo();
                // getSGMP fills the address info, whose site and gateway fields are the keys for
                // the CMnet binding lookup.
                device.getSGMP(addrInfo);
                this.stdout.println("  Legacy address " + addrInfo);
                CMnetAddressBinding ab = ((CMnetClientRequestProcessor)client.getRequestProcessor()).getDevice().getBinding(addrInfo.site, addrInfo.gateway);
                this.stdout.println("  Route to " + ab);
            }
            catch (CoreNotFoundException | CMnetException e) {
                // Lookup errors are shown but do not change the command's result.
                this.showException(e);
            }
        } else {
            // Devices in neither category get only this line.
            this.stdout.println("Not valid for " + device.getDisplayName());
        }
    }
}
