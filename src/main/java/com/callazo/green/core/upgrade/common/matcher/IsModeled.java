/*
 * Reports whether an equipment or hardware-device node is modeled, by casting it to the type its
 * category implies; nodes in none of the checked categories never match.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;

public class IsModeled implements Matcher{

        public boolean isMatch(CoreNode node) {

            // equipment-like categories first, then hardware devices
            if (node.isInCategory(3145984) || node.isInCategory(8448) )
                return ((CoreEquipmentNode) node).isModeled();
            else if (node.isInCategory(4352)) {
                return ((CoreHWDevice) node).isModeledDevice();
            }
            return false;
    }
}
