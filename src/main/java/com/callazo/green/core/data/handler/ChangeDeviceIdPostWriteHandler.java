/*
 * The reference name of the written node selects the update. A write to "dnum" or "inst" updates
 * the device's instance number and its driver object_identifier. A write to "object_identifier"
 * goes the other way: it updates the instance number and copies the instance back into sysp with
 * dnum cleared. Each successful path then registers a cache reset for the session's commit. A
 * CJException is only traced, and updates made before the failure stay in place.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.Core;

/**
 * Sets the instance number, object identifier and also the legacy_fb/parameters/sysp inst and dnum values of a device
 */
public class ChangeDeviceIdPostWriteHandler implements PostWriteHandler {
    private static final CJTrace trace = new CJTrace(ChangeDeviceIdPostWriteHandler.class);

    public final static String CHANGE_DEVICE_ID_POST_WRITE_KEY= "exec6_objid";

    @Override
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {

        String refName = node.getReferenceName();
        try {
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            if (refName.equals("dnum")) {
                String instance;

                // When dnum is true, the instance is built from the CMnet address. For example,
                // gateway 3 and module 12 give 240000 + 300 + 12 = 240312.
                if (((CoreBooleanNode) node).getValue()) {
                    // derive the instance from the gateway and module address
                    CmnetAddressInfo info = new CmnetAddressInfo();
                    node.getSGMP(info);
                    int instNumber = 240000 + info.gateway * 100 + info.module;
                    instance = Integer.toString(instNumber);
                } else {
                    // When dnum is false, the instance comes from the sibling "inst" node as it is
                    // currently set.
                    CoreNode instNode = node.getParent().getChild("inst");
                    instance = instNode.getValueString();
                }
                // The object identifier is the device type string and the instance joined by ":",
                // for example "<type>:240312".
                String objectId = device.getDeviceType(false) + ":" + instance;
                device.setAttribute(CoreNode.INSTANCE_NUMBER, instance);
                device.evalToNode("driver/device/object_identifier").setValueString(objectId);
            } else if (refName.equals("inst")) {

                CoreBooleanNode dnumNode = (CoreBooleanNode) node.getParent().getChild("dnum");
                // A new inst value applies only while dnum is false. While it is true, the derived
                // instance stays in force and this write leaves the device unchanged.
                if(!dnumNode.getValue()) {
                    device.setAttribute(CoreNode.INSTANCE_NUMBER, node.getValueString());
                    String objectId = device.getDeviceType(false) + ":" + node.getValueString();
                    device.evalToNode("driver/device/object_identifier").setValueString(objectId);
                }

            } else if (refName.equals("object_identifier")) {
                // Only the instance part of the written identifier is kept; it becomes both the
                // device instance number and the sysp inst value.
                String instance = CommUtility.getObjectIdInstanceToString(node.getValueString());
                device.setAttribute(CoreNode.INSTANCE_NUMBER, instance);
                // Here sysp is found relative to the object_identifier's grandparent. Setting dnum
                // to "false" before inst makes the explicit instance the source again, instead of
                // the address.
                CoreNode sysp = node.getParent().getParent().evalToNode("legacy_fb/parameters/sysp");
                sysp.getChild("dnum").setValueString("false");
                sysp.getChild("inst").setValueString(instance);
            }

            // reset the driver cache on commit
            Core.ensureResetCacheOnCommitHandler(node.getSession());

        } catch (CJException e) {
            // Failures are logged only when general tracing is on. The user is not notified and
            // the write itself is not undone.
            if (trace.general) trace.error("Couldn't change Object Id for device: " + e);
        }
    }
}
