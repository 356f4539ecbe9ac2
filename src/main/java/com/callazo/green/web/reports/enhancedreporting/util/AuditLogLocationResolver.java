/*
 * Gives audit log reports a fixed list of four allowed trees, GEOGRAPHIC, NETWORK, GROUPS and
 * CONFIG, whatever the location; starting locations come from the default resolver.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.ArrayList;
import java.util.List;

public class AuditLogLocationResolver extends DefaultLocationResolver
{
	public AuditLogLocationResolver(ReportLayoutDefinition reportLayoutDefinition, CoreNode treeLocation)
	{
		super(reportLayoutDefinition, treeLocation);
	}

	public List getAllowedTreeTypes()
	{
		final ArrayList allowedTreeTypes = new ArrayList();

		allowedTreeTypes.add((String) availableTreesInCore.get(new Integer(1)));
		allowedTreeTypes.add((String) availableTreesInCore.get(new Integer(2)));
		allowedTreeTypes.add((String) availableTreesInCore.get(new Integer(4)));
		allowedTreeTypes.add((String) availableTreesInCore.get(new Integer(8)));

		return allowedTreeTypes;
	}

	public synchronized List getStartingLocations()
	{
		// Starting locations are still built once from the layout definition or the tree location,
		// then reused from the cached sourceRestrictions.
		return super.getStartingLocations();
	}
}
