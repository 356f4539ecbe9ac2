/*
 * Adds to the action rule the children a walker descends into from a node.
 */
package com.callazo.green.core.data.walker;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public interface NodeWalkerRule extends NodeActionRule {
    List<CoreNode> getChildren(CoreNode node);
}
