package com.callazo.green.config.foundation.services;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.utility.CloneNodeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers that create nodes in a separate working session without committing them.
 */
public class AddNodeService extends Object
{

	/**
	 * Returns null if anything fails; the exception is printed rather than thrown.
	 */
	public static SiteBuilderNode createNodeWithoutCommitting(NodeInfo nodeInfo, CoreNode createNodeParent, boolean prefersGlobalReferenceNames)
	{
		try
		{
			// We'll work with a new transaction
			CoreDataSession workSession = CoreDataSession.open(createNodeParent.getSession().getUserSession(), 5);
			// Get the corresponding node in the new editor session
			CoreNode workingParentNode = workSession.getCorrespondingCoreNode(createNodeParent);
			return createNodeInSameSession(nodeInfo, workingParentNode, prefersGlobalReferenceNames);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This presumes the session in which workingParentNode lives still exists.
	 * Use wisely.
	 * @param nodeInfo
	 * @param workingParentNode
	 * @return new node
	 */
	public static SiteBuilderNode createNodeInSameSession(NodeInfo nodeInfo, CoreNode workingParentNode, boolean prefersGlobalReferenceNames)
	{
		// The following line does a bunch of stuff
		// Easiest thing is to simply look at the
		// method definition
		CoreNode workingNewCoreNode = createChildByClone(workingParentNode, nodeInfo.getCloneFromNodePath(),
			prefersGlobalReferenceNames);

		nodeInfo.postCreationProcessing(workingNewCoreNode);

		// Build the site builder node for the node that was added
		SiteBuilderNode siteBuilderNode = SiteBuilderNodeFactory.create(workingNewCoreNode);
		return siteBuilderNode;
	}

	/**
	 * A global reference name is considered only when preferred and the helper finds the node to
	 * be a candidate; otherwise a name unique under the parent is produced.
	 */
	public static String getNewUniqueReferenceName(boolean prefersGlobalReferenceNames, CoreNode parentNode,
			CoreNode cloneSource, CoreNode nodeToGetReferenceName)
	{
		boolean candidateForGlobalReferenceName = false;
		if ( prefersGlobalReferenceNames )
			candidateForGlobalReferenceName = CloneNodeHelper.isCandidateForGlobalReferenceName(nodeToGetReferenceName);

		// Try to use the reference name of the clone source
		return CloneNodeHelper.getNewUniqueReferenceName(parentNode, cloneSource, nodeToGetReferenceName,
				candidateForGlobalReferenceName);
	}

	/**
	 * Returns null if the working session or lookup fails before a node is made, and may return
	 * the node from addCBToPhantom if the later lookup fails.
	 */
	public static CoreNode addNewPointNodeWithoutCommitting(CoreEquipmentNode equipmentNode, String microblockDefinition)
	{
		CoreNode newCoreNode = null;
		try
		{
			// We'll work with a new transaction
			CoreDataSession workSession = CoreDataSession.open(equipmentNode.getSession().getUserSession(), 5);
			// Get the corresponding node in the new editor session
			CoreEquipmentNode workingParentNode = (CoreEquipmentNode)workSession.getCorrespondingCoreNode(equipmentNode);
			// The new point goes under the equipment's definition node, not under the equipment
			// node itself.
			CoreEquipmentNode workingEquipmentDefNode = (CoreEquipmentNode)workingParentNode.getCoreNodeAttribute(CoreNode.DEFINITION);
			EquipmentDefinitionBuilder builder = new EquipmentDefinitionBuilder(workSession);
			// The default name new_point is made unique among the definition node's children.
			String referenceName = CloneNodeHelper.getUniqueReferenceNameForNewChild(workingEquipmentDefNode, "new_point");
			// Adds a new point node when the chosen subequip is a phantom microblock
			newCoreNode = builder.addCBToPhantom(workingEquipmentDefNode, microblockDefinition, referenceName);
			// Look the new point up among the children of the definition node
			newCoreNode = workingEquipmentDefNode.getChild(newCoreNode.getReferenceName());
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return newCoreNode;
	}

	// Clones the node at the given path under parentNode and gives the clone a unique reference name
	public static CoreNode createChildByClone(CoreNode parentNode, String path, boolean prefersGlobalReferenceNames)
	{
		try
		{
			CoreNode clonedNode = parentNode.evalToNode(path);
			CoreNode newNode = clonedNode.clone(parentNode,
				parentNode.makeUniqueRefName(clonedNode.getReferenceName()));
			// The clone first gets a name made unique under the parent, then is renamed under the
			// global reference name rules.
			String newReferenceName = getNewUniqueReferenceName(prefersGlobalReferenceNames, parentNode, clonedNode, newNode);
			newNode.setReferenceName(newReferenceName, false); //add global ref name
			// Siblings are re-sorted so the new node sits in type order rather than at the end.
			NodeTypeSort.sortMyChildren(newNode.getParent());
			return newNode;
		}
		catch(CoreExpressionException ex)
		{
			// A path that cannot be evaluated is turned into an unchecked exception, so callers
			// are not forced to catch CoreExpressionException.
			throw new CJRuntimeException("Database integrity error, cannot find \"" + path + "\": " + ex);
		}
	}

	public static class PointInfo
	{
		private String displayName;
		private String definition;

		public PointInfo(String displayName, String definition)
		{
			this.displayName = displayName;
			this.definition = definition;
		}

		/**
		 * toString returns the display name so a PointInfo can be shown directly in lists and
		 * combo boxes.
		 */
		public String toString()
		{
			return displayName;
		}

		public String getDefinition()
		{
			return definition;
		}
	}

	// Finds and returns a collection of valid definitions to be used for making new points, sorted by display name
	public static List<PointInfo> buildPointTypeDefinitions()
	{
		List<PointInfo> definitions = new ArrayList<PointInfo>();

		definitions.add(new PointInfo("Analog Input", "m$baix1"));
		definitions.add(new PointInfo("Analog Output", "m$baox1"));
		definitions.add(new PointInfo("Binary Input", "m$bbix1"));
		definitions.add(new PointInfo("Binary Output", "m$bbox1"));
		definitions.add(new PointInfo("Analog Value Parameter", "m$bavpx1"));
		definitions.add(new PointInfo("Binary Value Parameter", "m$bbvpx1"));
		definitions.add(new PointInfo("Analog Value Status", "m$bavsx1"));
		definitions.add(new PointInfo("Binary Value Status", "m$bbvsx1"));
		definitions.add(new PointInfo("Display BACnet Analog Input", "m$mbai"));
		definitions.add(new PointInfo("Display BACnet Analog Output", "m$mbao"));
		definitions.add(new PointInfo("Display BACnet Binary Input", "m$mbbi"));
		definitions.add(new PointInfo("Display BACnet Binary Output", "m$mbbo"));
		definitions.add(new PointInfo("Airflow", "m$flowx1"));
		definitions.add(new PointInfo("LogiStat", "m$lstatx1"));
		definitions.add(new PointInfo("RS Sensor", "m$rs"));
		definitions.add(new PointInfo("Timed Local Override", "m$btlox1"));
		definitions.add(new PointInfo("Floating Motor", "m$bfmx1"));
		definitions.add(new PointInfo("Pulse To Analog Input", "m$bptax1"));
		definitions.add(new PointInfo("Pulse-Width Output", "m$bpwmx1"));

		// Sorting ignores case, so the list order depends only on the display names and not on the
		// order they are added above.
		Collections.sort(definitions, new Comparator<PointInfo>()
		{
			public int compare(PointInfo pi1,PointInfo pi2)
			{
				return pi1.displayName.compareToIgnoreCase(pi2.displayName);
			}
		});

		return definitions;
	}
}
