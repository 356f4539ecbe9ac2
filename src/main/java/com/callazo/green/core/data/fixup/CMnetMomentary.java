/*
 * For equipment definitions in category 524288, walks the tree under legacy_fb/parameters and
 * turns each node named "clrt" that has an ancestor of type 500 into a momentary node with value
 * false. A failure on one such node is ignored, and a missing parameters node or any other error
 * from the walk is only traced.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;

public class CMnetMomentary implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(CMnetMomentary.class);

    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (!eqDef.isInCategory(524288)) { // Nothing to do for devices/drivers that are not in this category
            if (trace.general) trace.info("There is nothing to do unless we are on a CMnet equipment/driver definition");
            return;
        }

        TreeWalker walker = new TreeWalker() {
            @Override
            protected void process(CoreNode node) throws Exception {
                // A matching node's children are not walked; only non-matching nodes are descended
                // into.
                if (node.getReferenceName().equals("clrt")) {
                    try {
                        // The returned ancestor is unused: the call acts as a check, and a
                        // CJException from it or from the next two steps skips the rest for this
                        // node.
                        node.findAncestorOfType((short) 500);
                        node.asBoolean().setValue(false);
                        ((BaseNode)node).setIsMomentary(true);
                    } catch (CJException ignored) {
                    }
                }
                else
                    walkChildrenList(node.getChildren());
            }
        };

        // A missing legacy_fb or parameters child lands in the catch below, so such definitions
        // are left unchanged.
        try {
            CoreNode legParams = eqDef.getChild("legacy_fb").getChild("parameters");
            walker.start(legParams);
        } catch (Exception ex) {
            if(trace.on) trace.error("Can't fixup momentary nodes for cmnet equipment", ex);
        }
    }
}
