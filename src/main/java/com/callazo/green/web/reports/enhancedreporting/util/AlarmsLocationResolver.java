/*
 * Restricts alarm reports to the GEOGRAPHIC and NETWORK trees when run from the real root node;
 * from any other node it uses the default resolver, which derives tree types from the starting
 * locations.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlarmsLocationResolver extends DefaultLocationResolver
{
	public AlarmsLocationResolver(ReportLayoutDefinition reportLayoutDefinition, CoreNode treeLocation)
	{
		super(reportLayoutDefinition, treeLocation);
	}

	public List getAllowedTreeTypes()
	{
		final CoreNode realRootNode = HSUtil.getRealRoot(treeLocation.getSession());
		// Compares database ids rather than object references, so a separate CoreNode instance for
		// the root still matches.
		if (realRootNode.getDbid() == treeLocation.getDbid())
		{
			final ArrayList allowedTreeTypes = new ArrayList();

			allowedTreeTypes.add((String) availableTreesInCore.get(new Integer(1)));
			allowedTreeTypes.add((String) availableTreesInCore.get(new Integer(2)));

			return allowedTreeTypes;
		}
		else return super.getAllowedTreeTypes();
	}
}
