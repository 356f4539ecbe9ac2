/*
 * From version 16 on, deletes the default recipient member of notification class nc1 in category
 * 1048576 definitions, unless auto-managing of nc1 is switched on. The member is looked for under
 * ncs first, then at nc1/recipient_list/members/child0.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverride;

public class FixNotificationClassDefaults implements EquipmentDefinitionFixup{

    private static final CJTrace trace = new CJTrace(FixNotificationClassDefaults.class);


    public boolean isValid(final int versionNumber) {return (versionNumber >= 16);}

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        try {
            if(eqDef.isInCategory(1048576) && !InstanceOverride.getAutoManageNC1()) {
                CoreNode member = eqDef.evalToNode("ncs/nc1/recipient_list/member");
                member.delete();}
        }
        catch (CoreExpressionException e) {
            // This fallback only runs after the first path failed, so it too applies only to
            // category 1048576 definitions with auto-managing off. A second failure is just
            // traced.
            String msg = "Member not found on definition, trying new J5 location.";
            if (trace.on) trace.error(msg, e);
            try {
                CoreNode member = eqDef.evalToNode("nc1/recipient_list/members/child0");
                member.delete();
            }catch (CoreExpressionException ca) {
                String msg2 = "J5 Member not found on definition.";
                if (trace.on) trace.error(msg2, ca);
            }

        }
    }
}
