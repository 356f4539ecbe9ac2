/*
 * Holds a node that failed assignment and the reason, as a failure entry in AssignmentResults;
 * convertToSession rebinds the node to another session, and toString builds the message from the
 * node's display name, path and reason.
 */
package com.callazo.green.commontree;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class AssignmentFailure implements AssignmentResults.AssignmentInfo	{
	private CoreNode node;
	private String errorMessage;
	
	public AssignmentFailure(CoreNode node, String errorMessage)	{
		this.node = node;
		this.errorMessage = errorMessage;
	}
	
	public CoreNode getNode()	{ return node; }
	public String getErrorMessage()	{ return errorMessage; }

	@Override
	public void convertToSession(CoreDataSession tempSession) {
		// With no counterpart in the new session, the stack trace is printed and the node from the
		// earlier session is kept.
		try {
			node = tempSession.getCorrespondingCoreNode(node);
		} catch (CoreNotFoundException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String toString() {
		return "Failed to assign " + node.getDisplayName() + " (" + node.getPath() + "): " + errorMessage;
	}
}
