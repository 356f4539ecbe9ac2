/*
 * Outputs "schedule-instance" rows for nodes that carry schedule info or belong to a schedule
 * group. doOutput loads every group into allGroups, which SchedWalker also reads, so the load must
 * come before the walk. A location in tree 1 first reports its ancestors up to
 * "/trees/geographic", excluding itself, then the walker reports the location and its descendants.
 * Any other location is reported only if it has schedule info. Finally each group in glSub's group
 * set with schedule info is reported.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Request;

import java.util.Iterator;
import java.util.List;

public class ScheduleInstanceRequest extends Request
{
	private final GroupListSubRequest		glSub = new GroupListSubRequest(this);
	private List							allGroups;			// all schedule groups

	public ScheduleInstanceRequest()
	{
		createField("ignore-above", BOOLEAN, EvaluationCost.LOW);
		createField("schedule-list", new ScheduleListSubRequest(this));
		createField("group-list", glSub);
	}

	public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
	{
		ScheduleGroupBase groupsBase = new ScheduleGroupBase(location.getSession());
		allGroups = groupsBase.getAllGroups();
		if (location.isInTree(1))
		{
			List ancestors = location.getAncestryToNode(location.getSession().getExpectedNode("/trees/geographic"));
			// The location is removed here because the walker starts at it and tests it itself,
			// which would otherwise give a duplicate row.
			ancestors.remove(location);
			for (Iterator it = ancestors.iterator(); it.hasNext();)
			{
				CoreNode node = (CoreNode) it.next();
				if (ScheduleUtility.hasScheduleInfo(node) || groupsBase.isMemberOf(node, allGroups))
					testAndOutput(context, "schedule-instance", node, node);
			}

			SchedWalker walker = new SchedWalker(groupsBase, context);
			walker.start(location);
		}
		else if (ScheduleUtility.hasScheduleInfo(location))
			testAndOutput(context, "schedule-instance", location, location);

		for (Iterator grIt = glSub.groupSet.iterator(); grIt.hasNext();)
		{
			CoreNode group = (CoreNode) grIt.next();
			if (ScheduleUtility.hasScheduleInfo(group))
				testAndOutput(context, "schedule-instance", group, group);
		}
	}

	private class SchedWalker extends TreeWalker
	{
		ScheduleGroupBase groupsBase;
		private Context context;
		private short[] nodeTypes = {9, 207, 302};

		public SchedWalker(ScheduleGroupBase groupsBase, Context context)
		{
			super(true);
			this.groupsBase = groupsBase;
			this.context = context;
		}

		/**
		 * Reports progress for every visited node. Nodes outside tree 1 are neither tested nor
		 * descended.
		 */
		protected void process(CoreNode node) throws Exception
		{
			context.reportProgress();
			int type = node.getNodeType();
			if (node.isInTree(1))
			{
				// && binds tighter than ||, so the attached check applies only to nodes in the
				// category. Tree roots and type-9 nodes always qualify.
				if ((TreeType.isTreeRoot(node) || type == 9 || node.isInCategory(2105344)
					&& ((CoreEquipmentNode)node).isAttached()))						// skip the unattached equipment
				{
					if (ScheduleUtility.hasScheduleInfo(node) || groupsBase.isMemberOf(node, allGroups))
						testAndOutput(context, "schedule-instance", node, node);
					if (!node.isInCategory(2105344))			// if this is a piece of equipment,
						walkChildrenList(CoreNode.sort(node.getChildrenByType(nodeTypes)));// don't recurse thru it
				}
			}
		}
	}

	@Override
	protected Class getTargetObjectClass()
	{
		return CoreNode.class;
	}

	/**
	 * Returns TRUE when the location is marked for ignore and null otherwise, never FALSE.
	 */
	public Boolean getIgnoreAbove(CoreNode loc)
	{
		if (ScheduleUtility.isMarkedForIgnore(loc))
			return Boolean.TRUE;
		return null;
	}
}
