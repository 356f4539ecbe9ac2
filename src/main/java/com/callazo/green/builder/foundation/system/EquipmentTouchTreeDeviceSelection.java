package com.callazo.green.builder.foundation.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.viewbuilder.touchview.userinterface.system.TouchViewDeviceTree;

public class EquipmentTouchTreeDeviceSelection extends TouchViewTreeDeviceSelection {

    public EquipmentTouchTreeDeviceSelection(SystemTreeNode selectedSystemTreeNode, TouchViewDeviceTree selectedTree, String property) {
        super(selectedSystemTreeNode, selectedTree, property);
    }


    /**
     * For an equipment selection
     * Selection example:
     *      /Binary Output/e6@1:7
     *      /Aircraft Run Time/binary_object:3552
     *      /Aircraft Run Time/Pump 1/e6@1:7
     * @return The canonical path for a microblock, using the program number (cpnn/Binary Output/e6@1:7), or null
     */
    @Override
    public String createPath() {
        // The path is split on "/". A selection with no "/" gives one part and returns null.
        String selection = getSelection();
        try {
            String[] split = selection.split("/");
            if (split.length<=1) { // must have more than one element
                return null;
            }
            CoreNode coreNode = selectedTreeNode.getCoreNode(); // want the actual microblock
            // The cast throws ClassCastException if findMyEquipment returns another kind of node.
            // Only CJException is caught.
            CoreEquipmentNode equipment = (CoreEquipmentNode)coreNode.findMyEquipment();
            int programNumber = equipment.getProgramNumber();
            String eqname = equipment.getReferenceName();
            // Takes the first match of the equipment name, which can be wrong if the name also
            // appears earlier in the path.
            int location = selection.indexOf(eqname);
            String microblock = split[split.length-1];
            if (!coreNode.equals(equipment)) { // if we selected a property, the last part of the split is not the microblock
                // take everything after the equipment name instead
                location = location + eqname.length()+1;
                microblock = selection.substring(location);
            }
            // A property that starts with "." is joined with no slash, for example
            // "cp3/e6@1:7.value".
            return "cp"+programNumber+"/"+microblock+(property.startsWith(".")?"":"/")+property;
        }
        catch (CJException e) {
            return null;
        }
    }
}
