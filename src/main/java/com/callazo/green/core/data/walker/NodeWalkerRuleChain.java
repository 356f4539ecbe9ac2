package com.callazo.green.core.data.walker;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple NodeWalkerRule Chaining implementation
 * 1) The rules are added in the order required, and when traversing the nodes, this order shall define addition/subtraction of children.  The first rule to be executed shall add its children, then subsequent rules shall remove any children they do not also have.
 * 2) The rules are also executed in order for actionable node lists.  The first rule lists the actionable nodes for the given node, and each following rule is then applied to every actionable node of the previous rule.
 */
public class NodeWalkerRuleChain implements NodeWalkerRule {

    private List<NodeWalkerRule> chain = new ArrayList<NodeWalkerRule>();

    public NodeWalkerRuleChain addRule(NodeWalkerRule rule) {
        chain.add(rule);
        return this;
    }

    /**
     * Returns the intersection of all rules' children in the first rule's order. For example, rule
     * A giving [x,y,z] and rule B giving [z,x] yields [x,z]. An empty chain yields no children.
     */
    public List<CoreNode> getChildren(CoreNode node) {
        List<CoreNode> children = new ArrayList<CoreNode>();
        boolean first = true;
        Iterator<CoreNode> iter;
        for (NodeWalkerRule rule : chain) {
            List<CoreNode> ruleKids = rule.getChildren(node);
            if (first) {
                //add all
                children.addAll(ruleKids);
                first = false;
            } else {
                //remove any not existing
                iter = children.iterator();
                while (iter.hasNext()) {
                    CoreNode child = iter.next();
                    // contains relies on CoreNode equality, and each check is a linear search.
                    if (!ruleKids.contains(child)) {
                        iter.remove();
                    }
                }
            }
        }
        return children;
    }

    /**
     * Each later rule is applied to every node the earlier rule produced, so rules narrow or
     * expand the set step by step. An empty chain yields an empty list.
     */
    public List<CoreNode> getActionable(CoreNode node) {
        boolean first = true;
        List<CoreNode> actionableFromPrev = new ArrayList<CoreNode>();
        for (NodeWalkerRule rule : chain) {
            if (first) {
                actionableFromPrev.addAll(rule.getActionable(node));
                first = false;
            } else {
                // Results are concatenated, so a node reached from two earlier nodes shows up
                // twice.
                actionableFromPrev = getActionable(rule, actionableFromPrev);
            }
        }
        return actionableFromPrev;
    }

    private List<CoreNode> getActionable(NodeWalkerRule rule, List<CoreNode> nodes) {
        List<CoreNode> actionable = new ArrayList<CoreNode>();
        for (CoreNode node : nodes) {
            actionable.addAll(rule.getActionable(node));
        }
        return actionable;
    }
}
