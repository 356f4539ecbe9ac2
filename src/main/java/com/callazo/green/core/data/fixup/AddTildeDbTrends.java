/*
 * For equipment definitions outside category 5242880, asks a WireTracer built from the definition
 * whether any color is set or trended, and records the answer in the POLL_COLOR attribute. Only
 * when color is polled is the shared DB_TRENDS node under /defs/core cloned, with the definition
 * passed to clone. Applies from server revision 16.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.WireTracer;

public class AddTildeDbTrends implements EquipmentDefinitionFixup {
    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 16;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {

        // Equipment in this category is skipped
        if (!eqDef.isInCategory(5242880)) {

            // Poll color only when the color is set or trended
            WireTracer wireTracer = WireTracer.createWireTracer(eqDef);
            boolean shouldPollColor = !wireTracer.isNoColorSetOrTrended(eqDef);

            if (shouldPollColor) {
                eqDef.setBooleanAttribute(CoreNode.POLL_COLOR, true);
                CoreNode tildeDbTrendsClone = eqDef.getSession().getExpectedNode("/defs/core/" + RefName.DB_TRENDS);
                tildeDbTrendsClone.clone(eqDef);
            } else {
                // POLL_COLOR is written as false rather than left unset, and no trends node is
                // copied on this path.
                eqDef.setBooleanAttribute(CoreNode.POLL_COLOR, false);
            }
        }
    }
}
