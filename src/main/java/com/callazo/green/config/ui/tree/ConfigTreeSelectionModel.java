package com.callazo.green.config.ui.tree;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.NodeFamily;

import java.util.Vector;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * Specialized JTree selection model for the Site Builder interface
 */
public class ConfigTreeSelectionModel extends DefaultTreeSelectionModel {

    private TreePath firstSelectedPath = null;

    public ConfigTreeSelectionModel() {
        super();
        firstSelectedPath = null;
    }

    public void addSelectionPaths(TreePath[] treePaths) {
        TreePath[] myPaths = filterArray(treePaths);
        if ( myPaths != null )
            super.addSelectionPaths(myPaths);
    }

    public void setSelectionPaths(TreePath[] treePaths) {
        // A single-path selection sets the reference node that later additions are filtered
        // against.
        if (treePaths == null) {
            setFirstSelectedNode(null);
            super.setSelectionPaths(null);
            return;
        }
        if (treePaths.length == 1) {
            // A path that is already the only selection is ignored, and the reference node is left
            // as it was.
            if (isPathSelected(treePaths[0]) && getSelectionCount() == 1)   // if it's the only selection already, redrawing it is unnecessary
                return;

            // Must be set before filterArray, which compares every path against this node.
            setFirstSelectedNode(treePaths[0]);
        }

        TreePath[] myPaths = filterArray(treePaths);
        if ( myPaths != null )
            super.setSelectionPaths(myPaths);
    }

    /**
     * Sets the reference node and bypasses filtering entirely.
     */
    public void setSelectedPath(TreePath path) {
        setFirstSelectedNode(path);
        super.setSelectionPath(path);
    }

    private void setFirstSelectedNode(TreePath treePath) {
        firstSelectedPath = treePath;
    }

    protected CoreNode getFirstSelectedNode() {
        if (firstSelectedPath == null)
            return null;

        ConfigTreeNode configTreeNode = (ConfigTreeNode) firstSelectedPath.getLastPathComponent();
        return configTreeNode.getCoreNode();
    }


    /**
     * Keeps only the paths whose nodes may be selected together with the reference node. Every
     * path must end in a ConfigTreeNode; an empty result returns null instead of an empty array.
     */
    protected TreePath[] filterArray(TreePath[] treePaths) {
        Vector filteredTreePaths = new Vector(treePaths.length);
        TreePath[] myPaths = null;

        for (int x = 0; x < treePaths.length; x++) {
            ConfigTreeNode configTreeNode = (ConfigTreeNode) treePaths[x].getLastPathComponent();
            if (configTreeNode == null)   // if the last component is null, skip it
                continue;

            CoreNode nodeInQuestion = configTreeNode.getCoreNode();

            // With no reference node set, canBeSelectedTogether returns false, so every path is
            // dropped.
            if (canBeSelectedTogether(getFirstSelectedNode(), nodeInQuestion))
                filteredTreePaths.add(treePaths[x]);
        }

        if (filteredTreePaths.size() != 0) {
            myPaths = new TreePath[filteredTreePaths.size()];
            for (int x = 0; x < filteredTreePaths.size(); x++)
                myPaths[x] = (TreePath) filteredTreePaths.elementAt(x);
        }

        return myPaths;  // will be null if path array is empty so then this won't be added to the selectionmodel
    }

    protected boolean canBeSelectedTogether(CoreNode firstSelectedNode, CoreNode nodeInQuestion) {
        // Selection is allowed only when the two nodes share a node family and a protocol, plus
        // the point checks below.
        if (firstSelectedNode == null || nodeInQuestion == null)
            return false;

        if (firstSelectedNode == nodeInQuestion)
            return true;

        // get a handle to the target node if it's a reference so that the node family can be found
        CoreNode targetOfFirstNode = CoreNodeUtility.getTargetCoreNode(firstSelectedNode);
        CoreNode targetOfNodeInQuestion = CoreNodeUtility.getTargetCoreNode(nodeInQuestion);

        NodeFamily firstNodeFamily = NodeFamily.getNodeFamily(targetOfFirstNode);
        NodeFamily nodeInQuestionFamily = NodeFamily.getNodeFamily(targetOfNodeInQuestion);

        if (firstNodeFamily != nodeInQuestionFamily)
            return false;

        int firstNodeFamilyProtocol = SiteBuilderUtility.getProtocol(targetOfFirstNode);
        int nodeInQuestionFamilyProtocol = SiteBuilderUtility.getProtocol(targetOfNodeInQuestion);

        if (firstNodeFamilyProtocol != nodeInQuestionFamilyProtocol) {   // nodes of different protocols cannot be selected together
            return false;
        }

        // Only point families get the phantom check; other families pass after the protocol check.
        if (firstNodeFamily == NodeFamily.Point) // perform additional checks only if the first selected node is a point.
            return canPointsBeSelectedTogether(targetOfFirstNode, targetOfNodeInQuestion);

        return true;
    }

    private boolean canPointsBeSelectedTogether(CoreNode targetOfFirstSelectedNode, CoreNode targetOfNodeInQuestion) {
        // phantom points can only be selected together with points of the same equipment
        boolean isFirstPhantom = targetOfFirstSelectedNode.getBooleanAttribute(CoreNode.PHANTOM, false);
        boolean isNodeInQuestionPhantom = targetOfNodeInQuestion.getBooleanAttribute(CoreNode.PHANTOM, false);

        if (!isFirstPhantom && !isNodeInQuestionPhantom)
            return true;

        // one of the nodes is a phantom, so it must be a part of the same equipment
        try {
            // Assumes findMyEquipment returns a CoreEquipmentNode. No equipment found counts as
            // not selectable together.
            CoreEquipmentNode equipmentOfFirstSelectedNode = (CoreEquipmentNode) targetOfFirstSelectedNode.findMyEquipment();
            CoreEquipmentNode equipmentOfNodeInQuestion = (CoreEquipmentNode) targetOfNodeInQuestion.findMyEquipment();

            // Compares by database id, so two distinct objects for the same equipment still match.
            if (equipmentOfFirstSelectedNode.getDbid() != equipmentOfNodeInQuestion.getDbid())   // they're not in the same equipment
                return false;
        } catch (CoreNotFoundException coreNotFoundException) {
            return false;
        }

        return true;
    }
}
