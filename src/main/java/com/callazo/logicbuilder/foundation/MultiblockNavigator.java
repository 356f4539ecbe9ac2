/*
 * Tracks which multiblocks a user has entered, starting from a control program's top logic block,
 * and keeps a caller-supplied user data object for each level. The path is a list with the
 * innermost level at index 0 and the root level last, and currentMicroblockDescendant holds the
 * innermost level between calls. Stepping in pushes a level only for a multiblock in the current
 * logic block's list. Stepping out pops one level and has the multiblock shape service refresh the
 * receptacles of the multiblock just left against the logic list that holds it.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiblockNavigator
{
    private MultiblockShapeService multiblockShapeService;
    private ControlProgram controlProgram;
    private List<MicroblockDescendantWithUserData> descendants = new ArrayList<MicroblockDescendantWithUserData>();
    private MicroblockDescendantWithUserData currentMicroblockDescendant;

    public MultiblockNavigator( ControlProgram controlProgram, ServiceDirector serviceDirector, Object userData )
    {
        this.controlProgram = controlProgram;
        // The root level has no multiblock; a null multiblock is what marks the root for the
        // step-out methods.
        currentMicroblockDescendant = new MicroblockDescendantWithUserData( controlProgram.getLogicBlock(), userData );
        descendants.add( currentMicroblockDescendant );
        multiblockShapeService = serviceDirector.getService( MultiblockShapeService.class );
    }

    /**
     * Declared as an inner class, so the navigator reads each level's private userData field
     * directly.
     */
    public class MicroblockDescendantWithUserData
    {
        private Object userData;

        private Multiblock multiblock;
        private LogicBlock logicBlock;

        public MicroblockDescendantWithUserData( Multiblock multiblock, Object userData )
        {
            this.multiblock = multiblock;
            logicBlock = multiblock.getLogicBlock();
            this.userData = userData;
        }

        public MicroblockDescendantWithUserData( LogicBlock parentLogicBlock, Object userData )
        {
            logicBlock = parentLogicBlock;
            this.userData = userData;
        }

        public Multiblock getMultiblock()
        {
            return multiblock;
        }

        public LogicBlock getLogicBlock()
        {
            return logicBlock;
        }
    }


    public void stepIntoMultiblock( Multiblock multiblock, Object userData )
    {
        // only multiblocks within the current logic block can be entered
        if( ! currentMicroblockDescendant.getLogicBlock().getLogicList().getMultiblocks().contains( multiblock ) )
        {
            return;
        }

        currentMicroblockDescendant = new MicroblockDescendantWithUserData( multiblock, userData );
        descendants.add( 0, currentMicroblockDescendant );
    }

    public boolean stepOutOfMultiblock( ValueSetIdentifier valueSetIdentifier, LanguageInfo languageInfo )
    {
        if( currentMicroblockDescendant.getMultiblock() == null )
            return false;

        // Popping first makes getCurrentLogicBlock return the logic block that contains the
        // multiblock being left, while currentMicroblockDescendant still holds that multiblock for
        // the refresh. Only after the refresh does it move to the new top.
        descendants.remove( 0 );
        LogicBlock logicBlockContainingMultiblock = getCurrentLogicBlock();
        if( logicBlockContainingMultiblock == null )
        {
            logicBlockContainingMultiblock = controlProgram.getLogicBlock();
        }
        multiblockShapeService.refreshReceptacles( currentMicroblockDescendant.getMultiblock(), logicBlockContainingMultiblock.getLogicList(), controlProgram, valueSetIdentifier );
        currentMicroblockDescendant = getLastDescendant();

        return true;
    }

    public Object stepOutToMultiblock( Multiblock destinationMultiblock, ValueSetIdentifier valueSetIdentifier, LanguageInfo languageInfo )
    {
        // Returns null without moving when the navigator is already at the destination, when it is
        // at the root, or when the destination's logic block is not on the path.
        if( currentMicroblockDescendant.getMultiblock() == destinationMultiblock || currentMicroblockDescendant.getMultiblock() == null )
        {
            return null;
        }

        if( ! containsAncestor( destinationMultiblock ) )
        {
            return null;
        }

        // Pops one level at a time so that each exited multiblock gets its receptacles refreshed.
        // From root, A, B, C, stepping out to A pops C and then B, and returns A's user data.
        while( currentMicroblockDescendant.getMultiblock() != destinationMultiblock )
        {
            stepOutOfMultiblock( valueSetIdentifier, languageInfo );
        }
        return currentMicroblockDescendant.userData;
    }

    public Object stepOutToControlProgram( ValueSetIdentifier valueSetIdentifier, LanguageInfo languageInfo )
    {
        // Repeats until stepOutOfMultiblock reports false at the root, then returns the root's
        // user data.
        boolean keepSteppingOut = stepOutOfMultiblock( valueSetIdentifier, languageInfo );
        while( keepSteppingOut )
        {
            keepSteppingOut = stepOutOfMultiblock( valueSetIdentifier, languageInfo );
        }
        return currentMicroblockDescendant.userData;
    }

    public Multiblock getCurrentMultiblock()
    {
        return currentMicroblockDescendant.getMultiblock();
    }

    public Object getCurrentUserData()
    {
        return currentMicroblockDescendant.userData;
    }

    public LogicBlock getCurrentLogicBlock()
    {
        MicroblockDescendantWithUserData descendant = getLastDescendant();
        return descendant.getLogicBlock();
    }

    private MicroblockDescendantWithUserData getLastDescendant()
    {
        return descendants.get( 0 );
    }

    /**
     * Unlike the heritage stack's method of the same name, this returns the multiblock whose inner
     * logic block is the given one. It returns null for the root block or for a block not on the
     * path, and logic blocks are compared by identity.
     */
    public Multiblock getMultiblockInLogicBlock( LogicBlock logicBlock )
    {
        MicroblockDescendantWithUserData descendant = getDescendantWithParentLogicBlock( logicBlock );
        if( descendant == null )
        {
            return null;
        }
        else
        {
            return descendant.getMultiblock();
        }
    }

    private MicroblockDescendantWithUserData getDescendantWithParentLogicBlock( LogicBlock logicBlock )
    {
        MicroblockDescendantWithUserData descendant = null;

        Iterator<MicroblockDescendantWithUserData> iterator = descendants.iterator();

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

    public boolean containsAncestor( Multiblock multiblock )
    {
        return getDescendantWithParentLogicBlock( multiblock.getLogicBlock() ) != null;
    }

    /**
     * True while any multiblock has been entered above the root level.
     */
    public boolean canStepOut()
    {
        return ( descendants.size() > 1 );
    }

    public List<Multiblock> getAncestry()
    {
        List<Multiblock> ancestors = new ArrayList<Multiblock>();
        Iterator<MicroblockDescendantWithUserData> iterator = descendants.iterator();


        while( iterator.hasNext() )
        {
            MicroblockDescendantWithUserData multiblockDescendant = iterator.next();
            // Front insertion gives root-first order, and removing index 0 drops the root's null
            // entry; for [C, B, A, root] the result is [A, B, C].
            ancestors.add( 0, multiblockDescendant.getMultiblock() );
        }

        ancestors.remove( 0 ); // Remove the root Control Program

        return ancestors;
    }
}
