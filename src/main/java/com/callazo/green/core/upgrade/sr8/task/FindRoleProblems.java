/*
 * Repairs roles whose descendants carry dbids belonging to another master. For each direct child
 * of the given root, a walker goes through that role's subtree and looks for any child whose dbid
 * master part differs from the role's dbid. It replaces each such child with a clone under the
 * same parent and deletes the original, then reports the role if anything was replaced. Any walker
 * failure aborts the upgrade.
 */
package com.callazo.green.core.upgrade.sr8.task;

import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

public class FindRoleProblems implements Task {
	
	@Override
	public boolean isMatch(CoreNode node) {
		return true;
	}
	
	@Override
	public void execute(CoreNode rolesRoot) {
		for (Iterator it = rolesRoot.getChildren().iterator();it.hasNext();) {
			CoreNode aRole = (CoreNode) it.next();
			// A new walker is made for each role, so foundProblem and masterDbid never carry over
			// between roles.
			FixRoleWalker fw = new FixRoleWalker(aRole.getDbid());
			try {
				fw.start(aRole);
				if (fw.foundProblem)
					UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    Fixed role " + aRole.getFullPath());
			} catch (TreeWalkerException e) {
				throw new UpgradeFailedException(e.getMessage(),e);
			}		
		}
	}

	private class FixRoleWalker extends TreeWalker {
		
		long masterDbid;
		boolean foundProblem;
		
		public FixRoleWalker(long mDbid) {
			super(true);
			masterDbid = mDbid;
		}
		
		@Override
		protected void process(CoreNode node) throws Exception {
			
			List children = node.getChildren();

			for (Iterator it = children.iterator();it.hasNext();) {
				CoreNode child = (CoreNode) it.next();
				long masterPartOfChildDbid = CoreDbid.getMasterPartOfComputedDbid(child.getDbid());
				if (masterPartOfChildDbid != masterDbid) {
					if (!foundProblem)
						foundProblem = true;

					String origRefName = child.getReferenceName();
					// The clone is made while the original still holds the reference name, so it
					// takes a suffixed name until the original is deleted and the name is
					// restored.
					CoreNode newChild = child.clone(node, origRefName + "_temp");
					child.delete();
					newChild.setReferenceName(origRefName);
				}
			}
			// walk the children of the node
			walkChildrenList(node.getChildren());
		}
	}


}
