package com.callazo.green.core.data.walker;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.util.Collections;
import java.util.List;

/**
 * A class to start traversing the node structure at a particular level and perform the supplied action based on the supplied actionablity rule
 * and traversing down to the children as per the provided children rule.
 * <p/>
 * The traversing shall <b>search depth first</b>
 */
public class NodeWalker {
    /**
     * Selects no nodes and no children, so a walker left with this default visits only the start
     * node and does nothing.
     */
    public static final NodeWalkerRule DO_NOTHING_RULE = new NodeWalkerRule() {
        public List<CoreNode> getActionable(CoreNode node) {
            return Collections.EMPTY_LIST;
        }

        public List<CoreNode> getChildren(CoreNode node) {
            return Collections.EMPTY_LIST;
        }
    };

    protected NodeAction action;
    protected NodeWalkerRule rules = DO_NOTHING_RULE;

    /**
     * Constructor
     *
     * @param action specify the action to perform
     */
    public NodeWalker(NodeAction action) {
        this.action = action;
    }

    /**
     * Constructor
     *
     * @param action specify the action to perform
     * @param rules  the rules to use for actionability and traversing children
     */
    public NodeWalker(NodeAction action, NodeWalkerRule rules) {
        this.action = action;
        this.rules = rules;
    }

    public NodeAction getAction() {
        return action;
    }

    public NodeWalkerRule getRules() {
        return rules;
    }

    /**
     * Start traversing the node tree as per supplied rules, performing the action provided to perform on the structure
     * <p/>
     * Before sending any action to perform, you need to decide how you want to walk through the node structure.  You can do this
     * 1) using the CollectNodeAction and capturing all the necessary nodes to process in a single list
     * 2) perform the tasks and action as the walk is done
     *
     * @param node the root level of the node tree from which walk shall start
     * @return the reference to the walker class just executed
     */
    public final NodeWalker walkNodes(CoreNode node) throws CJException {
        walkNode(node);
        return this;
    }

    /**
     * Pre-order depth first: actions for a node run before any of its children are walked.
     * Recursion depth follows tree depth, and a rule whose children form a cycle never ends.
     */
    private final void walkNode(CoreNode node) throws CJException {
        performAction(node);
        for (CoreNode child : rules.getChildren(node)) {
            walkNode(child);
        }
    }

    /**
     * The action receives the nodes chosen by the rule, not necessarily the visited node itself.
     */
    private final void performAction(CoreNode node) throws CJException {
        for (CoreNode act : rules.getActionable(node)) {
            action.performAction(act);
        }
    }
}
