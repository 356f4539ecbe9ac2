/*
 * Applies to node-type 205 definitions classified as modeled or ALC modeled, from server revision
 * 18 on. It visits their direct children of node types 249, 250 and 251 and normalizes the
 * inactive_text and active_text nodes under each child's state_text. When both text nodes are
 * present, their GCP text and display name attributes are cleared. When either is absent, both are
 * marked present instead and their attributes are left alone.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTimer;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentClassification;

import java.util.List;

public class ModeledBinaryStateTextFixup implements EquipmentDefinitionFixup {
    public boolean isValid(int serverRevision) {
        if (serverRevision >= 18) return true;
        return false;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        CJTimer cjTimer = new CJTimer();
        if (eqDef.getNodeType() == 205 &&
                (eqDef.getEquipmentClassification(false) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED ||
                 eqDef.getEquipmentClassification(false) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_ALC_MODELED)){
            List<CoreNode> children = eqDef.getChildren();
            for (CoreNode child : children) {
                short type = child.getNodeType();
                if (type == 249 || type == 251 || type == 250){
                    // These getChild lookups throw when a child lacks state_text or either text
                    // node. The exception leaves fixupDefinition, so children not yet visited are
                    // not processed.
                    CoreNode state_text = child.getChild("state_text");
                    CoreNode inactive = state_text.getChild("inactive_text");
                    CoreNode active = state_text.getChild("active_text");
                    // A pair with one node absent and one present also goes to the else branch, so
                    // both end up present with their attributes kept.
                    if (!inactive.getIsAbsent() && !active.getIsAbsent())
                    {
                        inactive.clearAttribute(CoreNode.GCP_TEXT);
                        active.clearAttribute(CoreNode.GCP_TEXT);
                        inactive.clearAttribute(CoreNode.DISPLAY_NAME);
                        active.clearAttribute(CoreNode.DISPLAY_NAME);
                    } else{
                        ((BaseNode)active).setIsAbsent(false);
                        ((BaseNode)inactive).setIsAbsent(false);
                    }
                }
            }
        }
     }

}
