/*
 * Supplies tree effects for a family whose displacer list is always empty.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class CcnDiscoveryTreeEffects extends TreeEffects {
    private static final CJTrace trace = new CJTrace(CcnDiscoveryTreeEffects.class);
    
    public CcnDiscoveryTreeEffects(TreeFamily family) {
        super(family);
    }

    public List<TreeNodeDisplacer> getDisplacers() {
        // A fresh empty list on each call, sized zero because nothing is added.
        List<TreeNodeDisplacer> displacers = new ArrayList<TreeNodeDisplacer>(0);
        return displacers;
    }
}
