/*
 * Counts how many progress operations a download of a node will report, from the requested task
 * flags and from whether schedules and BBMD can be done for that node.
 */
package com.callazo.green.core.download;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.Collection;

public class DownloadProcessorOperationCollector
{
	DownloadTaskMasker taskMask;


	public DownloadProcessorOperationCollector(DownloadTaskMasker taskMask)
	{
		this.taskMask = taskMask;
	}

	/**
	 * Parameter steps count only when DO_MEMORY is absent, since memory adds its own single step
	 * at the end. With DO_PARAMETERS, a node in category 4096 adds one step per equipment group
	 * (three groups add 3), and a node in 8192 or 1048576 adds 1. Upload, schedules (if
	 * canDoSchedules), BBMD (if canDoBbmd) and memory then add 1 each, so a mask with only
	 * DO_MEMORY and DO_SCHEDULES and canDoSchedules true gives 2.
	 */
	public int collectScheduleParameterBBMDProgressOperations(CoreNode node, boolean canDoSchedules, boolean canDoBbmd)
	{
		int downloadOperations = 0;

		if (!taskMask.hasTaskFlag(Task.DO_MEMORY))
			if (taskMask.hasTaskFlag(Task.DO_PARAMETERS))
				if(node.isInCategory(4096))
				{
					// Nodes in category 4096 must be CoreHWDevice instances, or this cast throws
					// ClassCastException.
					Collection equipGroups = ((CoreHWDevice)node).getEquipment();
					downloadOperations += equipGroups.size();
				}
				else if (node.isInCategory(8192) || node.isInCategory(1048576))
					downloadOperations++;

		if (taskMask.hasTaskFlag(Task.DO_UPLOAD))
			downloadOperations++;
		if (taskMask.hasTaskFlag(Task.DO_SCHEDULES) && canDoSchedules)
			downloadOperations++;
		if (taskMask.hasTaskFlag(Task.DO_BBMD) && canDoBbmd)
			downloadOperations++;

		if (taskMask.hasTaskFlag(Task.DO_MEMORY))
			downloadOperations++;

		return downloadOperations;
	}
}
