/*
 * Trims the value of an equipment definition's program/instance_of node to the text before its
 * first '#', for server revision 13 and up. A definition with no such node, or whose value is null
 * or has no '#', is left as it is.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

/** Strips the download signature part of the instance_of property */
public class InstanceOfProperty implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(InstanceOfProperty.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 13;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        try {
            // evalToNode throws CoreExpressionException when the path cannot be evaluated, and the
            // catch below turns that into a quiet no-op.
            CoreNode instanceOf = eqDef.evalToNode("program/instance_of");

            String instanceOfValue = instanceOf.getValueString();
            if (instanceOfValue == null || instanceOfValue.indexOf("#") == -1)
                return;

            if (trace.detail)
                trace.info("Stripping the download signature from instance_of property for: "+eqDef.getReferenceName());

            // instanceOf contains '#' so keep only what comes before the '#'
            int index = instanceOfValue.indexOf("#");
            // Example: "abc#123" becomes "abc", and "#x" becomes an empty string because index is
            // 0.
            String newInstanceOfValue = instanceOfValue.substring(0, index);
            instanceOf.setValueString(newInstanceOfValue);
        } catch (CoreExpressionException e) {
            // no instance_of property to strip - nothing is logged
        }
    }
}
