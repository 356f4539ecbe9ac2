/*
 * Undo record for a grouping. Restoring it removes the recorded groups from the list's groupings
 * and clears the grouping of every multiblock nested in their microblocks. It then pushes an
 * UngroupingMemento so the step can be redone. The two memento types push each other, so undo and
 * redo alternate between them on the same Group objects.
 */
package com.callazo.logicbuilder.foundation.group;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.List;
import java.util.Objects;

/**
 * Represents a grouping operation; restoring it removes the groups again and records the matching ungrouping.
 * It should be put on the stack for undo and redo operations.
 */
public class GroupingMemento implements Memento
{
    private final List<Group> groups;
    private final LogicList logicList;

    public GroupingMemento( List<Group> groups, LogicList logicList )
    {
        this.groups = groups;
        this.logicList = logicList;
    }

    @Override
    public void restore( UndoList undoList, Modifiable modifiable )
    {
        // Removes by equality from the set, so a group that is already absent is simply skipped.
        logicList.getGroupings().removeGroups( groups );
        for( Group group : groups )
        {
            // Nested multiblocks were locked into one group each when the group was made; this
            // clears that state recursively.
            GroupingService.ungroupMultiblocks( group.getMicroblocks() );
        }

        undoList.add( new UngroupingMemento( groups, logicList ) );
        modifiable.setModified( true, Modifiable.PROPERTY_CHANGE );
    }

    @Override
    public String getDescription( LanguageInfo languageInfo )
    {
        return "Exclude from MB count";
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }

        if( !( o instanceof GroupingMemento ) )
        {
            return false;
        }
        GroupingMemento that = ( GroupingMemento ) o;
        // Two mementos are equal when they hold equal group lists for an equal logic list,
        // matching hashCode below.
        return Objects.equals( groups, that.groups ) && Objects.equals( logicList, that.logicList );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( groups, logicList );
    }
}
