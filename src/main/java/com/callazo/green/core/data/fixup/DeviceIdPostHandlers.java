/*
 * From version 6 on, for definitions in category 5767168, sets the exec6_objid post-write handler
 * on three nodes. These are the device object identifier and the inst and dnum parameters under
 * legacy_fb/parameters/sysp, so all three name the same handler.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

public class DeviceIdPostHandlers implements EquipmentDefinitionFixup {

    private static final CJTrace trace = new CJTrace(DeviceIdPostHandlers.class);

    public boolean isValid(final int versionNumber) {
        return (versionNumber >= 6);
    }

    public void fixupDefinition(final CoreEquipmentNode eqDef, final Context context) throws Exception {
        if (eqDef.isInCategory(5767168)) {
            try {
                // Every lookup runs before the first write. A CJException from a missing node
                // therefore leaves none of the three nodes changed, and the failure is only
                // traced.
                CoreNode objectIdNode = eqDef.getChild("device").getChild("object_identifier");
                CoreNode syspNode = eqDef.getChild("legacy_fb").getChild("parameters").getChild("sysp");
                CoreNode instNode = syspNode.getChild("inst");
                CoreNode dnumNode = syspNode.getChild("dnum");
                objectIdNode.setAttribute(CoreNodeConstants.VALUE_POST_WRITE, "exec6_objid");
                instNode.setAttribute(CoreNodeConstants.VALUE_POST_WRITE, "exec6_objid");
                dnumNode.setAttribute(CoreNodeConstants.VALUE_POST_WRITE, "exec6_objid");
            } catch (CJException ex) {
                if (trace.on) trace.error("Can't add post write handlers to " + eqDef, ex);
            }
        }
    }
}
