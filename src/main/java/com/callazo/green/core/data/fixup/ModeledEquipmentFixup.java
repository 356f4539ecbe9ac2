/*
 * Applies to node-type 205 definitions classified as modeled or ALC modeled, from server revision
 * 18 on. It looks for a microblock named color with node type 218 or 219, and one named prime with
 * node type 247 or 248. For each match, it sets the CACHE_ACCESS attribute of that microblock's
 * present_value child to "color" or "prime". A matching microblock without present_value makes
 * getChild throw out of the fixup.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTimer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentClassification;
import com.callazo.green.core.data.MicroblockAdapter;

import java.util.List;

public class ModeledEquipmentFixup implements EquipmentDefinitionFixup {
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

            List<MicroblockAdapter> mbs = eqDef.getAllMicroblocks();
            short foundCount = 0;
            for (MicroblockAdapter mba : mbs) {
                short type = mba.getNode().getNodeType();
                String refName = mba.getReferenceName();
                boolean isColor = "color".equals(refName) &&
                        (type == 218 || type == 219);
                boolean isPrime = "prime".equals(refName) &&
                        (type == 247 || type == 248);

                if (isColor || isPrime){
                    CoreNode presentValue = mba.getNode().getChild("present_value");
                    presentValue.setAttribute(CoreNode.CACHE_ACCESS, isColor ? "color" : "prime");
                    // The loop ends at the second match of either kind; with no match or only one,
                    // it runs through all microblocks.
                    if (++foundCount == 2) return;
                }
            }
        }
     }
}
