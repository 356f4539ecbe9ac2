/*
 * Collects the outcome of assigning nodes in three lists: successes pairing each original node
 * with the node it was attached to, failures with a reason, and moves recording a moved reference
 * node and its old parent. Entries are only appended, in call order. The getters hand out the
 * lists themselves, so callers see and can change the live contents. convertNodesToSession rebinds
 * every recorded node to another session. The derived views (attached nodes, failed nodes,
 * distinct old parents) are built fresh on each call.
 */
package com.callazo.green.commontree;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

public class AssignmentResults {

	private List<AssignmentSuccess> successfullyAssignedNodes;
	private List<AssignmentFailure> failedAssignments;
	private List<AssignmentMove> movedNodes;

	public AssignmentResults()	{
		this.successfullyAssignedNodes = new ArrayList<AssignmentSuccess>();
		this.failedAssignments = new ArrayList<AssignmentFailure>();
		this.movedNodes = new ArrayList<AssignmentMove>();
	}

	public List<AssignmentSuccess> getSuccessfullyAssignedNodes() {
		return successfullyAssignedNodes;
	}

	public List<AssignmentFailure> getFailedAssignments() {
		return failedAssignments;
	}

	public List<AssignmentMove> getMovedNodes()	{
		return movedNodes;
	}
	public void addFailure(AssignmentFailure assignmentFailure)	{
		failedAssignments.add(assignmentFailure);
	}
	public void addFailure(CoreNode node, String reason)	{
		failedAssignments.add(new AssignmentFailure(node, reason));
	}
	public void addSuccess(AssignmentSuccess assignmentSuccess)	{
		successfullyAssignedNodes.add(assignmentSuccess);
	}
	public void addSuccess(CoreNode node, CoreNode reference)	{
		successfullyAssignedNodes.add(new AssignmentSuccess(node, reference));
	}
	public void addMovedNode(AssignmentMove movedInfo)	{
		movedNodes.add(movedInfo);
	}
	public void addFailures(List<CoreNode> failedNodes, String reason) {
		for(CoreNode coreNode : failedNodes)	{
			addFailure(coreNode, reason);
		}
	}
	/**
	 * Find the node that the sourceNode was attached to.
	 * @param sourceNode
	 * @return the node it was attached to or null if the specified sourceNode
	 * isn't in the list of successfully assigned nodes
	 */
	public CoreNode getAssignedNode(CoreNode sourceNode) {
		// Linear scan that matches by dbid rather than object identity. If there are duplicates,
		// the first success added wins, and null is returned when none match.
		for(AssignmentSuccess referencedNode : successfullyAssignedNodes) {
			if(TreeUtility.equals(referencedNode.getOriginalNode(), sourceNode)) {
				return referencedNode.getAttachedNode();
			}
		}
		return null;
	}

	public List<CoreNode> getSuccessfullyAssignedNodeReferences()	{
		List<CoreNode> references = new ArrayList<CoreNode>();
		for(AssignmentSuccess assignmentSuccess : successfullyAssignedNodes)	{
			references.add(assignmentSuccess.getAttachedNode());
		}
		return references;
	}
	public List<CoreNode> getMovedNodeParents() {
		List<CoreNode> parents = new ArrayList<CoreNode>();
		for(AssignmentMove assignmentMove : movedNodes)	{
			// Keeps the first occurrence of each parent using List.contains, in order of
			// appearance: parents A, B, A across three moves give [A, B].
			if(!parents.contains(assignmentMove.getOldParent()))	{
				parents.add(assignmentMove.getOldParent());
			}
		}
		return parents;
	}
	public void convertNodesToSession(CoreDataSession tempSession) {
		convertToSession(tempSession, successfullyAssignedNodes);
		convertToSession(tempSession, failedAssignments);
		convertToSession(tempSession, movedNodes);
	}
	/**
	 * The bounded wildcard lets one loop run over the success, failure and move lists, since all
	 * three element types implement AssignmentInfo.
	 */
	private static void convertToSession(CoreDataSession tempSession, List<? extends AssignmentInfo> assignmentInfoList) {
		for(AssignmentInfo info : assignmentInfoList)	{
			info.convertToSession(tempSession);
		}
	}
	public static interface AssignmentInfo	{
		public void convertToSession(CoreDataSession tempSession);
	}
	public List<CoreNode> getFailedCoreNodes() {
		List<CoreNode> failures = new ArrayList<CoreNode>();
		for(AssignmentFailure assignmentFailure : failedAssignments)	{
			failures.add(assignmentFailure.getNode());
		}
		return failures;
	}
}
