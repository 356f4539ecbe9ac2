/*
 * Default, do-nothing hooks a tree family can consult: no parent is forced to show children, child
 * retrieval has no side effect and there are no displacers; subclasses override them.
 */
package com.callazo.green.web.trees;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.util.Item;

import java.util.Collections;
import java.util.List;

public class TreeEffects {
    private static final CJTrace trace = new CJTrace(TreeEffects.class);

    protected TreeFamily family;

    public TreeEffects(TreeFamily family){
        this.family = family;
    }

    public boolean hasChildrenAlways(DataEntry parent){
        return false;
    }

    public void onRetrieveChildren(Item parentItem){
        // no-op by default; subclasses may override
    }

    public List<TreeNodeDisplacer> getDisplacers(){
        return Collections.emptyList();
    }

}
