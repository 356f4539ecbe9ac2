package com.callazo.green.config.foundation.properties;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.sourcetree.SourceTreeCoreHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the CoreNodes an edit may have touched, with no duplicates. Nodes can come from
 * different sessions, so lookups map them into a common session first.
 */
public class AffectedNodes
{
	// List of CoreNodes that may have been modified
	private List<CoreNode> coreNodes = new ArrayList<CoreNode>();

	public void addAffectedNode(CoreNode coreNode)
	{
		// Null nodes are ignored.
		if (coreNode == null) return;
		// When exactly one node is held, the incoming node is first mapped into that node's
		// session, so the duplicate check below compares nodes from the same session. With zero or
		// several nodes held, the node is stored as given.
		if (coreNodes.size() == 1) // if only one node yet, we need to make sure all others are translated to the first's session
		{
			try
			{
				coreNode = coreNodes.get(0).getSession().getCorrespondingCoreNode(coreNode);
			}
			catch (CoreNotFoundException e)
			{
				// If no corresponding node exists, the untranslated node is still added below.
				e.printStackTrace();
			}
		}

		// Duplicates are judged by CoreNode equality, so the same node from two sessions may be
		// kept twice unless it was mapped first.
		if (!coreNodes.contains(coreNode)) coreNodes.add(coreNode);
	}

	/**
	 * Each node goes through addAffectedNode, so nulls are skipped and duplicates dropped.
	 */
	public void addAffectedNodes(List<? extends CoreNode> affectedNodes)
	{
		for (CoreNode coreNode : affectedNodes)
		{
			addAffectedNode(coreNode);
		}
	}

	/***
	 * This method returns a list of corresponding CoreNodes.
	 * Use this method instead of direct access to coreNodes when the current session doesn't match the internal session maintained for the CoreNodes.
	 * @param session The new session to find corresponding CoreNodes for
	 * @return A List of corresponding CoreNodes in site session
	 */
	public List<CoreNode> getAffectedNodesInSession(CoreDataSession session)
	{
		return SourceTreeCoreHelper.getCorrespondingCoreNodes(session, coreNodes);
	}

	/***
	 * Call this method before save to reset internal CoreNodes to current session.
	 */
	public void convertToSession(CoreDataSession newSession)
	{
		// The mapped list is built before clearing, because the helper reads coreNodes.
		List<CoreNode> newSessionCoreNodes = SourceTreeCoreHelper.getCorrespondingCoreNodes(newSession, coreNodes);
		coreNodes.clear();
		coreNodes.addAll(newSessionCoreNodes);
	}

	public void clear()
	{
		coreNodes.clear();
	}

	public boolean hasNode(CoreNode soughtCoreNode)
	{
		for (CoreNode coreNode : coreNodes)
		{
			// Stored nodes are mapped into the sought node's session before comparing. If the
			// mapping fails, the stored node is compared as is.
			if (soughtCoreNode.getSession() != coreNode.getSession())
			{
				try
				{
					coreNode = soughtCoreNode.getSession().getCorrespondingCoreNode(coreNode); //find corresponding core node if needed
				}
				catch (CoreNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			// Matching is by reference, so only the same object in the same session counts as
			// found.
			if (soughtCoreNode == coreNode)
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasNode(String soughtPath)
	{
		for (CoreNode coreNode : coreNodes)
		{
			String path = coreNode.getPath();
			// Matching is by exact path string, across any session.
			if (path.equals(soughtPath))
			{
				return true;
			}
		}
		return false;
	}

	public String dumpDebugText()
	{
		StringBuilder stringBuilder = new StringBuilder();
		for (CoreNode coreNode : coreNodes)
		{
			stringBuilder.append(coreNode.getPath()).append('\n');
		}
		return stringBuilder.toString();
	}

	public int getSize()
	{
		return coreNodes.size();
	}
}
