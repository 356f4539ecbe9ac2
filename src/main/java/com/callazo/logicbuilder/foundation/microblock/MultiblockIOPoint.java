/*
 * A microblock instance that also records whether it is an input and what Type it carries, both
 * fixed at construction. It hands out its single receptacle on the side opposite its direction.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class MultiblockIOPoint extends MicroblockInstance
{

    /**
     * Copied from MultiblockIOPointDefinition when the definition creates the point, and never
     * changed afterward.
     */
    private boolean isInput;
    private Type type;

    public MultiblockIOPoint(MicroblockDefinition microblockDefinition
                             , boolean isInput
                             , Type type
                             , ValueSetIdentifier valueSetIdentifier)
    {
        super(microblockDefinition, valueSetIdentifier);
        this.isInput = isInput;
        this.type = type;
    }

    public Type getType()
    {
        return this.type;
    }

    public boolean isInput()
    {
        return this.isInput;
    }

    @Override
    public String toString()
    {
        return "Multiblock IO Point '" + this.getReferenceName() + "' (" + this.getDefinitionName() + ")";
    }

    /**
     * An input point returns its first output receptacle, and an output point returns its first
     * input receptacle. The chosen list must not be empty and must hold a
     * MultiblockIOPointReceptacle at index 0, or get or the cast throws.
     */
    public MultiblockIOPointReceptacle getMultiblockReceptacle()
    {
        if (this.isInput)
        {
            return (MultiblockIOPointReceptacle) this.outputReceptacles.get(0);
        }
        else
        {
            return (MultiblockIOPointReceptacle) this.inputReceptacles.get(0);
        }
    }
}
