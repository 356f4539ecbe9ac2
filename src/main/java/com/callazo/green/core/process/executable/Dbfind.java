/*
 * Implements a developer command with three subcommands that report database nodes. unreachable
 * lists the nodes from findUnreachableCoreNodes. badoverrides lists override entries of the
 * current delta master whose keys match no node under its definition. deltachildren lists cached
 * nodes with computed dbids whose master is a delta master. For computed dbids, the output also
 * shows the master part and the dbid the node would have under the definition's master.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeltaInfo;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class Dbfind extends CoreBuiltinBase {
	
	public final static CoreProcInfo info = new CoreProcInfo();
	static {
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "Find stuff in the database.";
		info.usage =
			"dbfind unreachable   \r\n" +
			"dbfind badoverrides  \r\n" +
			"dbfind deltachildren " 
		;
			}
	public static final CoreProcInfo getProcInfo() {
		return info;
	}
	
	@Override
	public int builtinMain() {
		String command = nextStringArg("");
		
		// Subcommand names are matched without regard to case; an empty or unknown argument falls
		// through to usageError.
		if (command.equalsIgnoreCase("unreachable")) {
			List unreachable = currentNode.getSession().findUnreachableCoreNodes();
			Iterator i = unreachable.iterator();
			while (i.hasNext()){
				// The try sits inside the loop, so a CoreNotFoundException for one node prints an
				// error and the scan continues with the next.
				try {
					BaseNode aNode = (BaseNode)i.next();
					
					long dbid = aNode.getDbid();
					long defMasterDbid = aNode.getSession().findDefNodeForDeltaMaster(aNode.getMaster()).getDbid();
					
					stdout.print("Dbid: " + dbid);
					// Only computed dbids have master and definition forms to show; a plain dbid
					// prints alone.
					if(CoreDbid.isComputedDbid(dbid))
					{
						stdout.print(" (master: " + CoreDbid.getMasterPartOfComputedDbid(dbid) + " def: " + CoreDbid.getComputedDbidForNewMaster(dbid, defMasterDbid) +")");
					}
					stdout.println();

					stdout.print("    Path: " + aNode);
					if (aNode.getMarkedForDelete())
						stdout.print(", Deleted");
					stdout.println();
					} catch (CoreNotFoundException e) {
					stdout.println("Error: " + e);
				}
			}
		} else if (command.equalsIgnoreCase("badoverrides")) {
			// Overrides are read through getDeltaInfo of a delta master, so any other node is
			// rejected with status 2.
			if (!currentNode.getIsDeltaMaster()) {
				stdout.println("Cannot \"find badoverrides\" on a non-delta-master node.");
				return 2;
			}
			
			try {
				// The overrides come from the root session's node corresponding to the current
				// node, not from the current session.
				BaseNode rootSessionDeltaMaster = (BaseNode)CoreDataSession.getRootSession().getCorrespondingCoreNode(currentNode);

				DeltaInfo deltaInfo = rootSessionDeltaMaster.getDeltaInfo();
				// Removing matched keys from this clone leaves the map held by deltaInfo itself
				// untouched.
				TLongObjectHashMap overridesCopy = deltaInfo.getOverridesMap().clone();
				
				CoreNode def = rootSessionDeltaMaster.getCoreNodeAttribute(CoreNode.DEFINITION);
				
				Stack nodeStack = new Stack();
				nodeStack.push(def);
				
				// Depth-first walk of the definition subtree: each node's unique dbid part is
				// removed from the copy, so any key left after the walk matches no definition
				// node.
				while (!nodeStack.isEmpty()) {
					CoreNode aNode = (CoreNode)nodeStack.pop();
					Long defUnique = CoreDbid.getUniquePartOfComputedDbid(aNode.getDbid());
					overridesCopy.remove(defUnique);
				    nodeStack.addAll(aNode.getChildren());
				}
				
				TLongObjectIterator i = overridesCopy.iterator();
				while (i.hasNext()) {
					// A Trove iterator must advance before key() and value() are read.
					i.advance();
					stdout.println("Dbid: " + i.key() + "  Override: " + i.value());
				}
			} catch (CoreNotFoundException e) {
				stdout.println("Error: " + e);
			}
		} else if (command.equalsIgnoreCase("deltachildren")) {
			// Only nodes already in the session cache are visited, so the listing covers what has
			// been loaded.
			currentNode.getSession().visitAllNodesInCache(new CoreNodeUtility.INodeTester(){
				public List processThisNode(CoreNode node)
				{
					long dbid = node.getDbid();
					if (CoreDbid.isComputedDbid(dbid))
					{				
						try {
							CoreNode master = ((BaseNode)node).getMaster();
							if (master.getIsDeltaMaster()) {
								long defMasterDbid = node.getSession().findDefNodeForDeltaMaster(master).getDbid();
								stdout.print("Dbid: " + dbid);
								stdout.print(" (master: " + CoreDbid.getMasterPartOfComputedDbid(dbid) + " def: " + CoreDbid.getComputedDbidForNewMaster(dbid, defMasterDbid) +")");
								stdout.println();
								stdout.print("    Path: " + node);
								if (node.getMarkedForDelete())
									stdout.print(", Deleted");
								stdout.println();
							}
						} catch (CoreNotFoundException e) {
							stdout.println("Error: " + e);
						}
					}

					return null;
				}
	            
				// Returning false means the tester never asks the visit to stop early.
				public boolean doneWalking()
				{
					return false;
				}
	        });
		} else {
			return usageError();
		}

		return 0;
	}
}
