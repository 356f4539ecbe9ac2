/*
 * Pairs a logic block with the multiblock that holds it, or with no multiblock for the root logic
 * block at the base of a heritage stack. Equality and hashing use both fields, so two descendants
 * match only when their logic blocks and their multiblocks are each equal or both null.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.Multiblock;

public class MultiblockDescendant
{
    private Multiblock multiblockParentOfLogicBlock;
    private LogicBlock logicBlock;

    public MultiblockDescendant( Multiblock multiblock )
    {
        multiblockParentOfLogicBlock = multiblock;
        logicBlock = multiblock.getLogicBlock();
    }

    /**
     * Leaves the multiblock null; MultiblockHeritageStack uses this form only for its root entry.
     */
    public MultiblockDescendant( LogicBlock parentLogicBlock )
    {
        logicBlock = parentLogicBlock;
    }

    public Multiblock getMultiblockParentOfLogicBlock()
    {
        return multiblockParentOfLogicBlock;
    }

    public LogicBlock getLogicBlock()
    {
        return logicBlock;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;

        MultiblockDescendant that = (MultiblockDescendant) o;

        if( logicBlock != null ? !logicBlock.equals( that.logicBlock ) : that.logicBlock != null )
            return false;
        if( multiblockParentOfLogicBlock != null ? !multiblockParentOfLogicBlock.equals( that.multiblockParentOfLogicBlock ) : that.multiblockParentOfLogicBlock != null )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = multiblockParentOfLogicBlock != null ? multiblockParentOfLogicBlock.hashCode() : 0;
        result = 31 * result + ( logicBlock != null ? logicBlock.hashCode() : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        // Root entries print only the logic block's identity hash in hex; other entries put the
        // multiblock's own text in front of it, with no separator between the two.
        if( multiblockParentOfLogicBlock == null)
        {
            return "logicBlock:@" + Integer.toHexString( logicBlock.hashCode() );
        }
        else
        {
            return multiblockParentOfLogicBlock + "logicBlock:@" + Integer.toHexString( logicBlock.hashCode() );
        }
    }
}
