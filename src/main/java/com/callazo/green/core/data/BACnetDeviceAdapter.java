/*
 * Wraps the BACnet device that holds a given node and answers questions about it as a
 * DeviceAdapter. It reports whether the device is a router, where its automatic device ID scheme
 * and base nodes live, and the paths of its driver nodes. The constructor resolves the device and
 * its network once; a lookup that fails is traced and leaves its field null. Each path getter
 * returns "" instead of throwing when its node is missing.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

public class BACnetDeviceAdapter implements DeviceAdapter {
    private static final CJTrace trace = new CJTrace(BACnetDeviceAdapter.class);

    private CoreBACnetHWDevice device;
    private CoreBACnetNetwork network;

    public BACnetDeviceAdapter(CoreNode currentLocation){
        initializeAdapter(currentLocation);
    }

    /**
     * The network is looked up only when a device was found, so both fields stay null if the node
     * has no device.
     */
    private void initializeAdapter(CoreNode currentLocation) {
        try {
            this.device = (CoreBACnetHWDevice) currentLocation.findMyDevice();
        } catch (CoreNotFoundException e) {
            trace.error("Cannot find device", e);
        }
        if(device != null) {
            try {
                this.network = (CoreBACnetNetwork) device.findMyNetwork();
            } catch (CoreNotFoundException e) {
                trace.error("Cannot find network", e);
            }
        }
    }

    public boolean isRouter() {
        return device.getNodeType()== 233;
    }

    public boolean doesAutoDeviceIdScheme() {
        boolean retVal=false;
        try{
            // A CJException from the lookup is treated the same as an absent node, giving false.
            retVal = device.getAutoDeviceIdSchemeNode()!=null;
        }catch(CJException e){
            if (trace.verbose) trace.info("Auto Device Id Scheme not found",e);
        }
        return retVal;
    }

    public boolean doesAutoDeviceIdBase() {
        boolean retVal=false;
        try{
            retVal = device.getAutoDeviceIdBaseNode()!=null;
        }catch(CJException e){
            if (trace.verbose) trace.info("Auto Device Id Base not found",e);
        }
        return retVal;
    }

    public String getAutoDeviceIdSchemePath() {
        String retVal="";
        // The existence check runs the lookup once and the path read runs it again; a failure on
        // the second call still leaves "".
        if(doesAutoDeviceIdScheme()) {
            try {
                retVal = device.getAutoDeviceIdSchemeNode().getPath();
            } catch (CJException e) {
                if (trace.verbose) trace.info("Auto Device Id Scheme not found", e);
            }
        }
        return retVal;
    }

    public String getAutoDeviceIdBasePath() {
        String retVal="";
        // Returns "" when there is no base node.
        if(doesAutoDeviceIdBase()) {
            try {
                retVal = device.getAutoDeviceIdBaseNode().getPath();
            } catch (Throwable e) {
                if (trace.verbose) trace.info("Auto Device Id Base not found", e);
            }
        }
        return retVal;
    }

    public String getDriverParameterTailPath() {
        String retVal="";
        try {
            // The expression is evaluated relative to the device; a CoreExpressionException leaves
            // the result as "".
            CoreNode driverParameterTail = device.evalToNode("driver/syspars_tail");
            retVal = driverParameterTail.getPath();
        } catch (CoreExpressionException e) {
            if (trace.verbose) trace.info("Driver Parameter Tail not found", e);
        }
        return retVal;
    }

    public String getDriverDevicePath() {
        String retVal="";
        try {
            // Follows the same pattern as the parameter tail, for the "driver/device" expression.
            CoreNode driverDevice = device.evalToNode("driver/device");
            retVal = driverDevice.getPath();
        } catch (CoreExpressionException e) {
            if (trace.verbose) trace.info("Driver Parameter Tail not found", e);
        }
        return retVal;
    }

}
