/*
 * Undo record for an ungrouping. Restoring it puts the recorded Group objects back into the list's
 * groupings and locks the contents of any multiblocks among their microblocks again. It then
 * pushes a GroupingMemento so the step can be redone. Bounds are not recomputed, so each group
 * keeps the rectangles it last had.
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
 * Represents an ungrouping operation; restoring it adds the groups back and records the matching grouping.
 * It should be put on the stack for undo and redo operations.
 */
public class UngroupingMemento implements Memento
{
    private final List<Group> groups;
    private final LogicList logicList;

    public UngroupingMemento( List<Group> groups, LogicList logicList )
    {
        this.groups = groups;
        this.logicList = logicList;
    }

    @Override
    public void restore( UndoList undoList, Modifiable modifiable )
    {
        Groupings groupings = logicList.getGroupings();
        for( Group group : groups )
        {
            // Adding to the set ignores a group already present, so a repeated restore does not
            // duplicate it.
            groupings.addGroup( group );
            // Each nested multiblock's list is replaced by one group of everything and flagged
            // fully grouped, recursively.
            GroupingService.groupMultiblocks( group.getMicroblocks() );
        }

        undoList.add( new GroupingMemento( groups, logicList ) );
        modifiable.setModified( true, Modifiable.PROPERTY_CHANGE );
    }

    @Override
    public String getDescription( LanguageInfo languageInfo )
    {
        return "Include in MB count";
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }

        if( !( o instanceof UngroupingMemento ) )
        {
            return false;
        }

        UngroupingMemento that = ( UngroupingMemento ) o;
        // Equality rests on equal group lists and equal logic lists, matching hashCode below.
        return Objects.equals( groups, that.groups ) && Objects.equals( logicList, that.logicList );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( groups, logicList );
    }
}
