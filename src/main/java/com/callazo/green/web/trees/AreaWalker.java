/*
 * Walks a node tree and sets a flag once it finds equipment attached to a device. Only nodes of
 * the matched type are scanned and descended into.
 */
package com.callazo.green.web.trees;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;

import java.util.List;

public class AreaWalker extends TreeWalker {
    /**
     * Starts false and is only ever set to true, so it reports whether any visited node matched.
     */
    private boolean hasDescendantEquipments = false;

    public boolean hasDescendantEquipments() {
        return hasDescendantEquipments;
    }

    protected void process(CoreNode node) throws Exception {
        short type = node.getNodeType();
        if (type == 9) {
            List eqs = node.getChildrenByCategory(2105344);
            for (Object eq1 : eqs) {
                CoreEquipmentNode eq = (CoreEquipmentNode) eq1;
                if (eq.isAttachedToDevice()) {
                    hasDescendantEquipments = true;
                    return;
                }
            }
            // Recurses only into children of the same type, and is skipped once a match is found
            // here.
            walkChildrenList(node.getChildrenByType((short) 9));
        }
    }


}
