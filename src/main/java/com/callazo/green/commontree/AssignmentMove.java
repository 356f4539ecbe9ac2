/*
 * Records a reference node that was moved away from its old parent, as a move entry in
 * AssignmentResults; convertToSession rebinds both nodes to another session.
 */
package com.callazo.green.commontree;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;

public class AssignmentMove implements AssignmentResults.AssignmentInfo	{
	private CoreNode oldParent;
	private CoreReferenceNode movedNode;
	
	public AssignmentMove(CoreNode oldParent, CoreReferenceNode movedNode)	{
		this.oldParent = oldParent;
		this.movedNode = movedNode;
	}
	
	public CoreNode getOldParent()	{ return oldParent; }
	public CoreReferenceNode getMovedNode()	{ return movedNode; }

	@Override
	public void convertToSession(CoreDataSession tempSession) {
		// The old parent is converted first, so if its lookup throws, the moved node is not
		// converted at all. The cast expects the counterpart to still be a CoreReferenceNode.
		try {
			oldParent = tempSession.getCorrespondingCoreNode(oldParent);
			movedNode = (CoreReferenceNode) tempSession.getCorrespondingCoreNode(movedNode);
		} catch (CoreNotFoundException e) {
			e.printStackTrace();
		}		
	}
}
