/*
 * Gathers the permission-protected resources of a BACnet hardware device as ProtectedResource
 * entries of name, permission marker and source type. Each equipment contributes its control
 * program definition and, when it has an ~actions child, each downloadable view in it. The
 * device's own screen file is added last when one is set.
 */
package com.callazo.green.core.utility;

import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.permissions.ProtectedResource;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHandlerHelper {
    private static final CJTrace trace = new CJTrace(PermissionsHandlerHelper.class);
    /**
     * Equipment is visited in the order getEquipment(false) returns. A CoreNotFoundException while
     * reading one is logged and rethrown, so the caller gets no partial list.
     */
    public List<ProtectedResource> getProtectedResources(CoreBACnetHWDevice device)
            throws CoreNotFoundException {

        List<ProtectedResource> protectedResourceList = new ArrayList<>();
        List<CoreEquipmentNode> equipment = device.getEquipment(false);
        for (CoreEquipmentNode equipmentNode : equipment)
        {
            try {
                // The resource is named after the control program definition node and carries that
                // node's marker.
                CoreNode gcpNode = equipmentNode.getGCPDefinition();
                String permissionMarker = gcpNode.getAttribute(CoreNodeConstants.MARKERP);
                protectedResourceList.add(new ProtectedResource(gcpNode.getReferenceName(), permissionMarker,
                        SourceType.ControlProgram));
                if(trace.general) {
                    trace.info("Getting permission marker [" + permissionMarker + "] from equipment [" + equipmentNode.getReferenceName() + "]");
                }

                // Views attached to the equipment live in its actions folder.
                if(equipmentNode.hasChild("~actions")) {
                    getProtectedResourcesFromGraphics(protectedResourceList, equipmentNode);
                }

            }catch(CoreNotFoundException e){
                trace.error("Exception attempting to access permission markers.", e);
                throw e;
            }
        }

        //If this device has a view file in the device node.
        String screenName = device.getAttribute(CoreNodeConstants.SCREENFILE);
        if(screenName != null) {
            SourceType type = SourceType.Bacview;
            // The screen is treated as a touch view only when its name ends with the TOUCHVIEW
            // extension; any other name counts as a BACview screen.
            if(screenName.endsWith(FileType.TOUCHVIEW.extension())){
                type = SourceType.Touchview;
            }
            String screenPermissionMarker = device.getAttribute(CoreNodeConstants.SCREEN_MARKERP);
            protectedResourceList.add(new ProtectedResource(screenName, screenPermissionMarker, type));
        }
        return protectedResourceList;
    }

    /**
     * Adds one Graphic resource for each child of type 47 under ~actions that has a type 48 child,
     * a VALUE attribute and DOWNLOADABLE set. The name comes from the type 47 node and the marker
     * from its type 48 child.
     */
    private void getProtectedResourcesFromGraphics(List<ProtectedResource> protectedResourceList, CoreEquipmentNode equipmentNode) throws CoreNotFoundException {
        CoreNode fileSet = equipmentNode.getExpectedChild("~actions");
        List<CoreNode> fileChildren = fileSet.getChildrenByType((short) 47);
        for (CoreNode fileChild : fileChildren) {
            if ((fileChild.hasChildrenOfType((short) 48))
                    && (fileChild.hasAttribute(CoreNodeConstants.VALUE)))
            {
                if(fileChild.getBooleanAttribute(CoreNodeConstants.DOWNLOADABLE)) { // If download flag is set. 
                    CoreNode viewFileChild = fileChild.getChildByType((short) 48);
                    String permissionMarker = viewFileChild.getAttribute(CoreNodeConstants.MARKERP);
                    protectedResourceList.add(new ProtectedResource(fileChild.getReferenceName(), permissionMarker, SourceType.Graphic));
                    if(trace.general) {
                        trace.info("Getting permission marker [" + permissionMarker + "] from view [" + fileChild.getReferenceName() + "]");
                    }
                }
            }
        }
    }
}
