/*
 * Creates and removes groups on a logic list and keeps nested multiblock contents in step. group
 * widens the requested items to everything overlapping their combined bounds and rejects the
 * request if any of those items already belongs to a group. It then adds one new Group, locks the
 * contents of any multiblocks inside it, records a GroupingMemento and asks for a repaint of the
 * group's area. ungroup finds every group touching the given items, removes them, unlocks their
 * multiblocks, records an UngroupingMemento and repaints their combined area. Both return without
 * change on a list flagged fully grouped.
 */
package com.callazo.logicbuilder.foundation.group;

import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegionSmarter;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Service responsible for grouping and ungrouping operations in the logic editor.
 */
public class GroupingService
{
    public void group( LogicList destinationList, LogicList thingsToGroup, UndoList undoList, EditorInteraction interaction, Modifiable modifiable )
            throws OverlappingGroupsException
    {
        // A list flagged fully grouped, which is how groupMultiblocks leaves the contents of a
        // grouped multiblock, is not regrouped here.
        if( thingsToGroup.isEmpty() || destinationList.getGroupings().isLogicFullyGrouped() )
        {
            return;
        }

        // From here on the widened set is used, both for the overlap check and for the new group.
        thingsToGroup = collectionEverythingWithinBounds( destinationList, thingsToGroup );

        Groupings groupings = destinationList.getGroupings();
        // Throws before anything is changed, so a rejected request leaves the groupings, undo list
        // and modified flag untouched.
        verifyNotAlreadyGrouped( thingsToGroup, groupings );

        Group group = new Group( thingsToGroup );
        groupings.addGroup( group );
        // Each multiblock among the new members has its inner list replaced by one group of
        // everything, recursively.
        groupMultiblocks( thingsToGroup.getMicroblocks() );

        undoList.add( new GroupingMemento( List.of( group ), destinationList ) );
        modifiable.setModified( true, Modifiable.PROPERTY_CHANGE );

        // Only the new group's visual bounds need repainting.
        DirtyRegion dirtyRegion = new RectangularDirtyRegion( group.getVisualBounds() );
        interaction.needsRepainting( dirtyRegion );
    }

    private LogicList collectionEverythingWithinBounds( LogicList destinationList, LogicList thingsToGroup )
    {
        // anything that intersects the smallest bounds of the group should be included,
        // so if a wire or something is not in the group but is in the smallest bounds then it should now be part of the group.
        Items working = new Items( destinationList );
        // working holds only the destination items not already requested, so the search below only
        // ever adds new candidates.
        working.remove( thingsToGroup );

        Items boundItems = new Items( thingsToGroup );

        // adding items can make the bounds bigger, so keep checking until the bounds stop growing
        Rectangle bounds = boundItems.calculateSmallestRectangle();
        // Each pass adds every remaining item whose bounds intersect the current rectangle; if a
        // wire reaching to x = 300 joins a group whose rectangle ends at x = 200, the width grows
        // and the next pass checks items in the larger area.
        while( true )
        {
            // The sets ignore items already added, so finding the same item again on a later pass
            // is harmless.
            boundItems.microblocks.addAll( getItemsWithinBounds( working.microblocks, bounds ) );
            boundItems.wires.addAll( getItemsWithinBounds( working.wires, bounds ) );
            boundItems.labels.addAll( getItemsWithinBounds( working.labels, bounds ) );
            boundItems.figures.addAll( getItemsWithinBounds( working.figures, bounds ) );

            Rectangle newBounds = boundItems.calculateSmallestRectangle();
            // A pass that moves the rectangle without widening either dimension also ends the
            // loop.
            boolean doAgain = newBounds.width > bounds.width || newBounds.height > bounds.height;
            if( doAgain )
            {
                bounds = newBounds;
            }
            else
            {
                break;
            }
        }

        LogicListInstance results = new LogicListInstance();
        // Copies the sets into lists, whose order follows HashSet iteration, not the order in the
        // destination list.
        results.addMicroblocks( new ArrayList<>( boundItems.microblocks ) );
        results.addWires( new ArrayList<>( boundItems.wires ) );
        results.addLabels( new ArrayList<>( boundItems.labels ) );
        results.addFigures( new ArrayList<>( boundItems.figures ) );
        return results;
    }

    private void verifyNotAlreadyGrouped( LogicList thingsToGroup, Groupings groupings ) throws OverlappingGroupsException
    {
        // Any group sharing even one item with the widened set counts as an overlap.
        List<Group> groups = groupings.getGroups( thingsToGroup );
        if( !groups.isEmpty() )
        {
            throw new OverlappingGroupsException();
        }
    }

    private <T extends Boundable> List<T> getItemsWithinBounds( Collection<T> items, final Rectangle bounds )
    {
        // An item whose bounds only partly overlap the rectangle is still taken in.
        return items.stream().filter( i -> i.getBounds().intersects( bounds ) ).collect( Collectors.toList() );
    }

    public void ungroup( LogicList destinationList, LogicList thingsToUngroup, UndoList undoList, EditorInteraction interaction, Modifiable modifiable )
    {
        Groupings groupings = destinationList.getGroupings();
        if( groupings.isLogicFullyGrouped() )
        {
            return;
        }

        // Any group holding at least one of the items is removed whole, even if only part of it
        // was given.
        List<Group> groups = groupings.getGroups( thingsToUngroup );
        if( groups.isEmpty() )
        {
            return;
        }

        // Collects the visual bounds of each removed group so one repaint request covers all of
        // them.
        RectangularDirtyRegionSmarter dirtyRegion = new RectangularDirtyRegionSmarter();
        for( Group group : groups )
        {
            destinationList.getGroupings().removeGroup( group );
            ungroupMultiblocks( group.getMicroblocks() );

            dirtyRegion.add( group.getVisualBounds() );
        }

        undoList.add( new UngroupingMemento( groups, destinationList ) );
        modifiable.setModified( true, Modifiable.PROPERTY_CHANGE );
        interaction.needsRepainting( dirtyRegion );
    }

    /**
     * Static and package-private so both mementos can reapply it when undoing or redoing.
     */
    static void groupMultiblocks( List<Microblock> microblocks )
    {
        for( Microblock microblock : microblocks )
        {
            if( microblock.isMultiblock() )
            {
                Multiblock multiblock = ( Multiblock ) microblock;
                LogicList logicList = multiblock.getLogicBlock().getLogicList();

                Groupings groupings = logicList.getGroupings();
                // Existing groups inside the multiblock are discarded and replaced by a single
                // group of its entire list, then the flag is set so group and ungroup leave that
                // list alone.
                groupings.removeAllGroups();

                groupings.addGroup( new Group( logicList ) );
                groupings.setLogicFullyGrouped( true );

                // go through the child list to see if there are other nested multi-blocks to also group.
                groupMultiblocks( logicList.getMicroblocks() );
            }
        }
    }

    static void ungroupMultiblocks( List<Microblock> microblocks )
    {
        for( Microblock microblock : microblocks )
        {
            if( microblock.isMultiblock() )
            {
                Multiblock multiblock = ( Multiblock ) microblock;
                LogicList logicList = multiblock.getLogicBlock().getLogicList();

                Groupings groupings = logicList.getGroupings();
                groupings.removeAllGroups();
                // Clears the flag as well as the groups, so the inner list can be grouped on its
                // own again.
                groupings.setLogicFullyGrouped( false );

                // go through the child list to see if there are other nested multi-blocks to also ungroup.
                ungroupMultiblocks( logicList.getMicroblocks() );
            }
        }
    }

    /**
     * Working sets of each item type, used only while widening a grouping request; membership
     * relies on the items' equals and hashCode.
     */
    private static class Items
    {
        private final Set<Microblock> microblocks = new HashSet<>();
        private final Set<Wire> wires = new HashSet<>();
        private final Set<Label> labels = new HashSet<>();
        private final Set<Figure> figures = new HashSet<>();

        public Items( LogicList logicList )
        {
            microblocks.addAll( logicList.getMicroblocks() );
            wires.addAll( logicList.getWires() );
            labels.addAll( logicList.getLabels() );
            figures.addAll( logicList.getFigures() );
        }

        public void remove( LogicList logicList )
        {
            microblocks.removeAll( logicList.getMicroblocks() );
            wires.removeAll( logicList.getWires() );
            labels.removeAll( logicList.getLabels() );
            figures.removeAll( logicList.getFigures() );
        }

        public Rectangle calculateSmallestRectangle()
        {
            SmallestRectangle rectangle = new SmallestRectangle();
            for( Microblock microblock : microblocks )
            {
                rectangle.sizeToAccomodate( microblock.getBounds() );
            }

            for( Wire wire : wires )
            {
                rectangle.sizeToAccomodate( wire.getBounds() );
            }

            for( Label label : labels )
            {
                rectangle.sizeToAccomodate( label.getBounds() );
            }

            for( Figure figure : figures )
            {
                rectangle.sizeToAccomodate( figure.getBounds() );
            }
            // The rectangle around all held items, rebuilt from scratch on every call.
            return rectangle.getRectangle();
        }
    }
}
