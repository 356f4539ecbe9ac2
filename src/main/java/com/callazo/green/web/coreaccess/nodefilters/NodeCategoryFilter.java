/*
 * Allows a node that is in at least one of the given categories, checked in array order.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

public class NodeCategoryFilter implements NodeFilter {
    int[] nodeCats;
    public NodeCategoryFilter( int nodeCat ) {
        nodeCats = new int[]{nodeCat};
    }
    public NodeCategoryFilter(int[] nodeCats){
       this.nodeCats = nodeCats;
    }

    @Override
    public boolean allowNode( CoreNode node ) {
        // An empty array rejects every node, and the node is not null-checked before use.
        for( int i = 0; i < nodeCats.length; i++ ) {
            if( node.isInCategory( nodeCats[ i ] ) ) {
                return true;
            }
        }

        return false;
    }
}
