/*
 * Base action with three drivers that feed nodes to performAction and then call completedActions
 * once, returning this for chaining. If performAction throws, completedActions is skipped.
 */
package com.callazo.green.core.data.walker;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.Collection;

public abstract class NodeActionComplete implements NodeAction {

    /**
     * Handles only the actionable nodes of this one node, with no descent.
     */
    public NodeActionComplete performActionSingly(CoreNode node, NodeActionRule rule) throws CJException {
        for (CoreNode act : rule.getActionable(node)) {
            performAction(act);
        }
        completedActions();
        return this;
    }

    /**
     * Depth first: each node's actionable set is handled before its children are visited.
     */
    public NodeActionComplete performActionRecursively(CoreNode node, NodeWalkerRule rule) throws CJException {
        final NodeWalker walker = new NodeWalker(this, rule);
        walker.walkNodes(node);
        completedActions();
        return this;
    }

    /**
     * Visits the given nodes in the collection's order, with no descent.
     */
    public NodeActionComplete performActionIteratively(Collection<CoreNode> nodes, NodeActionRule rule) throws CJException {
        for (CoreNode node : nodes) {
            for (CoreNode act : rule.getActionable(node)) {
                performAction(act);
            }
        }
        completedActions();
        return this;
    }
}
