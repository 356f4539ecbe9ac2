/*
 * Limits protocol mapping reports to the NETWORK tree and takes starting locations from a
 * ProtocolMapper built on the tree location instead of from the layout definition.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.protocolmapping.ProtocolMapper;

import java.util.ArrayList;
import java.util.List;

public class ProtocolMappingLocationResoler extends DefaultLocationResolver
{
	public ProtocolMappingLocationResoler(ReportLayoutDefinition reportLayoutDefinition, CoreNode treeLocation)
	{
		super(reportLayoutDefinition, treeLocation);
	}

	public List getAllowedTreeTypes()
	{
		final ArrayList allowedTreeTypes = new ArrayList();
		allowedTreeTypes.add((String) availableTreesInCore.get(new Integer(2))); // network tree
		return allowedTreeTypes;
	}

	public synchronized List getStartingLocations()
	{
		// Nothing is cached: each call creates a new ProtocolMapper, and the inherited
		// sourceRestrictions stays unset.
		return new ProtocolMapper(treeLocation).getBobjrefList();
	}
}
