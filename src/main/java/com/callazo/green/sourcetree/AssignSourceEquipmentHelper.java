package com.callazo.green.sourcetree;

import com.callazo.green.commontree.AssignmentFailure;
import com.callazo.green.commontree.AssignmentMove;
import com.callazo.green.commontree.AssignmentResults;
import com.callazo.green.commontree.AssignmentSuccess;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.utility.sourcetree.Rule;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AssignSourceEquipmentHelper {

    /**
     * This method assigns a device to the source tree. It takes care of and the scoping rules and provides information on how each assignment was done.
     *
     * @param whereToAssignEquipment
     *            The destination within the core active or standby source tree.
     * @param nodeToAttach
     *            The node to assign. The node may or may not be in the core.
     * @return the results of the assignment, with a success, move or failure entry for the node passed in.
     */
    public AssignmentResults assignSourceEquipment(CoreNode whereToAssignEquipment, CoreNode nodeToAttach) {
        // Wraps the single node in a list so single and bulk assignment share one session, commit
        // and failure path.
        List<CoreNode> nodes = new ArrayList<>();
        nodes.add(nodeToAttach);

        return assignSourceEquipmentAndCommit(whereToAssignEquipment, nodes);
    }

    /**
     * This method assigns a devices to the source tree. It takes care of and the scoping rules and provides information on how each assignment was done.
     *
     * @param whereToAssignEquipment
     *            The destination within the core active or standby source tree.
     * @param originalNodesToAttach
     *            A java List&lt;CoreNode&gt; that can be passed to assign. The nodes may or may not be in the core.
     * @return the results of the assignments, with success, move or failure entries for the nodes passed in.
     */
    public AssignmentResults assignSourceEquipmentAndCommit(CoreNode whereToAssignEquipment, List<CoreNode> originalNodesToAttach) {
        final AssignmentResults assignmentResults = new AssignmentResults();

        // A null destination fails every node instead of throwing; this check runs before the
        // empty check, so an empty list gives empty results either way.
        if (whereToAssignEquipment == null) {
            setFailureAsNoParentSpecified(originalNodesToAttach, assignmentResults);
            return assignmentResults;
        }

        if (originalNodesToAttach.isEmpty()) {
            return assignmentResults;
        }

        CoreDataSession newSession = null;
        try {
            CoreDataSession originalSession = whereToAssignEquipment.getSession();

            // All work is done on copies in a fresh session so a failure part way leaves the
            // caller's session untouched; nothing is kept unless commit is reached.
            newSession = CoreDataSession.open(1);

            whereToAssignEquipment = newSession.getCorrespondingCoreNode(whereToAssignEquipment);

            List<CoreNode> nodesToAttach = SourceTreeCoreHelper.getCorrespondingCoreNodes(newSession, originalNodesToAttach);

            assignEquipmentInternal(whereToAssignEquipment, nodesToAttach, assignmentResults);

            newSession.commit();

            // Results hold nodes from the private session, which is closed below, so they are
            // mapped back to the caller's session first.
            assignmentResults.convertNodesToSession(originalSession);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from commit, marks every original node as failed, even
            // ones that already have a success entry.
            markNodesAsFailedToAssign(originalNodesToAttach, assignmentResults, "Internal error");
        } finally {
            // Closing in finally discards uncommitted changes when an exception was thrown.
            if (newSession != null) {
                newSession.close();
            }
        }
        return assignmentResults;
    }

    public void setFailureAsNoParentSpecified(List<CoreNode> nodesToAttach, AssignmentResults assignmentResults) {
        for (CoreNode coreNode : nodesToAttach) {
            assignmentResults.addFailure(new AssignmentFailure(coreNode, "Failed to specify where to attach node."));
        }
    }

    public void assignEquipmentInternal(CoreNode whereToAssignEquipment, List<CoreNode> nodesToAttach, AssignmentResults assignmentResults) {
        CoreNode rootNode = null;
        try {
            // A lookup failure only records failures; execution continues with a null root, which
            // is handed to RuleManager unchanged.
            rootNode = whereToAssignEquipment.findAncestorOfType((short) 5);
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
            markNodesAsFailedToAssign(nodesToAttach, assignmentResults, "Failed to assign source rules");
        }
        RuleManager ruleManager = new RuleManager(rootNode);
        List<Rule> sourceRules = ruleManager.getSortedRulesForTree();

        // The destination's target is resolved once and reused for every node, since the
        // destination is the same for all.
        CoreNode targetOfWhereToAssign = CoreNodeUtility.getTargetCoreNode(whereToAssignEquipment);
        for (CoreNode coreNodeToAssign : nodesToAttach) {
            assignSingleEquipment(ruleManager, sourceRules, whereToAssignEquipment, targetOfWhereToAssign, coreNodeToAssign, assignmentResults);
        }

    }

    public void assignSingleEquipment(RuleManager ruleManager, List<Rule> sourceRules, CoreNode whereToAssignEquipment, CoreNode targetOfWhereToAssign,
            CoreNode coreNodeToAssign, AssignmentResults assignmentResults) {
        CoreNode targetOfNodeToAssign = CoreNodeUtility.getTargetCoreNode(coreNodeToAssign);
        // If the equipment already appears in the destination's tree the existing reference is
        // moved, otherwise a new one is created.
        if (targetOfNodeToAssign.isInTree(whereToAssignEquipment.getTreeType())) {
            moveExistingAssignment(ruleManager, sourceRules, whereToAssignEquipment, coreNodeToAssign, assignmentResults);
        } else {
            // The cast assumes any node not already in that tree resolves to equipment; any other
            // target type throws ClassCastException here.
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode) targetOfNodeToAssign;
            createNewAssignment(ruleManager, sourceRules, whereToAssignEquipment, targetOfWhereToAssign, coreNodeToAssign, equipmentNode, assignmentResults);
        }
    }

    public void createNewAssignment(RuleManager ruleManager, List<Rule> sourceRules, CoreNode whereToAssignEquipment, CoreNode targetOfWhereToAssign,
            CoreNode coreNodeToAssign, CoreEquipmentNode equipmentNodeToAssign, AssignmentResults assignmentResults) {

        // Validation runs before assignToSource so a rejected node leaves the tree untouched.
        AssignmentFailure failure = validateAssignment(whereToAssignEquipment, equipmentNodeToAssign);
        if (failure != null) {
            assignmentResults.addFailure(failure);
            return;
        }

        CoreReferenceNode assignedNode = (CoreReferenceNode) equipmentNodeToAssign.assignToSource(whereToAssignEquipment);
        boolean failureOccured = false; // Prefer explicit.
        // Rules are only applied when the destination target falls in the same category that
        // validateAssignment uses for its protocol check.
        if ((ruleManager != null) && (NodeType.isInCategory(targetOfWhereToAssign.getNodeType(), 2105344))) {
            try {
                ruleManager.applyRules(assignedNode, sourceRules, sourceRules);
            } catch (TreeWalkerException e) {
                e.printStackTrace();
                // The reference node stays created even though the rules failed; only the reported
                // result changes from success to failure.
                assignmentResults.addFailure(new AssignmentFailure(assignedNode, "Failed to assign source rules"));
                failureOccured = true;
            }
        }

        if (!failureOccured) {
            assignmentResults.addSuccess(new AssignmentSuccess(coreNodeToAssign, assignedNode));
        }
    }

    public void moveExistingAssignment(RuleManager ruleManager, List<Rule> sourceRules, CoreNode whereToAssignEquipment,
            CoreNode originalReferenceNodeToAssign, AssignmentResults assignmentResults) {
        CoreReferenceNode previouslyAssignedNodeInDestinationTree;
        try {
            // Finds this node's counterpart in the destination's tree type; if there is none,
            // nothing is recorded for the node at all.
            previouslyAssignedNodeInDestinationTree = (CoreReferenceNode) originalReferenceNodeToAssign.getSession().findInTree(originalReferenceNodeToAssign, whereToAssignEquipment.getTreeType());
        } catch (CoreNotFoundException e) {
            // Didn't find it.
            return;
        }

        // Guard against moving a node onto itself.
        if (previouslyAssignedNodeInDestinationTree.getDbid() == whereToAssignEquipment.getDbid()) {
            assignmentResults.addFailure(new AssignmentFailure(originalReferenceNodeToAssign, "Moving or assigning an equipment to itself is not allowed"));
            return;
        }

        // Rules from the old position are removed before the reparent; a failure here is only
        // printed and the move still goes ahead.
        try {
            if (ruleManager != null) {
                ruleManager.unapplyRules(previouslyAssignedNodeInDestinationTree, sourceRules);
            }
        } catch (TreeWalkerException e) {
            e.printStackTrace();
        }

        try {
            String refName = previouslyAssignedNodeInDestinationTree.getReferenceName();
            // Renames before reparenting so the moved reference never clashes with a sibling of
            // the same name under the new parent.
            if (whereToAssignEquipment.hasChild(refName)) {
                String newName = whereToAssignEquipment.makeUniqueRefName(refName);
                previouslyAssignedNodeInDestinationTree.setReferenceName(newName);
            }

            // The old parent is captured before setParent overwrites it, so the move can be
            // reported from and to.
            assignmentResults.addMovedNode(new AssignmentMove(previouslyAssignedNodeInDestinationTree.getParent(), previouslyAssignedNodeInDestinationTree));
            previouslyAssignedNodeInDestinationTree.setParent(whereToAssignEquipment);
            // The sort number is taken after reparenting so the node is placed after the existing
            // children of the new parent.
            previouslyAssignedNodeInDestinationTree.setSort(whereToAssignEquipment.getNextSortNumber(previouslyAssignedNodeInDestinationTree));

            if (ruleManager != null) {
                ruleManager.applyRules(previouslyAssignedNodeInDestinationTree, sourceRules, sourceRules);
            }

            assignmentResults.addSuccess(originalReferenceNodeToAssign, previouslyAssignedNodeInDestinationTree);
        } catch (Exception e) {
            e.printStackTrace();
            assignmentResults.addFailure(new AssignmentFailure(originalReferenceNodeToAssign, "Internal error"));
        }
    }

    public AssignmentFailure validateAssignment(CoreNode whereToAssignEquipment, CoreNode equipmentNodeToAssign) {

        // Protocols only have to match when the destination is in this category; other
        // destinations skip the check.
        if (NodeType.isInCategory(whereToAssignEquipment.getNodeType(), 2105344)) {
            int protocolOfNodeToAssign = NodeType.getProtocol(equipmentNodeToAssign.getNodeType());
            int protocolOfAssignmentParent = NodeType.getProtocol(whereToAssignEquipment.getNodeType());
            if (protocolOfNodeToAssign != protocolOfAssignmentParent) {
                String messageFormat = "Equipment and device are not using the same protocols. Equipment is {0} and device is {1}.";
                String message = MessageFormat.format(messageFormat, SourceTreeCoreHelper.getProtocolText(protocolOfNodeToAssign), SourceTreeCoreHelper.getProtocolText(protocolOfAssignmentParent));
                return new AssignmentFailure(equipmentNodeToAssign, message);
            }
        }

        // A node already in the destination tree is logged and rejected, so assigning it twice
        // gives one failure, not a second reference.
        if (equipmentNodeToAssign.isInTree(whereToAssignEquipment.getTreeType())) {
            String messageFormat = "Equipment ''{0}'' ({1}) is already attached.";
            String message = MessageFormat.format(messageFormat, equipmentNodeToAssign.getDisplayName(), equipmentNodeToAssign.getPath());
            equipmentNodeToAssign.getSession().logError(4919, message);
            return new AssignmentFailure(equipmentNodeToAssign, message);
        }
        return null;
    }

    /**
     * Adds one failure per node with the same reason; an empty list adds nothing.
     */
    public void markNodesAsFailedToAssign(List<CoreNode> nodes, AssignmentResults assignmentResults, String reason) {
        for (CoreNode coreNode : nodes) {
            assignmentResults.addFailure(new AssignmentFailure(coreNode, reason));
        }
    }

    /**
     * This method is designed to let a selection support context menus enable/disable menu items. What this code actually does is to provide a common way to prevent assignment in the wrong way to the tree. The use of booleans can be inverted
     * to meet peoples needs.
     *
     * @param nodeToAssign The node to be assigned
     * @param targetOfNodeToAssign The target of the node assigned.
     * @param validationInteraction An interface that is called when validation of the source node prevents the assignment.
     *
     * @see #validateAssignment(CoreNode, CoreNode)
     */
    public boolean isValidAssignment(CoreNode nodeToAssign, CoreNode targetOfNodeToAssign, CoreNode destinationOfAssignment,
            CoreNode targetOfDestinationOfAssignment, boolean isReadOnly, CoreNodeActionValidationInteraction validationInteraction) {
        // No assign or move when read only.
        if (isReadOnly) {
            return false;
        }
        // Only equipment can be assigned.
        if (!NodeType.isInCategory(targetOfNodeToAssign.getNodeType(), 8192)) {
            validationInteraction.validationFailed(nodeToAssign, "Only equipment can be assigned here.");
            return false;
        }
        // Can't assign to anything other than a site or equipment.
        if ((targetOfDestinationOfAssignment.getNodeType() != 105) && (!NodeType.isInCategory(targetOfDestinationOfAssignment.getNodeType(), 8192))) {
            validationInteraction.validationFailed(nodeToAssign, "Can only be assigned to sites or other equipment.");
            return false;
        }
        // If we are already assigned to the parent don't do anything.
        if (nodeToAssign.getParent().equals(destinationOfAssignment)) {
            return false;
        }
        // We already are assigned to the target node don't do anything.
        if (targetOfDestinationOfAssignment.equals(targetOfNodeToAssign)) {
            return false;
        }

        return true;
    }

    /**
     * Unassignment can always occur as long as this method shows up for showing a context menu. Therefore validation is
     * always true.
     *
     * @param nodeToAssign The node to be assigned
     * @param targetOfNodeToAssign The target of the node assigned.
     * @param validationInteraction An interface that is called when validation of the source node prevents the assignment.
     */
    public boolean isValidUnassignment(CoreNode nodeToAssign, CoreNode targetOfNodeToAssign, CoreNode destinationOfAssignment,
            CoreNode targetOfDestinationOfAssignment, CoreNodeActionValidationInteraction validationInteraction) {
        // Always allows unassignment; the arguments are not examined.
        return true;
    }

}
