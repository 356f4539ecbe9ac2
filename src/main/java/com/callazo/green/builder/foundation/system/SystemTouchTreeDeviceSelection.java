/*
 * Builds a path for a selected touch-view device-tree node from the BACnet device number, the
 * enclosing object's name and the property.
 */
package com.callazo.green.builder.foundation.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.viewbuilder.touchview.userinterface.system.TouchViewDeviceTree;

public class SystemTouchTreeDeviceSelection extends TouchViewTreeDeviceSelection {
    public SystemTouchTreeDeviceSelection(SystemTreeNode selectedSystemTreeNode, TouchViewDeviceTree selectedTree, String property) {
        super(selectedSystemTreeNode, selectedTree, property);
    }

    @Override
    public String createPath() {
        String selection = getSelection();
        try {
            // An empty relative path gives null, as does a CJException while finding the object or
            // device.
            if (selection.isEmpty()) {
                return null;
            }
            CoreNode coreNode = selectedTreeNode.getCoreNode();
            CoreObjectNode object = (CoreObjectNode)coreNode.findMyObject();
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) coreNode.findMyDevice();
            // Format is device/object/property; for example, device 1200, object "ai1" and
            // property "present_value" give "1200/ai1/present_value".
            return ""+device.getDeviceNumber() + "/" + object.getObjectName()+"/"+property;
        }
        catch (CJException e) {
            return null;
        }
    }
}
