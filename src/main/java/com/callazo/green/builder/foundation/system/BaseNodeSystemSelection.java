package com.callazo.green.builder.foundation.system;

import com.callazo.green.builder.userinterface.graphical.system.tree.BaseNodeSystemTree;

/**
 * SystemSelection objects that support a "base node" concept.
 */
public interface BaseNodeSystemSelection {
    /**
     * True when the selected node is the tree's base node.
     */
    boolean isTheBase();
    BaseNodeSystemTree getTree();
}
