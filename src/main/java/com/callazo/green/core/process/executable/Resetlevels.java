/*
 * Rewrites the stored event LEVEL values for nodes under the current location after the tree has
 * been rearranged. builtinMain picks a child category and a node predicate according to which tree
 * the current node is in, then a ResetWalker walks down from the current node. Each node that
 * passes the predicate has its levels fetched and written to the event database. The command exits
 * 0 on success and 2 when the location is in neither tree or the walker fails.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.function.Predicate;

public class Resetlevels extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	public static CoreProcInfo getProcInfo() { return info; }

	@Override
	public int builtinMain()
	{
		try
		{
			// walk either the geographic tree or the network tree, depending on where we are
			if (currentNode.isInTree(1))
				new ResetWalker(16, Resetlevels::isGeoLoc).start(currentNode);
			else if (currentNode.isInTree(2))
				new ResetWalker(32, Resetlevels::isNetLoc).start(currentNode);
			else
			{
				stderr.println("Invalid location");
				return 2;
			}
			return 0;
		}
		catch (TreeWalkerException e)
		{
			stderr.println("error: " + e.getMessage());
			return 2;
		}
	}

	private static boolean isGeoLoc(CoreNode c)
	{
		return c.getNodeType() == 9 || c.isInCategory(2105344);
	}

	private static boolean isNetLoc(CoreNode c)
	{
		return c.isInCategory(32768) || c.isInCategory(4096)
				|| c.isInCategory(3145728);
				
	}

	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
		info.userPriv = 0xFC;

		info.description = "Updates the LEVEL[1-10] in event database after the tree has been rearranged.";
		info.usage = "resetlevels";
	}

	/**
	 * Non-static so that process can print through the enclosing command's stdout.
	 */
	private class ResetWalker extends TreeWalker
	{
		private final int childrenCat;
		private final Predicate<CoreNode> nodePredicate;

		public ResetWalker(int childrenCat, Predicate<CoreNode> nodePredicate)
		{
			this.childrenCat = childrenCat;
			this.nodePredicate = nodePredicate;
		}

		@Override
		protected void process(CoreNode node) throws Exception
		{
			if (nodePredicate.test(node))
			{
				// Levels are fetched for the node's dbid and session, then written to the event
				// database under that same dbid.
				long[] levels = EventRequestProcessor.getLevels(node.getDbid(), node.getSession());
				Resetlevels.this.stdout.println("Resetting " + node.getDisplayPath() + " (" + node.getPath() + ")");
				CoreDatabaseServer.getEventDB().updateLevelsForDbid(node.getDbid(), levels);
			}
			// Children are descended into regardless of the predicate, so non-matching nodes still
			// lead to matching ones below them. Nodes in either excluded category end the descent,
			// and only children of the walker's category are visited.
			if (!node.isInCategory(8192) && !node.isInCategory(1048576))
				walkChildrenList(node.getChildrenByCategory(childrenCat));
		}
	}
}
