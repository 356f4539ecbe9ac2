/*
 * Passes a node only when its node type is exactly 500; a null node and every other type are
 * rejected.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * Allows only event category nodes.
 */
public class EventCategoryNodeFilter implements NodeFilter {
    @Override
    public boolean allowNode( CoreNode node ) {
        if( node == null ) {
            return false;
        }

        short nodeType = node.getNodeType();
        if( nodeType == 500 ) {
            return true;
        }

        return false;
    }
}
