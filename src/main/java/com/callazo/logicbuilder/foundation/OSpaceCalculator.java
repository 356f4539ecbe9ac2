/*
 * Numbers the output receptacles of a program by execution order and answers which numbers each
 * microblock reads and writes. The constructor walks the execution-order links once and appends
 * every output receptacle of each microblock in turn, so a receptacle's position in
 * receptaclesInExecutionOrder is its index. Input lookups find the receptacle feeding each input,
 * through the microblock's link when it has one and through LinkService otherwise, and map that
 * receptacle to its index. Wire-path lookups return the same source and destination pairs as
 * "microblock/receptacle" text. Any inconsistency is reported as a RuntimeException.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderEditor;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.SourceDestinationPair;
import com.callazo.logicbuilder.foundation.services.LinkService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OSpaceCalculator
{
    private List<Receptacle> receptaclesInExecutionOrder = new ArrayList<Receptacle>();
    private List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderInfo;

    public OSpaceCalculator( List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderInfo )
    {
        this.executionOrderInfo = executionOrderInfo;
        putReceptaclesInExecutionOrder( executionOrderInfo );
    }

    private void putReceptaclesInExecutionOrder( List<DetermineExecutionOrderEditor.MicroblockLink> executionOrderInfo )
    {
        Iterator<DetermineExecutionOrderEditor.MicroblockLink> iterator = executionOrderInfo.iterator();
        while( iterator.hasNext() )
        {
            DetermineExecutionOrderEditor.MicroblockLink microblockLink = iterator.next();
            Iterator<Receptacle> receptacleIterator = microblockLink.getMicroblock().getOutputReceptacles().iterator();
            while( receptacleIterator.hasNext() )
            {
                Receptacle receptacle = receptacleIterator.next();
                // Each receptacle may appear only once, and a second occurrence aborts
                // construction. For links [M1 with outputs a and b, M2 with output c], a, b and c
                // get indices 0, 1 and 2.
                if( receptaclesInExecutionOrder.contains( receptacle ) )
                {
                    throw new RuntimeException( "Internal error: duplicate receptacles in execution order: " + microblockLink.getMicroblock().getReferenceName() + ", " + receptacle.toString() );
                }
                else
                {
                    receptaclesInExecutionOrder.add( receptacle );
                }
            }
        }
    }

    public List<Integer> getInputReceptacleIndices( Microblock microblock )
    {
        List<Integer> inputs = new ArrayList<Integer>();
        DetermineExecutionOrderEditor.MicroblockLink microblockStructure = getMicroblockLink( microblock );

        Receptacle sourceReceptacle;
        for( Receptacle destinationReceptacle : microblock.getInputReceptacles() )
        {
            // A microblock without its own execution-order link takes the first source that
            // LinkService reports for the input.
            if( microblockStructure == null )
            {
                sourceReceptacle = LinkService.findNonMultiblockReceptacleSourceOfLink( destinationReceptacle ).get( 0 );
            }
            else
            {
                sourceReceptacle = microblockStructure.getSourceReceptacle( destinationReceptacle );
            }

            if( sourceReceptacle == null )
                throw new RuntimeException( "Internal error: No source receptacle found for destination receptacle '" + destinationReceptacle + "' on microblock " + microblock.getReferenceName() );

            // With the example indices, an input wired from c yields 2; multiblock receptacles are
            // resolved to their real source inside getReceptacleIndex.
            int index = getReceptacleIndex( sourceReceptacle );
            if( index == -1 )
                throw new RuntimeException( "Internal error: No index found for source receptacle '" + sourceReceptacle + "' on microblock " + microblock.getReferenceName() );

            inputs.add( index );
        }

        return inputs;
    }

    public List<SourceDestinationPair> getSourceDestinationPairs( Microblock microblock )
    {
        List<SourceDestinationPair> sourceDestinationPairs = new ArrayList<SourceDestinationPair>();
        DetermineExecutionOrderEditor.MicroblockLink microblockStructure = getMicroblockLink( microblock );

        Receptacle sourceReceptacle;
        for( Receptacle destinationReceptacle : microblock.getInputReceptacles() )
        {
            if( microblockStructure == null )
            {
                sourceReceptacle = LinkService.findNonMultiblockReceptacleSourceOfLink( destinationReceptacle ).get( 0 );
            }
            else
            {
                sourceReceptacle = microblockStructure.getSourceReceptacle( destinationReceptacle );
            }

            if( sourceReceptacle == null )
                throw new RuntimeException( "Internal error: No source receptacle found for destination receptacle '" + destinationReceptacle + "' on microblock " + microblock.getReferenceName() );

              // The source is used as found, without the multiblock resolution that
              // getReceptacleIndex applies. Each side is written as the microblock reference name,
              // a slash and the receptacle definition reference name, e.g. "and1/out".
              sourceDestinationPairs.add( new SourceDestinationPair( buildWirePath( sourceReceptacle ), buildWirePath( destinationReceptacle ) ) );
        }

        return sourceDestinationPairs;
    }

    private String buildWirePath( Receptacle receptacle )
    {
        String mbRef = receptacle.getMicroblock().getReferenceName();
        String rpRef = receptacle.getDefinition().getReferenceName();

        return mbRef + "/" + rpRef;
    }

    public int getReceptacleIndex( Receptacle sourceReceptacle )
    {
        // Only these two exact classes are resolved, not their subclasses, and each must lead back
        // to exactly one non-multiblock source or the call throws.
        if( sourceReceptacle.getClass() == MultiblockIOPointReceptacle.class || sourceReceptacle.getClass() == MultiblockReceptacle.class )
        {
            List<Receptacle> sources = LinkService.findNonMultiblockReceptacleSourceOfLink( sourceReceptacle );
            if( sources.size() == 1 )
            {
                sourceReceptacle = sources.get( 0 );
            }
            else
            {
                throw new RuntimeException( "Internal error: Invalid number of source receptacles  ( " + sources.size() + " ) returned for - " + sourceReceptacle );
            }
        }

        // indexOf matches by equals and returns -1 when the receptacle is not an output of any
        // microblock in the execution order.
        return receptaclesInExecutionOrder.indexOf( sourceReceptacle );
    }

    private DetermineExecutionOrderEditor.MicroblockLink getMicroblockLink( Microblock soughtInputMicroblock )
    {
        DetermineExecutionOrderEditor.MicroblockLink microblockLink = null;
        Iterator iterator = executionOrderInfo.iterator();
        // A linear search by identity that yields null when the microblock has no link in the
        // execution order.
        while( iterator.hasNext() && microblockLink == null )
        {
            microblockLink = (DetermineExecutionOrderEditor.MicroblockLink) iterator.next();
            if( microblockLink.getMicroblock() != soughtInputMicroblock )
            {
                microblockLink = null;
            }
        }
        return microblockLink;
    }

    public List<Integer> getOutputReceptacleIndices( Microblock microblock )
    {
        List<Integer> outputs = new ArrayList<Integer>();
        for( Receptacle sourceReceptacle : microblock.getOutputReceptacles() )
        {
            // Outputs are looked up directly because the constructor numbered every output of each
            // linked microblock; an output without a number throws.
            int index = receptaclesInExecutionOrder.indexOf( sourceReceptacle );
            if( index == -1 )
                throw new RuntimeException( "Internal error: No index found for source receptacle '" + sourceReceptacle + "' on microblock " + microblock.getReferenceName() );

            outputs.add( index );
        }
        return outputs;
    }

    public List<Receptacle> getReceptaclesInExecutionOrderForDebugPurposes()
    {
        // Returns a copy, so callers cannot reorder the numbering.
        return new ArrayList<Receptacle>( receptaclesInExecutionOrder );
    }

    public List<DetermineExecutionOrderEditor.MicroblockLink> getExecutionOrderInfo()
    {
        // This is the same list that was passed to the constructor, not a copy.
        return executionOrderInfo;
    }
}
