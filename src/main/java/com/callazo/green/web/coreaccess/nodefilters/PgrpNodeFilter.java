/*
 * Passes only nodes whose node type is exactly 106; a null node is rejected.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows only nodes of the program type.
 */
public class PgrpNodeFilter implements NodeFilter {
    @Override
    public boolean allowNode( CoreNode node ) {
        if( node == null ) {
            return false;
        }

        short nodeType = node.getNodeType();
        if( nodeType == 106 ) {
            return true;
        }

        return false;
    }
}
