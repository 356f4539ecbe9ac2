/*
 * Exposes a schedule group node as a group aspect that lists its members as locations. A
 * ScheduleGroupBase built on the node's session supplies either the direct members or the exploded
 * members. Each member is converted into a location in the same tree, restricted to the location
 * kinds allowed for that list. getAffectedEquipment works from the exploded members, replacing
 * each area with the equipment found by visiting it and keeping every other member as it is.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.aspect.Group;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.addonsupport.access.util.LocationSort;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.ScheduleGroupBase;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GroupImpl extends AspectBase implements Group
{
    /**
     * Direct members may be areas, equipment or nested groups.
     */
    private static final LocationDefinition[] ALL_MEMBER_DEFINITIONS = {LocationDefinition.areaType, LocationDefinition.equipmentType, LocationDefinition.groupType};
    /**
     * Exploded members may be only areas or equipment; a conversion that yields null is dropped in
     * getExplodedMembers.
     */
    private static final LocationDefinition[] EXPLODED_MEMBER_DEFINITIONS = {LocationDefinition.areaType, LocationDefinition.equipmentType};

    public GroupImpl()
    {
    }

    private GroupImpl(Context context, LocationBase location)
    {
        super(context, location);
    }

    @NotNull
    @Override
    public List<Location> getMembers()
    {
        // A new ScheduleGroupBase is created on each call from the node's session.
        ScheduleGroupBase base = new ScheduleGroupBase(location.getNode().getSession());
        List<CoreNode> members = base.getMembers(location.getNode());
        List<Location> results = new ArrayList<Location>(members.size());

        for (CoreNode member : members)
            results.add(LocationDefinition.toLocation(context, (TreeBase) location.getTree(), member, ALL_MEMBER_DEFINITIONS));

        return results;
    }

    @NotNull
    @Override
    public List<Location> getExplodedMembers()
    {
        ScheduleGroupBase base = new ScheduleGroupBase(location.getNode().getSession());
        List<CoreNode> members = base.getExplodedMembers(location.getNode());
        List<Location> results = new ArrayList<Location>(members.size());

        Location memberLoc;
        for (CoreNode member : members)
        {
            memberLoc = LocationDefinition.toLocation(context, (TreeBase) location.getTree(), member, EXPLODED_MEMBER_DEFINITIONS);
            if (memberLoc != null)
                results.add(memberLoc);
        }

        return results;
    }

    @NotNull
    @Override
    public List<Location> getAffectedEquipment()
    {
        List<Location> results = new ArrayList<Location>();
        // Areas are expanded into the equipment visited under them, and an area with no equipment
        // adds nothing. There is no de-duplication, so equipment that is both a member and inside
        // a member area appears twice.
        List<Location> members =  getExplodedMembers();
        for (Location member : members )
        {
            if (member.getType() == LocationType.Area)
               addContainedEquipment(member, results);
            else
                results.add(member);
        }
         return results;
    }

    private void addContainedEquipment(Location area, final List<Location> results )
 {
    // Only the equipment callback is overridden, and results follow the visitor's unsorted
    // traversal order.
    SystemAccessImpl.visitInternal(area, LocationSort.UNSORTED, new Visitor()
    {
        @Override
        public void visitEquipment(Location eq)
        {
            results.add(eq);
        }
    });
 }


    @Override
    public GroupImpl makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();
        // Only visibility is checked; the node type is not tested here.
        return isVisible(node) ? new GroupImpl(context, fromLocation) : null;
    }
}
