/*
 * Derives a report's starting locations from its layout definition, then the allowed trees from
 * those locations. getStartingLocations builds the path list once and caches it in
 * sourceRestrictions, using equipment matched by a control program wildcard mask, the targets
 * listed under the layout's locations node, or else the tree location's own path.
 * getAllowedTreeTypes evaluates each cached path against the tree location and collects the
 * distinct tree names of the nodes reached.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.DisplayNameSource;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.BadReportDefinitionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DefaultLocationResolver extends AbstractLocationResolver
{
	private final static CJTrace trace = new CJTrace(DefaultLocationResolver.class);
	/**
	 * Null until the first getStartingLocations call; it holds location path strings and is shared
	 * with subclasses, which may replace it.
	 */
	protected ArrayList sourceRestrictions = null;

	public DefaultLocationResolver(ReportLayoutDefinition reportLayoutDefinition, CoreNode treeLocation)
	{
		super(reportLayoutDefinition, treeLocation);
	}

	public List getAllowedTreeTypes()
	{
		// This must run first because sourceRestrictions stays null until it is built.
		getStartingLocations(); // builds sourceRestrictions if needed
		final ArrayList allowedTreeTypes = new ArrayList();

		Iterator iterator = sourceRestrictions.iterator();
		while (iterator.hasNext())
		{
			final String locPathString = (String) iterator.next();
			CoreNode startingLocatioNode = null;
			try
			{
				// A path that fails to evaluate is logged when tracing is on and skipped, so it
				// contributes no tree type.
				startingLocatioNode = treeLocation.evalToNode(locPathString);
			}
			catch (CoreExpressionException e)
			{
				if (trace.general)
					trace.info("Core problem evaluating tree location attempting to determine allowed tree types for query", e);
				continue;
			}
			final int treeType = startingLocatioNode.getTreeType();
			// A tree type missing from the table gives null, which is then added once like any
			// other name.
			final String nextTree = (String) availableTreesInCore.get(new Integer(treeType));
			if (trace.general) trace.info("Adding tree [" + nextTree + "] to the list of allowed trees for this report");
			// Duplicates are skipped, so each tree name appears once, in the order first seen.
			if (!allowedTreeTypes.contains(nextTree)) allowedTreeTypes.add(nextTree);
		}

		return allowedTreeTypes;
	}

	public synchronized List getStartingLocations()
	{
		// The list is built once per resolver, and synchronization keeps concurrent first calls
		// from building it twice.
		if (sourceRestrictions == null)
		{
			sourceRestrictions = new ArrayList();

			final CoreNode locationsListNode = reportLayoutDefinition.getLocationsNode();
			final boolean useCpFiltering = reportLayoutDefinition.getFilterByCp();
			final boolean equDefMasksAsLocList = reportLayoutDefinition.getequDefMasksAsLocList();

			// CP vs EquipDef Masks
			if (useCpFiltering && equDefMasksAsLocList) buildSourcesFromControlPrograms();
			else if (locationsListNode != null)
			{
				// With a locations node present, control-program filtering takes precedence;
				// otherwise the node's children supply the locations.
				if (useCpFiltering) buildSourcesFromControlPrograms();
				else buildSourcesFromLocationsNode(locationsListNode);
			}
			else
			{
				// Reached when there is no locations node and the two filtering flags are not both
				// set, so the report runs from the tree location itself.
				sourceRestrictions.add(treeLocation.getPath());
			}
		}

		return sourceRestrictions;
	}

	private void buildSourcesFromLocationsNode(CoreNode locationsListNode)
	{
		// create a list of nodes under the /Location node all of which should be starting locations
		// that this report is valid for and store it in the sourceRestrictions list.
		final List locationNodeList = locationsListNode.getSortedChildren();
		// An empty locations node throws instead of leaving the list empty.
		if (locationNodeList.isEmpty()) throw new BadReportDefinitionException("No locations specified - probably no rows selected for custom report");
		Iterator iterator = locationNodeList.iterator();
		while (iterator.hasNext())
		{
			// Each child holds its location path in the TARGET attribute, and children are read in
			// getSortedChildren order.
			final String startintLocationStr = ((CoreNode) iterator.next()).getAttribute(CoreNodeConstants.TARGET);
			if (trace.general) trace.info("Adding starting location [" + startintLocationStr + "] to the list of starting locatiopns for this report");
			sourceRestrictions.add(startintLocationStr);
		}
	}

	private void buildSourcesFromControlPrograms()
	{
		final String cpMask = reportLayoutDefinition.getCpWildcardMask();
		// The wildcard mask is compiled to a regex and matched against the control programs of
		// equipment under the tree location; each match adds its own path.
		final Pattern cpPattern = WildcardToPatternMatcher.getCompiledPattern(cpMask);
		try
		{
			final List equipment = DisplayNameSource.findEquipmentUnderNodeWithMatchingControlProgram(treeLocation, cpPattern);
			for (final Iterator iterator = equipment.iterator(); iterator.hasNext();)
			{
				final CoreNode node = (CoreNode) iterator.next();
				sourceRestrictions.add(node.getPath());
			}
		}
		catch (CJException e)
		{
			// On failure the error is logged only when tracing is on, and the list keeps whatever
			// paths were added before, possibly none.
			if (trace.general) trace.info("Error resloving report locations using control program mask", e);
		}
	}
}
