package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.xml.sax.SAXException;

/**
 * Lists the schedule groups a node belongs to, as "list" named "groups" with one "list-item"
 * holding a location reference per group. Every group listed is also remembered in groupSet, so
 * the schedule instance request can report the groups' own schedules afterwards.
 */
class GroupListSubRequest extends SubRequest
{
    /** The groups listed so far (iterating it while more are added is safe). */
    final Set<CoreNode> groupSet = new CopyOnWriteArraySet<CoreNode>();

    public GroupListSubRequest(Request parent)
    {
        super(parent);
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        CoreNode target = (CoreNode) targetObject;
        List<CoreNode> groups = new ScheduleGroupBase(target.getSession()).getGroupsContaining(target);
        // No groups means nothing is written, not even an empty "groups" list.
        if (groups == null || groups.isEmpty())
            return;
        Context.DeferredWriteData list = context.writeDeferredItem(null, "list", "groups");
        for (CoreNode group : groups)
        {
            // The group is remembered before its item is written, so groupSet holds every listed
            // group. Being a set, a group listed for several nodes is kept once.
            groupSet.add(group);
            Context.DeferredWriteData item = context.writeDeferredItem(null, "list-item", null);
            context.writeLocationItem("group", group);
            context.endDeferredItem(item);
        }
        context.endDeferredItem(list);
    }
}
