/*
 * Decides whether a node may join a source-tree selection alongside the first selected node. Both
 * nodes must be non-null, have parents with the same getDbid, and resolve through CoreNodeUtility
 * to targets that are in the same node family and have matching protocols. The first failed check
 * returns false.
 */
package com.callazo.green.config.ui.tree;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.utility.NodeFamily;

/**
 * Source tree selection model.
 */
public class SourceTreeSelectionModel extends ConfigTreeSelectionModel {
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("RedundantIfStatement")
    protected boolean canBeSelectedTogether(CoreNode firstSelectedNode, CoreNode nodeInQuestion) {
        if (firstSelectedNode != null && nodeInQuestion != null) {
            // must pick from nodes with the same parent
            if (firstSelectedNode.getParent().getDbid() != nodeInQuestion.getParent().getDbid()) {
                return false;
            }

            // The remaining checks compare the resolved target nodes, not the selected nodes
            // themselves.
            CoreNode targetOfFirstNode = CoreNodeUtility.getTargetCoreNode(firstSelectedNode);
            CoreNode targetOfNodeInQuestion = CoreNodeUtility.getTargetCoreNode(nodeInQuestion);
            if (!NodeFamily.areInSameNodeFamily(targetOfFirstNode, targetOfNodeInQuestion)) {
                return false;
            }

            // all nodes selected together must have the same protocol
            if (!SiteBuilderUtility.hasMatchingProtocol(targetOfFirstNode, targetOfNodeInQuestion)) {
                return false;
            }

            return true;
        } else {
            // A null on either side never allows a joint selection.
            return false;
        }
    }
}
