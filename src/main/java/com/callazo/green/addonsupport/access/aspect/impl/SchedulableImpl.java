/*
 * Lists, looks up, adds and deletes the schedules defined at one location, and finds the schedule
 * groups that contain that location. Additions and deletions share one sequence: get the location
 * node for write, check privileges, change the schedule through the protected hook methods, then
 * register the change with CommitHandler under the category's reference name. A no-argument
 * instance carries only a LocationHelper; makeAspect and cloneFor return new instances bound to a
 * context and a location. Core failures of type CJException are rethrown as
 * CoreIntegrityException, and unsupported templates are rethrown as IllegalArgumentException.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.Schedulable;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.GrpTree;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationHelper;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.addonsupport.access.schedule.Schedule;
import com.callazo.green.addonsupport.access.schedule.ScheduleCategory;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.impl.CommitHandler;
import com.callazo.green.addonsupport.access.schedule.impl.LookupString;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleCategoryImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleTemplateImpl;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation for Schedulable aspect.
 */
public class SchedulableImpl extends AspectBase implements Schedulable
{
    /**
     * Converts group nodes to locations in getContainingScheduleGroups; it is final and set once
     * by each constructor.
     */
    private final LocationHelper locationHelper;

    /**
     * This instance has no context or location of its own, but makeAspect reads only isVisible
     * from it and returns a new bound instance, so it can act as the factory.
     */
    public SchedulableImpl()
    {
        locationHelper = new LocationHelper();
    }

    public SchedulableImpl(Context context, LocationBase location) {
        this(context, location, new LocationHelper());
    }

    /**
     * Lets a caller supply the LocationHelper instead of the default one made by the two-argument
     * constructor.
     */
    public SchedulableImpl(Context context, LocationBase location, LocationHelper locationHelper) {
        super(context, location);
        this.locationHelper = locationHelper;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> List<Schedule<T>> getSchedules(@NotNull final ScheduleCategory<T> category)
    {
        // The read check comes before any core node is touched; the category must be a
        // ScheduleCategoryImpl, or the cast throws ClassCastException.
        context.ensureRead();
        ScheduleCategoryImpl<T> catImpl = (ScheduleCategoryImpl<T>) category;
        List<CoreNode> schedNodes = ScheduleUtility.getSchedulesForNode(location.getNode(), catImpl.getCoreCategoryObject());
        // A null result from ScheduleUtility means no schedules, and it becomes an empty list
        // rather than a null.
        if (schedNodes == null)
            return Collections.emptyList();
        List<Schedule<T>> results = new ArrayList<Schedule<T>>(schedNodes.size());
        // nodes of type 23 are skipped
        for (CoreNode node : schedNodes)
            if (node.getNodeType() != 23)
                results.add(new ScheduleImpl<T>(context, catImpl, node));
        // Callers get a read-only view, so they can't add to or remove from the wrapped list.
        return Collections.unmodifiableList(results);
    }

    @NotNull
    public Schedule<?> lookupSchedule(String lookupString) throws UnresolvableException
    {
        // The schedule node's grandparent is taken as its owning location, as findScheduleLocation
        // also does; a schedule owned by another location is refused even when the string
        // resolves.
        CoreScheduleNode node = (CoreScheduleNode) LookupString.getNode(lookupString, context.getSession());
        if (node.getParent().getParent().getDbid() != location.getNode().getDbid())
            throw new UnresolvableException("Can't resolve schedule of location from lookup string of: " + lookupString);
        ScheduleCategoryImpl<Object> catImpl;
        try
        {
            // A missing category node surfaces as CoreNotFoundException and is rethrown as
            // UnresolvableException, so callers handle only one failure type.
            catImpl = new ScheduleCategoryImpl<Object>(context, node.getCategoryNode());
        } catch (CoreNotFoundException e)
        {
            throw new UnresolvableException("Can't find category of resolved schedule using lookup string of: " + lookupString);
        }
        return new ScheduleImpl<Object>(context, catImpl, node);
    }

    /**
     * Overridable step that turns the template into core schedule data and attaches it under the
     * location node.
     */
    protected CoreScheduleNode addSchedule(CoreNode locationNode, @NotNull ScheduleTemplate template) throws CJException
    {
        com.callazo.green.core.sched.Schedule data = ((ScheduleTemplateImpl<?>) template).getScheduleForAdd();
        return ScheduleUtility.addSchedule(locationNode, data);
    }

    /**
     * Overridable factory, so a subclass can return its own Schedule wrapper for a new node.
     */
    protected <T> Schedule<T> createScheduleImpl(ScheduleCategoryImpl<T> category, CoreNode schedNode)
    {
        return new ScheduleImpl<T>(context, category, schedNode);
    }

    @NotNull
    public <T> Schedule<T> addSchedule(@NotNull ScheduleTemplate<T> template) throws IllegalArgumentException, WritePrivilegeException
    {
        try
        {
            // Getting the node for write comes before the privilege check, so the check runs
            // against the node that will be changed.
            CoreNode locationNode = location.getNodeForWrite();
            checkWritePrivileges(locationNode);
            CoreScheduleNode schedNode = addSchedule(locationNode, template);
            // Registration happens only after the node was added; if the add throws, no change is
            // recorded.
            CommitHandler.registerScheduleChange(context, locationNode, template.getCategory().getReferenceName());
            return this.createScheduleImpl((ScheduleCategoryImpl<T>) template.getCategory(), schedNode);
        }
        catch (UnsupportedOperationException e)
        {
            // An UnsupportedOperationException from the template or the core layer means the
            // template can't be added here, so it reaches the caller as IllegalArgumentException
            // with the same message.
            throw new IllegalArgumentException(e.getMessage(), e);
        } 
        catch (CJException e)
        {
            throw new CoreIntegrityException("Unexpected error adding schedule to " + location, e);
        }
    }

    /**
     * Node type 31 is checked through the schedule group rules; every other node type needs
     * functional privilege 202; either failure throws the same message with the node path.
     */
    private void checkWritePrivileges(CoreNode locationNode) throws WritePrivilegeException {
        if (locationNode.getNodeType()==31) {
            if (!ScheduleGroupBase.canModifyGroup(locationNode, null)) {
                throw new WritePrivilegeException("Insufficient privileges to maintain schedules at '" + locationNode.getPath()+"'");
            }
        }
        else if(!locationNode.hasFuncPriv(202)) {
            throw new WritePrivilegeException("Insufficient privileges to maintain schedules at '" + locationNode.getPath()+"'");
        }
    }

    /**
     * Overridable step that gets the writable core node behind a ScheduleImpl; other Schedule
     * types fail the cast.
     */
    protected CoreScheduleNode getScheduleNode(@NotNull Schedule schedule) throws CJException, WritePrivilegeException
    {
        return ((ScheduleImpl<?>) schedule).getTemplateStrategy().getNodeForWrite();
    }

    protected void deleteSchedule(CoreScheduleNode schedNode) throws CJException
    {
        ScheduleUtility.deleteSchedule(schedNode);
    }

    /**
     * Owning location is the grandparent of the schedule node.
     */
    protected CoreNode findScheduleLocation(CoreScheduleNode schedNode)
    {
        return schedNode.getParent().getParent();
    }

    public void deleteSchedule(@NotNull Schedule schedule) throws IllegalArgumentException, WritePrivilegeException
    {
        try
        {
            CoreNode locationNode = location.getNodeForWrite();
            checkWritePrivileges(locationNode);
            CoreScheduleNode schedNode = getScheduleNode(schedule);
            // The comparison is by object identity, so the schedule's owner must be the same node
            // object that getNodeForWrite returned.
            if (findScheduleLocation(schedNode) != locationNode)
                throw new IllegalArgumentException("the given schedule is not defined at the current location (" + location + ")");
            deleteSchedule(schedNode);
            // The change is recorded only after the delete succeeds.
            CommitHandler.registerScheduleChange(context, locationNode, schedule.getCategory().getReferenceName());
        }
         catch (CJException e)
        {
            throw new CoreIntegrityException("Unexpected error deleting schedule",e);
        }
    }

    @Override
    public AspectBase makeAspect(final Context context, final LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();
        // No aspect is made when the node isn't visible, or when it is in category 8192 and the
        // cache reports no schedulable nodes for it.
        if (!isVisible(node) || (node.isInCategory(8192) && !ScheduleUtility.SchedCatCache.hasSchedulableNodes(node, null)))
            return null;
        else
            return new SchedulableImpl(context, fromLocation);
    }

    @Override
    public SchedulableImpl cloneFor(EquipmentImpl impl) {
        // Keeps this context and moves the location to the given equipment.
        return new SchedulableImpl(context, location.translateToNewEquipment(impl));
    }

    @NotNull
    public List<Schedulable> getContainingScheduleGroups() {
        // Builds the group tree and group lookup for this location's session and delegates to the
        // three-argument overload.
        try {
            GrpTree grpTree = new GrpTree(new SystemAccessImpl(context));
            ScheduleGroupBase scheduleGroupBase = new ScheduleGroupBase(location.getNode().getSession());
            return getContainingScheduleGroups(grpTree, scheduleGroupBase, location);

        } catch (UnresolvableException e) {
            // If resolution fails, the caller gets an empty read-only list instead of an
            // exception.
            return Collections.unmodifiableList(new ArrayList<Schedulable>());
        }
    }

    @NotNull
    public List<Schedulable> getContainingScheduleGroups(GrpTree grpTree, ScheduleGroupBase scheduleGroupBase, LocationBase locationBase) {
        List<Schedulable> containingScheduleGroups = new ArrayList<Schedulable>();

        List<CoreNode> groupsIn = scheduleGroupBase.getGroupsContaining(locationBase.getNode());
        for (CoreNode groupIn : groupsIn) {
            // Only groups in tree 4 are kept; each is turned into a location, and groups whose
            // location has no Schedulable aspect are skipped without error.
            if (groupIn.isInTree(4)) {
                Location location = locationHelper.toAnyLocation(context, grpTree, groupIn);
                try {
                    containingScheduleGroups.add(location.getAspect(Schedulable.class));
                } catch (NoSuchAspectException ignored) {
                }
            }
        }

        return Collections.unmodifiableList(containingScheduleGroups);
    }
}
