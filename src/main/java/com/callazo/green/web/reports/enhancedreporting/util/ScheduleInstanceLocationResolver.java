package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.List;

/**
 * Special LocationResolver used to get paths for loading report part information.
 *
 */
public class ScheduleInstanceLocationResolver extends DefaultLocationResolver
{
	public ScheduleInstanceLocationResolver(ReportLayoutDefinition layoutDefinition, CoreNode treeLocation)
	{
		super(layoutDefinition, treeLocation);
	}

	// Schedule Instance Tree Nodes are valid in this LocationResolver
	public List getAllowedTreeTypes()
	{
		List allowedTreeList = super.getAllowedTreeTypes();
		// Adds the schedule-instance tree type, stored in the core tree map under key 4, to the
		// types the parent allows. The list the parent returns must be mutable.
		allowedTreeList.add((String) AbstractLocationResolver.availableTreesInCore.get(new Integer(4)));
		return allowedTreeList;
	}


}
