/*
 * Keeps the chain of multiblocks stepped into from a root logic block as a stack whose top is
 * index 0 and whose root entry, with no multiblock, sits last. stepIntoMultiblock pushes a
 * descendant for the entered multiblock's inner logic block, and stepOutOfMultiblock pops the top,
 * so the current logic block and multiblock are always read from index 0. Lookups walk from the
 * top down and compare logic blocks by identity. getAncestry and generatePath turn the chain
 * around so that it runs from the root outward.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiblockHeritageStack
{
    private List<MultiblockDescendant> descendants = new ArrayList<MultiblockDescendant>();

    public MultiblockHeritageStack( LogicBlock logicBlock )
    {
        descendants.add( 0, new MultiblockDescendant( logicBlock ) );
    }

    /**
     * Shares the same descendant objects with the source stack, but later pushes and pops on
     * either stack leave the other's list unchanged.
     */
    public MultiblockHeritageStack( MultiblockHeritageStack heritageToCopy )
    {
        copy( heritageToCopy );
    }

    private void copy( MultiblockHeritageStack heritageToCopy )
    {
        descendants.clear();
        Iterator<MultiblockDescendant> iterator = heritageToCopy.descendants.iterator();

        while( iterator.hasNext() )
        {
            MultiblockDescendant descendant = iterator.next();
            descendants.add( descendant );
        }
    }

    public void stepIntoMultiblock( Multiblock multiblock )
    {
        descendants.add( 0, new MultiblockDescendant( multiblock ) );
    }

    public Iterator<MultiblockDescendant> iterator()
    {
        return descendants.iterator();
    }

    public void stepOutOfMultiblock()
    {
        descendants.remove( 0 );
    }

    public LogicBlock getCurrentLogicBlock()
    {
        MultiblockDescendant descendant = getLastDescendant();

        if( descendant == null )
            return null;

        return descendant.getLogicBlock();
    }

    public Multiblock getCurrentMultiblock()
    {
        MultiblockDescendant descendant = getLastDescendant();

        if( descendant == null )
        {
            return null;
        }

        return descendant.getMultiblockParentOfLogicBlock();
    }

    private MultiblockDescendant getLastDescendant()
    {
        if( descendants.isEmpty() )
            return null;

        return descendants.get( 0 );
    }

    /**
     * Walks from the top down and remembers the multiblock of the entry above, so the result is
     * the multiblock entered from the given logic block. With [mb2's block, mb1's block, root],
     * asking for mb1's block returns mb2 and asking for the root returns mb1. Asking for the top
     * block, or for a block not on the stack, returns null.
     */
    public Multiblock getMultiblockInLogicBlock( LogicBlock logicBlock )
    {
        MultiblockDescendant descendant = null;

        Multiblock previousMultiblock = null;

        Multiblock multiblock = null;

        Iterator<MultiblockDescendant> iterator = descendants.iterator();
        while( iterator.hasNext() && multiblock == null )
        {
            descendant = iterator.next();
            if( descendant.getLogicBlock() == logicBlock )
            {
                multiblock = previousMultiblock;
            }
            else
            {
                previousMultiblock = descendant.getMultiblockParentOfLogicBlock();
                descendant = null;
            }
        }

        return multiblock;
    }

    private MultiblockDescendant getDescendantWithParentLogicBlock( LogicBlock logicBlock )
    {
        MultiblockDescendant descendant = null;

        Iterator<MultiblockDescendant> iterator = descendants.iterator();

        while( iterator.hasNext() && descendant == null )
        {
            descendant = iterator.next();
            if( descendant.getLogicBlock() != logicBlock )
            {
                descendant = null;
            }
        }
        return descendant;
    }

    public boolean contains( Multiblock multiblock )
    {
        return getDescendantWithParentLogicBlock( multiblock.getLogicBlock() )  != null;
    }

    public boolean contains( LogicBlock logicBlock )
    {
        return getDescendantWithParentLogicBlock( logicBlock ) != null;
    }

    /**
     * True while at least one multiblock is entered above the root entry.
     */
    public boolean canStepUp()
    {
        return ( descendants.size() > 1 );
    }

    public List<Multiblock> getAncestry()
    {
        List<Multiblock> ancestors = new ArrayList<Multiblock>();
        Iterator<MultiblockDescendant> iterator = descendants.iterator();


        while( iterator.hasNext() )
        {
            MultiblockDescendant multiblockDescendant = iterator.next();
            // Inserting at the front reverses the order, so the root's null multiblock comes
            // first; for [mb2, mb1, root] the result is [null, mb1, mb2].
            ancestors.add( 0, multiblockDescendant.getMultiblockParentOfLogicBlock() );
        }

        return ancestors;
    }

    public String generatePath( boolean appendLastSlash )
    {
        // A lone root entry has no multiblock names to print.
        if( descendants.size() == 1 )
            return "";

        StringBuilder builder = new StringBuilder();

        // Starts one entry above the root and runs toward the top, so outer multiblocks come
        // first. With mb1 named "a" holding mb2 named "b", the path is "a\b\".
        for( int index = descendants.size()-2; index >= 0; --index )
        {
            MultiblockDescendant multiblockDescendant = descendants.get( index );
            Multiblock multiblock = multiblockDescendant.getMultiblockParentOfLogicBlock();
            builder.append( multiblock.getReferenceName() ).append( '\\' );
        }

        // Drops the trailing backslash, which gives "a\b" in the same example.
        if( ! appendLastSlash )
            builder.deleteCharAt( builder.length() - 1 );

        return builder.toString();
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;

        MultiblockHeritageStack that = (MultiblockHeritageStack) o;

        // List equality is ordered, so two stacks match only if they hold equal descendants at the
        // same depths.
        if( descendants != null ? !descendants.equals( that.descendants ) : that.descendants != null )
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return descendants != null ? descendants.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        Iterator<MultiblockDescendant> iterator = descendants.iterator();
        while( iterator.hasNext() )
        {
            MultiblockDescendant multiblockDescendant = iterator.next();
            builder.append( multiblockDescendant.toString() );
            if( iterator.hasNext() )
            {
                builder.append( ", " );
            }
        }

        return builder.toString();
    }
}
