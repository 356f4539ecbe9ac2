/*
 * Action that gathers every node it is handed, for processing after the walk ends.
 */
package com.callazo.green.core.data.walker;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class CollectNodeAction extends NodeActionComplete {
    /**
     * Insertion-ordered set: the first-seen order is kept and repeats are dropped; it keeps
     * growing across runs until clearNodes.
     */
    LinkedHashSet<CoreNode> nodes = new LinkedHashSet<CoreNode>();

    public List<CoreNode> getNodes() {
        return new ArrayList<CoreNode>(nodes);
    }

    public void clearNodes() {
        nodes.clear();
    }

    // Called once for each actionable node; collects it
    public boolean performAction(CoreNode node) {
        nodes.add(node);
        // The shown drivers ignore this return value.
        return true;
    }

    public void completedActions() {
        // nothing special needed here
    }
}
