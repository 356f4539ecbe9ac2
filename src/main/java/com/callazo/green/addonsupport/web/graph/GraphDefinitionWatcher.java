/*
 * Reports whether a graph node's reference name, display name or category has changed since the
 * watcher was built. The constructor opens its own data session and registers a watch on those
 * attributes for the node's dbid. The callback sets a flag that hasChanged reads, and the flag is
 * never reset. close releases the watch context before the session.
 */
package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches a graph node for changes to its reference name, display name or category.
 */
public class GraphDefinitionWatcher extends AbstractChangeWatcher implements PolledChangeWatcher {
    private ChangeWatchContext notifier;
    private long dbid;
    private boolean changed = false;
    private CoreDataSession session;

    public GraphDefinitionWatcher(CoreNode node) {
        try {
            session = CoreDataSession.open(node.getSession());
            notifier = ChangeWatchContext.getWatchContext(session);
            dbid = node.getDbid();

            Set graphAttrs = new HashSet(3);
            graphAttrs.add(CoreNode.REFERENCE_NAME);
            // The display name attribute is looked up for the operator's locale, so the watch
            // covers that locale's name.
            graphAttrs.add(NodeAttribute.lookup(CoreNode.DISPLAY_NAME,
                    session.getUserSession().getOperator().getUserLocale()));
            graphAttrs.add(CoreNode.ACTION_CATEGORY);

            // Interested in updates to the graph in the tree:
            notifier.addWatch(this, dbid, graphAttrs, this, false);
        } catch (CoreDatabaseException e) {
            // On failure the fault is only logged and no watch is registered, so hasChanged keeps
            // returning false.
            CJProduct.logFault("Can't create CoreDataSession", e);
        }
    }

    public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes) {
        // Any reported change, whatever attributes it lists, marks the graph as changed.
        changed = true;
    }

    @Override
    public boolean hasChanged() {
        return changed;
    }

    public void close() throws Exception {
        notifier.close();
        session.close();
    }
}
