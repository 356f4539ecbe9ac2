/*
 * Palette item that wraps one definition and takes its display name key, menu image key and name
 * (for toString) from it. Copying looks up a definition of the same name in another librarian, so
 * the copy wraps that librarian's object rather than this one. Switching channel does nothing, and
 * the restriction level is always None; subclasses override these.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

@SuppressWarnings({"SimplifiableIfStatement", "HardCodedStringLiteral"})
public class DefinitionPaletteItemDescriptor<D extends Definition> implements PaletteItemDescriptor
{
    protected D definition;

    public DefinitionPaletteItemDescriptor(D definition)
    {
        this.definition = definition;
    }

    public String getDisplayNameResourceKey()
    {
        return definition.getDisplayNameResourceKey();
    }

    public String getImageResourceKey()
    {
        return definition.getMenuImageResourceKey();
    }

    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    public PaletteItemDescriptor copy(Librarian librarianToCopy)
    {
        // The definition is resolved by name, and the cast to D is unchecked, so the result is
        // whatever that librarian returns for the name.
        D newDefinition = (D) librarianToCopy.getDefinition(definition.getDefinitionName());
        return new DefinitionPaletteItemDescriptor<D>(newDefinition);
    }

    public D getDefinition()
    {
        return definition;
    }

    public void setDefinition(D definition)
    {
        this.definition = definition;
    }

    // Compares by identity of the wrapped definition: two descriptors wrapping different
    // definition objects with the same name are unequal.
    public boolean equals(Object object)
    {
        if (object instanceof DefinitionPaletteItemDescriptor)
        {
            DefinitionPaletteItemDescriptor otherItem = (DefinitionPaletteItemDescriptor) object;
            return definition == otherItem.definition;
        }
        return false;
    }

    public String toString()
    {
        return definition.getDefinitionName();
    }

    public void switchToChannel(final VendorIdentifier vendorIdentifier)
    {
        // Do nothing here because the original implementation of this PaletteItemDescriptor
        // does not have multiple definitions--one for each supported channel
    }

    // Fixed at None regardless of the definition; the microblock subclass reports the definition's
    // own level instead.
    public RestrictionLevel getRestrictionLevel()
    {
        return RestrictionLevel.None;
    }
}
