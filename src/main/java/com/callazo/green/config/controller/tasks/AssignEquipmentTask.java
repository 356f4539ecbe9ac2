package com.callazo.green.config.controller.tasks;

import com.callazo.green.common.CJTrace;
import com.callazo.green.commontree.AssignmentFailure;
import com.callazo.green.commontree.AssignmentResults;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.Task;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.services.AttachEquipmentHelper;
import com.callazo.green.config.foundation.services.AttachEquipmentInteraction;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.sourcetree.AssignSourceEquipmentHelper;
import com.callazo.green.sourcetree.AttachEquipmentDetachInteraction;
import com.callazo.green.sourcetree.CoreNodeActionValidationInteraction;
import com.callazo.green.sourcetree.EquipmentHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Task that handles all assigning and unassigning of nodes in source equipment trees.
 */
public class AssignEquipmentTask implements Task
{
    private static final CJTrace trace = new CJTrace(AssignEquipmentTask.class);

    public enum AssignmentType
    {
        None,
        Assign,
        Unassign
    }

    AttachEquipmentHelper attachHelper = new AttachEquipmentHelper();
    EquipmentHelper detachHelper = new EquipmentHelper();
    AssignSourceEquipmentHelper assignSourceHelper = new AssignSourceEquipmentHelper();

    private SiteBuilderController siteBuilderController;

    public AssignEquipmentTask(SiteBuilderController siteBuilderController)
    {
        this.siteBuilderController = siteBuilderController;
    }

    /**
     * An object capable of interacting with the user to report
     * errors performing an assignment or an unassignment.
     */
    public interface AssignEquipmentInteraction
    {
        /**
         * Report a general error message (for example, "Cannot paste to runtime tree.").
         * @param errorMessage an error message.
         */
        void reportError(String errorMessage);

        /**
         * Report the failed assignments to the user and give the user an
         * opportunity to reviewed the assignments that succeeded.
         * @param failedAssignments the assignment failures.
         */
        void reportFailedAssignments(List<AssignmentFailure> failedAssignments);

        /**
         * Issue a warning message to the user with an ok button and cancel button. This is given to
         * the implementer so they can invoke the most appropriate message box mechanism.
         *
         * @param resourceKey base name of the resource to use. Use .warning and .ok postfixes for warning text and ok button
         * text respectively.
         * @return true if the user wishes to continue with the assignment, false for cancel.
         */
        default boolean issueWarning(String resourceKey)
        {
            return true;
        }

    }

    /**
     * Assign the nodes selected in the opposing view to the node selected in the active view.
     *
     * @param assignEquipmentInteraction the user interaction object.
     * @return true if the assignment succeeded.
     */
    public boolean assignEquiment(AssignEquipmentInteraction assignEquipmentInteraction)
    {
        // Both entry points repeat the read-only check, so neither one depends on the other having
        // run it first.
        if (siteBuilderController.getFoundation().getRunMode().getRunMode() == RunMode.Mode.ReadOnly)
        {
            assignEquipmentInteraction.reportError("Cannot make assignments when in Read Only mode.");
            return false;
        }

        // The source nodes come from the opposing view and the destination from the active view.
        // The user therefore selects the target last.
        List<CoreNode> nodesToAssign = siteBuilderController.getTreeViewLord().getOpposingActiveView().getSelectedCoreNodes();
        CoreNode destination = siteBuilderController.getTreeViewLord().getActiveView().getSelectedCoreNode();
        return assignEquipment(destination, nodesToAssign, false, assignEquipmentInteraction);
    }

    /**
     * Assign equipment to a Equipment, Control Strategy, or Mechanical tree.
     * @param whereToAssignEquipment the target for the assignment.
     * @param nodesToAssign the equipment node to paste there.
     * @param forceCopy not used.
     * @param assignEquipmentInteraction the user interaction.
     * @return true if the paste operation succeeded.
     */
    public boolean assignEquipment(CoreNode whereToAssignEquipment, List<CoreNode> nodesToAssign, boolean forceCopy,
                                   AssignEquipmentInteraction assignEquipmentInteraction)
    {
        if (siteBuilderController.getFoundation().getRunMode().getRunMode() == RunMode.Mode.ReadOnly)
        {
            assignEquipmentInteraction.reportError("Cannot make assignments when in Read Only mode.");
            return false;
        }

        // The editor reads element 0 when it is built, so an empty selection is reported
        // before the editor is built.
        if (nodesToAssign.isEmpty())
        {
            assignEquipmentInteraction.reportError("Nothing is selected to assign.");
            return false;
        }
        AssignEquipmentEditor editor = new AssignEquipmentEditor(nodesToAssign);

        return editor.completeAssignment(whereToAssignEquipment, assignEquipmentInteraction);
    }

    /**
     * Editor that validates and completes an assignment of a fixed set of nodes.
     */
    public class AssignEquipmentEditor
    {
        private List<CoreNode> nodesToAssign;
        private CoreNode firstNodeToAssign;
        private CoreNode targetOfFirstNodeToAssign;

        private CoreNode destinationOfAssignment;
        private CoreNode targetOfDestinationOfAssignment;

        private AssignmentType assignmentType;

        private boolean isValidDestination;

        /**
         * Construct a new editor for the given nodes to assign.
         * @param nodesToAssign the nodes to be assigned.
         */
        public AssignEquipmentEditor(List<CoreNode> nodesToAssign)
        {
            this.nodesToAssign = nodesToAssign;
            // The assignment type is worked out from the first node's target alone. Every other
            // node is assumed to come from the same kind of tree.
            firstNodeToAssign = nodesToAssign.get(0);
            targetOfFirstNodeToAssign = CoreNodeUtility.getTargetCoreNode(firstNodeToAssign);
        }

        /**
         * Determine what type of assignment this is: an assign, and unassign, or neither.
         * @return the type of assignment.
         */
        public AssignmentType getAssignmentType()
        {
            return assignmentType;
        }

        /**
         * Set the node that is a potential destination for the assignment. The full editing session of the target does not need to be open.
         * @param destinationOfAssignment the potential destination.
         * @param validationInteraction where to report failures.
         * @return true if the potential destination is valid for this assignment.
         */
        public boolean setPotentialDestination(CoreNode destinationOfAssignment, CoreNodeActionValidationInteraction validationInteraction)
        {
            // The same destination is checked by reference and answers from the cache, so repeated
            // hover or drag events do not run validation again. A null destination is passed
            // straight to getTargetCoreNode the first time.
            if (this.destinationOfAssignment == destinationOfAssignment)
                return isValidDestination;

            this.destinationOfAssignment = destinationOfAssignment;
            this.targetOfDestinationOfAssignment = CoreNodeUtility.getTargetCoreNode(destinationOfAssignment);

            // The source side uses the tree type of the first node's target, while the destination
            // side uses the raw destination's tree type and not its target's.
            assignmentType = determineAssignmentType(targetOfFirstNodeToAssign.getTreeType(), destinationOfAssignment.getTreeType());
            isValidDestination = isValidAssignment(assignmentType, firstNodeToAssign, targetOfFirstNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, validationInteraction);
            return isValidDestination;
        }

        /**
         * Complete the assignment.
         * @param destinationOfAssignment the chosen destination.
         * @param assignEquipmentInteraction the interaction for reporting failures.
         * @return true if all assignment work complete properly, false otherwise.
         */
        public boolean completeAssignment(CoreNode destinationOfAssignment, AssignEquipmentInteraction assignEquipmentInteraction)
        {
            // Nothing cached by setPotentialDestination is reused here. The type is recomputed,
            // and completeAction validates every node again on its own.
            this.destinationOfAssignment = destinationOfAssignment;
            this.targetOfDestinationOfAssignment = CoreNodeUtility.getTargetCoreNode(destinationOfAssignment);
            assignmentType = determineAssignmentType(targetOfFirstNodeToAssign.getTreeType(), destinationOfAssignment.getTreeType());

            return completeAction(assignmentType, nodesToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, assignEquipmentInteraction);
        }

        /**
         * Cancel the assignment.
         */
        public void cancelAssignment()
        {
            cleanup();
        }

        /**
         * Handle internal cleanup.  Does nothing at this level.
         */
        private void cleanup()
        {
        }
    }

    /**
     * Check whether the nodes selected in the geographic tree can be assigned to the node selected in the opposing view.
     * @param validationInteraction where to report failures.
     * @return true is an assignment is currently available.
     */
    public boolean isAssignmentAvailable(CoreNodeActionValidationInteraction validationInteraction)
    {
        if (siteBuilderController.getFoundation().getRunMode().isReadOnly())
            return false;

        // Tree view 1 is treated as the geographic tree. This matches the tree type 1 that
        // determineAssignmentType treats as the assignment source.
        TreeView geoTree = siteBuilderController.getTreeViewLord().getTreeView(1);
        TreeView opposingView = siteBuilderController.getTreeViewLord().getOpposingView(geoTree);
        List<CoreNode> selectedEquipmentNodes = geoTree.getSelectedCoreNodes();
        CoreNode selectedDestinationNode = opposingView.getSelectedCoreNode();
        return attachHelper.isValidAssignment(selectedEquipmentNodes, selectedDestinationNode, siteBuilderController.getFoundation().getRunMode(), validationInteraction);
    }

    /**
     * Validate the current assignment situation.
     * @param assignmentType the type of assignment (assign or unassign).
     * @param nodeToAssign the node that is being assigned to something else.
     * @param targetOfNodeToAssign the target of the node that is being assigned; same as nodeToAssign in an unassign
     * @param destinationOfAssignment the destination of the assignment (the parent of the newly hung assigned node).
     * @param targetOfDestinationOfAssignment the target node of destinationOfAssignment (same as destinationOfAssignment in an unassign).
     * @param validationInteraction what to call when the validation fails.
     * @return true if the move/copy is a valid action; false otherwise.
     */
    public boolean isValidAssignment(AssignmentType assignmentType, CoreNode nodeToAssign, CoreNode targetOfNodeToAssign,
                                     CoreNode destinationOfAssignment, CoreNode targetOfDestinationOfAssignment,
                                     CoreNodeActionValidationInteraction validationInteraction)
    {
        // Validation fails here with the destination's target as the failing node, so an
        // ErrorGatherer records a single failure against it and not one for each node.
        if (siteBuilderController.getFoundation().getRunMode().isReadOnly())
        {
            validationInteraction.validationFailed(targetOfDestinationOfAssignment, "Cannot make changes in Read-Only mode.");
            return false;
        }

        switch (assignmentType)
        {
            case Assign:
                // The routing decision rests on the destination's tree type. Source-tree
                // destinations go to the source helper, and every other destination goes to the
                // attach helper.
                if (TreeType.isSourceTree(destinationOfAssignment.getTreeType()))
                    return assignSourceHelper.isValidAssignment(nodeToAssign, targetOfNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, siteBuilderController.getFoundation().getRunMode().isReadOnly(), validationInteraction);
                return attachHelper.isValidAssignment(nodeToAssign, targetOfNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, siteBuilderController.getFoundation().getRunMode(), validationInteraction);
            case Unassign:
                if (TreeType.isSourceTree(destinationOfAssignment.getTreeType()))
                    return assignSourceHelper.isValidUnassignment(nodeToAssign, targetOfNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, validationInteraction);
                return attachHelper.isValidUnassignment(nodeToAssign, targetOfNodeToAssign, destinationOfAssignment, validationInteraction);
            // None means both tree types are equal or neither is 1. That is never a valid action,
            // and no failure is reported to the interaction.
            default:
                return false;
        }
    }

    /**
     * Validate an unassignment.
     * @param nodeToUnassign the node that is being unassigned.
     * @return always true.
     */
    public boolean isValidUnassignment(CoreNode nodeToUnassign)
    {
        return true;
    }

    /**
     * Determine the assignmentType type.
     *
     * @param sourceTreeType source tree type.
     * @param destinationTreeType destination tree type.
     * @return the assignmentType type.
     */
    private AssignmentType determineAssignmentType(int sourceTreeType, int destinationTreeType)
    {
        // A tree type of 1 on the source side means assign, and 1 on the destination side means
        // unassign. For example, (1, 5) gives Assign, (5, 1) gives Unassign, and (1, 1) or (4, 5)
        // gives None.
        if (sourceTreeType != destinationTreeType)
        {
            if (sourceTreeType == 1)
                return AssignmentType.Assign;

            if (destinationTreeType == 1)
                return AssignmentType.Unassign;
        }

        return AssignmentType.None;
    }

    /**
     * Complete the assignment or unassignment based on the specified assignmentType type.
     * @param assignmentType the assignment type action to perform.
     * @param nodesToAssign the nodes to attach/detach.
     * @param destinationOfAssignment th equipment node to paste them under.
     * @param targetOfDestinationOfAssignment used if an assignment is being performed.
     * @param assignEquipmentInteraction dialog interaction for reporting issues.
     * @return true if the action succeeded.
     */
    private boolean completeAction(AssignmentType assignmentType, List<CoreNode> nodesToAssign, CoreNode destinationOfAssignment, CoreNode targetOfDestinationOfAssignment, AssignEquipmentInteraction assignEquipmentInteraction)
    {
        // The wait cursor is ended after the final statement with no finally block, so a thrown
        // exception leaves it showing.
        siteBuilderController.getStatusBar().beginWaitCursor();
        boolean result = true;

        ErrorGatherer errorGatherer = new ErrorGatherer();
        // Every node is validated before anything is changed, so a single invalid node stops the
        // whole batch.
        for (Iterator<CoreNode> checkIterator = nodesToAssign.iterator(); checkIterator.hasNext(); )
        {
            CoreNode nodeToAssign = checkIterator.next();
            CoreNode targetOfNodeToAssign = CoreNodeUtility.getTargetCoreNode(nodeToAssign);
            if (!isValidAssignment(assignmentType, nodeToAssign, targetOfNodeToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, errorGatherer))
            {
                result = false;
            }
        }

        // Failures are reported once as a batch instead of one per node. A validation that returns
        // false without calling validationFailed still stops the batch, but it reports nothing.
        if (errorGatherer.hasErrors())
        {
            assignEquipmentInteraction.reportFailedAssignments(errorGatherer.getFailedAssignments());
            result = false;
        }

        if (result)
        {
            // The result is reset to false so that an assignment type other than Assign or
            // Unassign reports failure after the commit.
            result = false;
            // The main session is committed before the attach or detach, so pending edits are
            // saved before the helpers carry out their own committing work.
            siteBuilderController.getFoundation().getDatabaseLord().getSession().commit();
            switch (assignmentType)
            {
                case Assign:
                    result = performAttachInternal(nodesToAssign, destinationOfAssignment, targetOfDestinationOfAssignment, assignEquipmentInteraction);
                    break;
                case Unassign:
                    result = performDetachInternal(nodesToAssign, assignEquipmentInteraction);
                    break;
            }
        }

        siteBuilderController.getStatusBar().endWaitCursor();

        return result;
    }

    /**
     * This collects validation failures instead of showing them straight away, so completeAction
     * can report them all in one call.
     */
    private class ErrorGatherer implements CoreNodeActionValidationInteraction
    {
        private List<AssignmentFailure> failedAssignments = new ArrayList<>();

        /**
         * Determine if the gatherer has errors.
         *
         * @return true if there are errors.
         */
        public boolean hasErrors()
        {
            return !failedAssignments.isEmpty();
        }

        /**
         * Get the list of currently collected misbehaving nodes.
         *
         * @return the list of failed movements.
         */
        public List<AssignmentFailure> getFailedAssignments()
        {
            return failedAssignments;
        }

        @Override
        public void validationFailed(CoreNode nodeBeingAssigned, String reasonForFailure)
        {
            failedAssignments.add(new AssignmentFailure(nodeBeingAssigned, reasonForFailure));
        }
    }

    /**
     * Unassign the given nodes.
     *
     * @param nodesToAssign the nodes that are to be unassigned.
     * @param assignEquipmentInteraction where to report errors.
     * @return true if the unassign succeeded, fails otherwise.
     */
    public boolean performDetachInternal(List<CoreNode> nodesToAssign, AssignEquipmentInteraction assignEquipmentInteraction)
    {
        boolean result = detachHelper.detach(nodesToAssign, new DelegateDetachInteraction(assignEquipmentInteraction));

        return result;
    }

    /**
     *  Delegate object that determines what to do when equipment is unassigned.
     */
    private class DelegateDetachInteraction implements AttachEquipmentDetachInteraction
    {
        private AssignEquipmentInteraction assignEquipmentInteraction;

        private DelegateDetachInteraction(AssignEquipmentInteraction assignEquipmentInteraction)
        {
            this.assignEquipmentInteraction = assignEquipmentInteraction;
        }

        @Override
        public void nodesAboutToBeUnassigned(List<CoreNode> nodes)
        {
            // The targets are refreshed and the removed reference nodes are dropped from the views
            // before the detach takes place.
            siteBuilderController.getTreeViewLord().updateNodes(SiteBuilderUtility.getTargetCoreNodes(nodes));
            siteBuilderController.getTreeViewLord().nodesDeleted(nodes);
        }

        @Override
        public void reportError(String errorMessage)
        {
            assignEquipmentInteraction.reportError(errorMessage);
        }
    }

    /**
     * Helper method use by AssignEquipmentEditor to perform the internal attach between two trees.
     * @return true if the paste is a success, false otherwise.
     */
    public boolean performAttachInternal(List<CoreNode> nodesToAssign, CoreNode destinationOfAssignment, CoreNode targetOfDestinationOfAssignment, AssignEquipmentInteraction assignEquipmentInteraction)
    {
        // The choice between the source-tree path and the attach path is made from the first node
        // only. Callers pass a non-empty list from a single tree.
        CoreNode firstNode = nodesToAssign.get(0);
        CoreNode targetOfFirstNode = CoreNodeUtility.getTargetCoreNode(firstNode);
        AssignmentResults assignmentResults;
        if (attachHelper.isSourceTreeAssignment(targetOfFirstNode, destinationOfAssignment, targetOfDestinationOfAssignment))
            assignmentResults = assignSourceHelper.assignSourceEquipmentAndCommit(destinationOfAssignment, nodesToAssign);
        else
            assignmentResults = attachHelper.attachEquipmentAndCommit(new DelegatingAttachEquipmentInteraction(assignEquipmentInteraction), siteBuilderController.getFoundation().getDatabaseLord().getSession(), destinationOfAssignment, nodesToAssign);

        List<CoreNode> affectedNodes = new ArrayList<>();

        // The old parents of moved nodes and the targets of the new references both change, so
        // both sets are refreshed. After that, the new references are added to the views.
        affectedNodes.addAll(assignmentResults.getMovedNodeParents());
        affectedNodes.addAll(SiteBuilderUtility.getTargetCoreNodes(assignmentResults.getSuccessfullyAssignedNodeReferences()));

        siteBuilderController.getTreeViewLord().updateNodes(affectedNodes);

        siteBuilderController.getTreeViewLord().nodesAdded(assignmentResults.getSuccessfullyAssignedNodeReferences());

        // A partial success still returns false, even though the successful assignments are
        // already committed and shown.
        return assignmentResults.getFailedAssignments().isEmpty();
    }


    /**
     * Delegating object that determines how to report errors and what else to do when assignments are attempted.
     */
    private class DelegatingAttachEquipmentInteraction implements AttachEquipmentInteraction
    {
        private AssignEquipmentInteraction assignEquipmentInteraction;

        private DelegatingAttachEquipmentInteraction(AssignEquipmentInteraction assignEquipmentInteraction)
        {
            this.assignEquipmentInteraction = assignEquipmentInteraction;
        }

        @Override
        public void finishedAttaching(CoreNode destinationOfAssignment, AssignmentResults assignmentResults)
        {
            // Only the attach path reports per-node failures through this callback. The
            // source-tree path reports nothing to the user, and the caller just sees false.
            if (!assignmentResults.getFailedAssignments().isEmpty())
                assignEquipmentInteraction.reportFailedAssignments(assignmentResults.getFailedAssignments());
        }

        @Override
        public void reportErrorMessage(String title, String message)
        {
            // The title is dropped because the interaction has only a message-only error method.
            assignEquipmentInteraction.reportError(message);
        }
    }
}
