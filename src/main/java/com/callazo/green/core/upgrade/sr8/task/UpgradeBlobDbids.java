/*
 * Renumbers the blob child dbids of each blob master in the root session, drawing from the
 * master's next-blob-dbid counter. A master in neither equipment category is renumbered directly.
 * An equipment definition also records an old-to-new dbid map. The map is used to re-key the
 * override and subtree maps of every instance whose definition attribute equals the definition's
 * path, and the nodes in those subtrees are renumbered against the instance. The root session and
 * the instance list are fetched on the first call and shared by later calls, and the root is
 * committed after each master.
 */
package com.callazo.green.core.upgrade.sr8.task;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import gnu.trove.TLongObjectHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class UpgradeBlobDbids implements Task 
{
	private RootDataSession rootSession;
	/**
	 * Nodes in categories 2105344 and 3145728, loaded once; entries are removed as their
	 * definition is processed, so each instance is remapped at most once.
	 */
	private List eqAndDriverInsts;
	private boolean reportedGCP;
	
	@Override
	public boolean isMatch(CoreNode node) {
		return node.getIsBlobMaster();
	}

	@Override
	public void execute(CoreNode master) {

		if (rootSession == null) {
			rootSession = CoreDataSession.getRootSession();
			eqAndDriverInsts = rootSession.selectNodesByCategory(new int[]{2105344,
					3145728});
		}
		
		try {
			CoreNode rootSessionMaster = rootSession.getCorrespondingCoreNode(master);
			
			// The label is printed once; later type-200 masters skip it and fall through to the
			// category checks.
			if (!reportedGCP && rootSessionMaster.getNodeType() == 200) {
		    	UpgradeUtility.getUpgradeContext().getReporter().reportMessage("      GCPs");
		    	reportedGCP = true;
			} else if (rootSessionMaster.isInCategory(8192)) {
	    		UpgradeUtility.getUpgradeContext().getReporter().reportMessage("      Control Program " + rootSessionMaster.getReferenceName());
			} else if (rootSessionMaster.isInCategory(1048576)) {
	    		UpgradeUtility.getUpgradeContext().getReporter().reportMessage("      Driver " + rootSessionMaster.getReferenceName());
			}

			rootSession.addToCows_For_Upgrade_To_30(rootSessionMaster);
			
			if (!rootSessionMaster.isInCategory(4202496) && !rootSessionMaster.isInCategory(5242880))
				fixBlobChildren(rootSessionMaster, rootSessionMaster, null);
			else
				fixEquipmentDefinition(rootSessionMaster);

			rootSession.commitRootToDB();
			
		} catch (CoreNotFoundException e) {
			throw new UpgradeFailedException (e.getMessage(), e); 
		}
	}

	private void fixEquipmentDefinition(CoreNode eqDef)
	{
		String defPath = eqDef.getPath();

		Map oldToNewDbids = new HashMap();
		fixBlobChildren(eqDef, eqDef, oldToNewDbids);

		for ( Iterator it = eqAndDriverInsts.iterator(); it.hasNext();)
		{
			RootNode eqInst = (RootNode)it.next();
			if (defPath.equals(eqInst.getAttribute(CoreNode.DEFINITION)))
			{
				// Removing through the iterator is the only way to drop the entry during this loop
				// without a ConcurrentModificationException.
				it.remove();

				rootSession.addToCows_For_Upgrade_To_30(eqInst);

				eqInst.getChildren();

				TLongObjectHashMap overridesMap = eqInst.getDeltaInfo().getOverridesMap();
				TLongObjectHashMap subtreesMap = eqInst.getDeltaInfo().getSubtreesMap();
				// The copies keep the old entries while the live maps are rebuilt; any entry whose
				// key is not an old child dbid or the definition's own dbid is never put back.
				TLongObjectHashMap overridesCopy = overridesMap.clone();
				TLongObjectHashMap subtreesCopy = subtreesMap.clone();
				overridesMap.clear();
				subtreesMap.clear();

				for (Iterator dbidsIter = oldToNewDbids.entrySet().iterator(); dbidsIter.hasNext();)
				{
					Map.Entry entry = (Map.Entry)dbidsIter.next();
					Long oldDbid = (Long)entry.getKey();
					Long newDbid = (Long)entry.getValue();

					Object overrideValue = overridesCopy.remove(oldDbid);
					if (overrideValue != null)
						overridesMap.put(new Long(CoreDbid.getUniquePartOfComputedDbid(newDbid)), overrideValue);


					Object subtreeValue = subtreesCopy.remove(oldDbid);
					if (subtreeValue != null)
					{
						// A subtree value is either a single root node or a list of root nodes;
						// each root is renumbered against the instance's counter.
						if (subtreeValue instanceof CoreNode)
						{
							CoreNode subTreeRoot = (CoreNode)subtreeValue;
							fixBlobChildren(eqInst, subTreeRoot, null);
						}
						else
						{
							for (Iterator it1 = ((List)subtreeValue).iterator(); it1.hasNext();)
							{
								CoreNode subTreeRoot = (CoreNode)it1.next();
								fixBlobChildren(eqInst, subTreeRoot, null);
							}
						}
						subtreesMap.put(new Long(CoreDbid.getUniquePartOfComputedDbid(newDbid)), subtreeValue);
					}
				}

				// The entry keyed by the definition's own dbid is renumbered the same way and
				// re-keyed under 0.
				Object subtreeValue = subtreesCopy.remove(eqDef.getDbidObject());
				if (subtreeValue != null)
				{
					if (subtreeValue instanceof CoreNode)
					{
						CoreNode subTreeRoot = (CoreNode)subtreeValue;
						fixBlobChildren(eqInst, subTreeRoot, null);
					}
					else
					{
						for (Iterator it1 = ((List)subtreeValue).iterator(); it1.hasNext();)
						{
							CoreNode subTreeRoot = (CoreNode)it1.next();
							fixBlobChildren(eqInst, subTreeRoot, null);
						}
					}

					subtreesMap.put(new Long(0), subtreeValue);
				}
			}
		}
	}

	/**
	 * Pops nodes from a stack, so each parent gets its new dbid before its children are pushed.
	 * The tree root itself is renumbered only when it is a delta blob child; otherwise the walk
	 * starts with its children. The counter starts at 1 when the master has none, and it is
	 * written back unless it is still 1.
	 */
	private void fixBlobChildren(CoreNode master, CoreNode treeRootNode, Map dbidMap)
	{
		Stack stack = new Stack();

		int nextChildDbid = 1;
		if ( master.hasAttribute(CoreNode.NEXT_BLOB_DBID))
			nextChildDbid = master.getIntAttribute(CoreNode.NEXT_BLOB_DBID);

		if ( treeRootNode.getIsDeltaBlobChild() )
			stack.add(treeRootNode);
		else
			stack.addAll(treeRootNode.getUnfilteredChildren());

		// For example, for a master dbid of 7 and a counter of 3, a plain master yields
		// 0x700000003, and a delta master yields 0x700000000 | 0x80000000 | (3 ^ 0xFFFFFFFF) =
		// 0x7FFFFFFFC.
		long commonDbidPart = master.getDbid() << 32;
		boolean masterIsDelta = master.getIsDeltaMaster();
		if (masterIsDelta)
			commonDbidPart |= 0x80000000L;

		while ( !stack.isEmpty() )
		{
			CoreNode workingNode =(CoreNode)stack.pop();

			long newChildDbid;

			// delta blob children get the inverted low 32 bits
			if (masterIsDelta)
				newChildDbid = commonDbidPart | (nextChildDbid++ ^ 0xFFFFFFFFL);
			else
				newChildDbid = commonDbidPart | (nextChildDbid++);

			// The old dbid is captured before the adjustment so the map can pair it with the new
			// one.
			Long oldDbid = workingNode.getDbidObject();

			rootSession.adjustDbid_For_Upgrade_To_30(workingNode, newChildDbid);

			// The parent was popped earlier, so its dbid is already the new one; the tree root is
			// skipped because its parent lies outside this renumbering.
			if (workingNode != treeRootNode)
				workingNode.getDbNodeData().setLong(CoreNode.PARENT_DBID, workingNode.getParent().getDbid());

			if ( dbidMap != null )
				dbidMap.put(oldDbid, workingNode.getDbidObject());

			stack.addAll(workingNode.getUnfilteredChildren());
		}

		if (nextChildDbid != 1)
			master.getDbNodeData().setInt(CoreNode.NEXT_BLOB_DBID, nextChildDbid);
	}
}
