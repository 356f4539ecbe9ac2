package com.callazo.green.core.integritycheck.system;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.integritycheck.Problem;

import java.util.List;

/**
 * This tool scans the database for orphaned objects.
 */
public class OrphanedNodes extends SystemTool
{
	/**
	 * Shared with fixOrphans so report and repair pick the same action for a node.
	 */
	OrphanedNodeFixer orphanedNodeFixer = new OrphanedNodeFixer();

	/**
	 * Scans for orphans and reports them.
	 *
	 * @param session the data session used for reporting
	 */
	@Override
	protected void report(CoreDataSession session)
	{
		// get the list of orphan child dbids
		List<Long> dbids;
		try
		{
			dbids = orphanedNodeFixer.findOrphans();

			for (Long dbid : dbids)
			{
				try
				{
					CoreNode node = session.getNode(dbid);
					OrphanedNodeFixer.Action action = orphanedNodeFixer.getRecommendedAction(node);
					// Orphans with no recommended action are reported as warnings that cannot be
					// fixed.
					boolean fixable = action != OrphanedNodeFixer.Action.ignored;
					Constant severity = fixable ? Problem.ERROR : Problem.WARNING;
					String description = "Orphaned node: " + orphanedNodeFixer.getNodeDescription(node);
					addProblem(new Problem(description, severity, fixable, node.getDbidObject()));
				}
				catch (CJException e)
				{
					// node itself couldn't be found
				}
				catch (CJRuntimeException e)
				{
					// couldn't find node with the specified dbid
					addProblem(new Problem("Orphaned node: cannot find node with ID " + dbid, Problem.WARNING, true, dbid));
				}
			}
		}
		catch (DatabaseException e)
		{
			// db couldn't be read
		}
	}

	/**
	 * Applies the recommended action to the orphaned object being fixed.
	 * If the node can't be found, its dbid is deleted instead.
	 *
	 * @param session
	 * @param problem
	 * @throws Exception
	 */
	@Override
	protected void repair(CoreDataSession session, Problem problem) throws Exception
	{
		// Tool data is always the orphan dbid, set by both report branches.
		long dbid = (Long) problem.getToolData();
		OrphanedNodeFixer.Action action;
		try
		{
			CoreNode node = session.getNode(dbid);
			action = orphanedNodeFixer.fixOrphanedNode(node);
		}
		catch (CJRuntimeException e)
		{
			// This opens a separate session and commits it on its own, apart from the session that
			// fixProblem commits.
			action = orphanedNodeFixer.fixOrphanNotFound(dbid);
		}

		// An ignored orphan gets no resolution, so the problem stays unresolved.
		if (action != OrphanedNodeFixer.Action.ignored)
			problem.setResolution(orphanedNodeFixer.getActionDescription(action));
	}
}
