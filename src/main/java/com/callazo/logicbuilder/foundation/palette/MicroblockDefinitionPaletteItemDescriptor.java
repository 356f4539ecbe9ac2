/*
 * Specializes the definition palette item for microblock definitions. A copy stays a microblock
 * descriptor, and the restriction level comes from the wrapped microblock definition rather than
 * the base's fixed None.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

public class MicroblockDefinitionPaletteItemDescriptor extends DefinitionPaletteItemDescriptor<MicroblockDefinition>
{
    public MicroblockDefinitionPaletteItemDescriptor(MicroblockDefinition definition)
    {
        super(definition);
    }

    public PaletteItemDescriptor copy(Librarian librarianToCopy)
    {
        // Resolves the same definition name in the other librarian and casts it to
        // MicroblockDefinition.
        MicroblockDefinition newDefinition = (MicroblockDefinition) librarianToCopy.getDefinition(definition.getDefinitionName());
        return new MicroblockDefinitionPaletteItemDescriptor(newDefinition);
    }

    public boolean equals(Object object)
    {
        // Matches only microblock descriptors, including subclasses, that wrap the very same
        // definition object.
        if (object instanceof MicroblockDefinitionPaletteItemDescriptor)
        {
            MicroblockDefinitionPaletteItemDescriptor otherItem = (MicroblockDefinitionPaletteItemDescriptor) object;
            return definition == otherItem.definition;
        }
        return false;
    }

    public RestrictionLevel getRestrictionLevel()
    {
        return definition.getRestrictionLevel();
    }
}
