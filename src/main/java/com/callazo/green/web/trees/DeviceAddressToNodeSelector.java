/*
 * Selects a tree node from a device address in the action's info map. The address is turned into a
 * tree path, written back into the map, and the map is handed to a new TreeSelectAction bound to
 * this action's family.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FileCoder;

import java.util.Map;

public class DeviceAddressToNodeSelector extends TreeSelectByAddressAction {
    CoreNode cnode;

    private static final CJTrace trace = new CJTrace(DeviceAddressToNodeSelector.class);

    public DeviceAddressToNodeSelector(CoreNode cnode) {
        this.cnode = cnode;
        setPathPrefix("exp:");
        setUseRelativePath(true);
        setRelativeLocation(cnode);
    }

    public void handleAction(Map info) {
        String nodepath = (String) info.get("path");

        // Addresses starting with "bacnet:" are translated against the stored node; any other path
        // gets the "exp:" prefix and relative-location adjustment set in the constructor.
        if (nodepath.startsWith("bacnet:")) {
            nodepath = FileCoder.translateStringToUrl(cnode, nodepath);
        } else {
            nodepath = super.getAdjustedPath(nodepath);
        }
        // The map is rewritten in place so the delegated action reads the adjusted path.
        info.put("path", nodepath);
        TreeSelectAction tsa = new TreeSelectAction();
        tsa.setFamily(getFamily());
        tsa.handleAction(info);
    }
}
