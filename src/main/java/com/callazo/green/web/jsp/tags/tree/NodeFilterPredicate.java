/*
 * Adapts a NodeFilter to a Predicate: a core data entry passes when the filter allows its core
 * node.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.data.CoreDataEntry;

import org.apache.commons.collections.Predicate;

public class NodeFilterPredicate implements Predicate {
    private NodeFilter filter;

    public NodeFilterPredicate(NodeFilter filter) {
        this.filter = filter;
    }

    public boolean evaluate(Object o) {
        if (o instanceof CoreDataEntry) {
            CoreDataEntry entry = (CoreDataEntry) o;
            return filter.allowNode(entry.getCoreNode());
        }
        // Unlike the point filters in this package, this predicate rejects objects that are not
        // core entries.
        return false;
    }
}
