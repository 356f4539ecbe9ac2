/*
 * Pairs a node that was assigned with the node it was attached through, as a success entry in
 * AssignmentResults; getAssignedNode looks entries up by the original node.
 */
package com.callazo.green.commontree;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class AssignmentSuccess implements AssignmentResults.AssignmentInfo	{
	private CoreNode node;
	private CoreNode attachedNode;
	public AssignmentSuccess(CoreNode node, CoreNode attachedNode)	{
		this.node = node;
		this.attachedNode = attachedNode;
	}
	public CoreNode getOriginalNode()	{
		return node;
	}
	public CoreNode getAttachedNode()	{ return attachedNode; }
	@Override
	public void convertToSession(CoreDataSession tempSession) {
		// Converts node first and then attachedNode. If a lookup throws, the trace is printed and
		// whatever is not yet converted stays in the earlier session.
		try {
			node = tempSession.getCorrespondingCoreNode(node);
			attachedNode = tempSession.getCorrespondingCoreNode(attachedNode);
		} catch (CoreNotFoundException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String toString() {
		return node.getDisplayName() + " (" + node.getPath() + ") assigned via link: " + attachedNode.getPath();
	}
}
