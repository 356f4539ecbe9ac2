/*
 * Allows the same four trees as the audit log resolver, but replaces the starting locations with
 * the single path "/trees" so the query covers the whole system.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.ArrayList;
import java.util.List;

public class AuditLogSystemLocationResolver extends DefaultLocationResolver
{
	public AuditLogSystemLocationResolver(ReportLayoutDefinition reportLayoutDefinition, CoreNode treeLocation)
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
		// A new list is made on every call and stored in the inherited sourceRestrictions,
		// replacing any list built before; the layout definition's locations are never consulted.
		sourceRestrictions = new ArrayList();
		sourceRestrictions.add("/trees"); // make the query return the complete system list

		return sourceRestrictions;
	}
}
