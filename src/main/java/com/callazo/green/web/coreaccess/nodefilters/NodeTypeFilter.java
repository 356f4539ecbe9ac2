package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows the nodes whose node type is one of the given types.
 */
public class NodeTypeFilter implements NodeFilter {
    /**
     * The array is kept as passed in, not copied. Later changes to the caller's array change which
     * types pass the filter.
     */
    int[] nodeTypes;
    public NodeTypeFilter( int nodeType ) {
        nodeTypes = new int[]{nodeType};
    }
    public NodeTypeFilter(int[] nodeTypes){
       this.nodeTypes = nodeTypes;
    }

    @Override
    public boolean allowNode( CoreNode node ) {
        // An empty array allows nothing.
        final int type = node.getNodeType();
        for( int i = 0; i < nodeTypes.length; i++ ) {
            if( type == nodeTypes[ i ] ) {
                return true;
            }
        }

        return false;
    }
}
