/*
 * From server revision 16 on, asks a WireTracer built for the definition for its color trend and
 * sets that node's COLOR_TREND flag. Definitions in category 5242880 are skipped, and the flag is
 * never cleared here.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.TrendNotFoundException;
import com.callazo.green.core.field.WireTracer;

public class MarkColorTrends implements EquipmentDefinitionFixup {

    public boolean isValid(int serverRevision) {
        return serverRevision >= 16;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(5242880))
            return;

        WireTracer wireTracer = WireTracer.createWireTracer(eqDef);
        try {
            CoreNode colorTrend = wireTracer.getColorTrend(eqDef);
            colorTrend.setBooleanAttribute(CoreNode.COLOR_TREND, true);
        } catch (TrendNotFoundException e) {
            // no color trend - nothing to mark
        }
    }

}
