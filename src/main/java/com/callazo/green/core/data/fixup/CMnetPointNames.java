/*
 * From version 8 on, trims leading and trailing whitespace from point names in definitions of
 * category 524288. This covers the display name and text attributes of each direct child, and the
 * value of each legacy parameter's name node.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

public class CMnetPointNames implements EquipmentDefinitionFixup {
    public boolean isValid(final int versionNumber) {
        return (versionNumber >= 8);
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(524288)) {
            fixUpCMnetPointNames(eqDef);
        }
    }

    public static void fixUpCMnetPointNames(CoreEquipmentNode eqDef) throws CJException {
// Trim leading/trailing spaces from all names

        List children = eqDef.getChildren(); // Just get all children (not a walker; no descendents).

        // Only attributes that are present are rewritten, so a child without a display name does
        // not gain an empty one.
        for (Object aChildren : children) {
            CoreNode child = (CoreNode)aChildren;
            if (child.hasAttribute(CoreNode.DISPLAY_NAME))
                child.setAttribute(CoreNode.DISPLAY_NAME, child.getAttribute(CoreNode.DISPLAY_NAME).trim());
            if (child.hasAttribute(CoreNode.GCP_TEXT))
                child.setAttribute(CoreNode.GCP_TEXT, child.getAttribute(CoreNode.GCP_TEXT).trim());
        }

        // Parameters without a name child, or with a null name value, are passed over. For
        // example, a value of " Zone Temp " is stored as "Zone Temp".
        List parameters = eqDef.evalToNodes("legacy_fb/parameters/*");
        for (Object parameter : parameters) {
            CoreNode paramNode = (CoreNode)parameter;
            if (paramNode.hasChild("name")) {
                CoreNode nameNode = paramNode.getChild("name");
                String name = nameNode.getAttribute(CoreNode.VALUE);
                if (name != null)
                    nameNode.setAttribute(CoreNode.VALUE,name.trim());
            }
        }
    }
}
