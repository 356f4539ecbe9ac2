/*
 * Keeps the groups of one logic list in the order they were added, together with a flag that
 * groupMultiblocks sets when the list is the content of a grouped multiblock. Lookups answer
 * whether an item, point or list belongs to any group, and which groups touch a set of items.
 * Painting draws each group in turn. selectEntireGroup widens a selection to the full members of
 * every group it touches.
 */
package com.callazo.logicbuilder.foundation.group;

import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Contains the groups of a logic list and whether its logic is fully grouped, so that any operation can check
 * for and/or modify the current grouping state.
 */
public class Groupings
{
    /**
     * A LinkedHashSet keeps insertion order, so groups paint in the order added and a later group
     * is drawn over an earlier one; adding the same group twice has no effect.
     */
    private final Set<Group> groups = new LinkedHashSet<>();
    private boolean isLogicFullyGrouped = false;

    public Groupings()
    {

    }

    /**
     * Copies the group references only; the new instance starts with the fully grouped flag false
     * whatever the source's flag is.
     */
    public Groupings( Groupings groupings )
    {
        groups.addAll( groupings.groups );
    }

    public void addGroup( Group group )
    {
        groups.add( group );
    }

    public void addGroups( Collection<Group> groups )
    {
        this.groups.addAll( groups );
    }

    public void removeGroup( Group group )
    {
        groups.remove( group );
    }

    public void removeGroups( Collection<Group> groups )
    {
        this.groups.removeAll( groups );
    }

    public void removeAllGroups()
    {
        groups.clear();
    }

    public boolean isLogicFullyGrouped()
    {
        return isLogicFullyGrouped;
    }

    public void setLogicFullyGrouped( boolean logicFullyGrouped )
    {
        isLogicFullyGrouped = logicFullyGrouped;
    }

    public int size()
    {
        return groups.size();
    }

    /**
     * Returns the live set, so changes made through it alter these groupings.
     */
    public Set<Group> getGroups()
    {
        return groups;
    }

    public List<Group> getGroups( LogicList thingsToUngroup )
    {
        if( groups.isEmpty() )
        {
            return List.of();
        }

        // The search below removes items from this working list, so it runs on a separate instance
        // built from the argument.
        LogicList workingList = new LogicListInstance( thingsToUngroup );
        // A set, so a group reached through several items is reported once; the returned list has
        // no particular order.
        Set<Group> results = new HashSet<>();
        findGroupsForType( workingList, results, LogicList::getMicroblocks, Group::contains );
        findGroupsForType( workingList, results, LogicList::getLabels, Group::contains );
        findGroupsForType( workingList, results, LogicList::getWires, Group::contains );
        findGroupsForType( workingList, results, LogicList::getFigures, Group::contains );

        return new ArrayList<>( results );
    }

    private <T> void findGroupsForType( LogicList workingList,
                                        Set<Group> destination,
                                        Function<LogicList, List<T>> itemGetter,
                                        BiPredicate<Group, T> containsChecker )
    {
        // attempt to process and remove every item from the collection, and find the groups that contain those types
        // this is effectively an n squared operation
        while( !itemGetter.apply( workingList ).isEmpty() )
        {
            // Relies on the getter returning the working list's own mutable list; taking the head
            // each time is what lets the loop end.
            T item = itemGetter.apply( workingList ).remove( 0 ); // shrink the list, remove the element!
            // Only the first group holding the item is taken, which is enough while groups share
            // no items, as group() checks before adding one.
            Optional<Group> optional = groups.stream()
                                             .filter( g -> containsChecker.test( g, item ) )
                                             .findFirst();

            if( optional.isPresent() )
            {
                Group group = optional.get();
                destination.add( group );
                // Strips every member of the found group from the working list so its other items
                // are not searched again; with items A, B, C where A and B are in group G, taking
                // A finds G and removes B, leaving only C.
                group.removeFromLogicList( workingList );
            }
        }
    }

    public boolean contains( LogicList logicList )
    {
        return doesContain( logicList, Group::contains );
    }

    public boolean contains( Microblock microblock )
    {
        return doesContain( microblock, Group::contains );
    }

    public boolean contains( Wire wire )
    {
        return doesContain( wire, Group::contains );
    }

    public boolean contains( Label label )
    {
        return doesContain( label, Group::contains );
    }

    public boolean contains( Figure figure )
    {
        return doesContain( figure, Group::contains );
    }

    public boolean contains( Point point )
    {
        // Tests each group's tight bounds, so the padded margin and padlock do not count.
        return doesContain( point, Group::contains );
    }

    private <T> boolean doesContain( T type, BiPredicate<Group, T> tester )
    {
        for( Group group : groups )
        {
            if( tester.test( group, type ) )
            {
                return true;
            }
        }

        return false;
    }

    public void paint( Graphics2D graphics, DirtyRegion dirtyRegion )
    {
        for( Group group : groups )
        {
            group.paint( graphics, dirtyRegion );
        }
    }

    public List<Group> selectEntireGroup( LogicList ownerList, LogicList selectionList )
    {
        // Reads the groups from ownerList's groupings, not from this instance, and looks them up
        // before any members are added to the selection.
        List<Group> groups = ownerList.getGroupings().getGroups( selectionList );
        for( Group group : groups )
        {
            // Adds the missing members of each touched group so the selection holds whole groups.
            group.addToLogicList( selectionList );
        }

        // The selection also records the groups themselves, so later lookups on it find them.
        selectionList.getGroupings().addGroups( groups );

        return groups;
    }

    public void clear()
    {
        groups.clear();
    }

    @Override
    public String toString()
    {
        return groups.size() + " groups";
    }
}
