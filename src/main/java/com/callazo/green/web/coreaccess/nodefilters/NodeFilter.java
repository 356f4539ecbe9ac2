package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * interface used to filter nodes in the trees.
 */
public interface NodeFilter {

    /**
     * Returns true when the node should appear in the tree.
     */
    public boolean allowNode( CoreNode node );
}
