/*
 * Palette item for a gap with no definition. Its display name and image keys are both null.
 * Copying makes a fresh instance without using the librarian. Channel switches are ignored, and
 * the restriction level is None.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

public class ExpandableGapPaletteItemDescriptor implements PaletteItemDescriptor
{
    public String getDisplayNameResourceKey()
    {
        return null;
    }

    public String getImageResourceKey()
    {
        return null;
    }

    public PaletteItemDescriptor copy(Librarian librarianToCopy)
    {
        // The librarian is not consulted because there is no definition to resolve.
        return new ExpandableGapPaletteItemDescriptor();
    }

    public void switchToChannel(final VendorIdentifier vendorIdentifier)
    {
        // Do nothing because a gap does not contain a definition--which is updated according the channel
    }

    public RestrictionLevel getRestrictionLevel()
    {
        return RestrictionLevel.None;
    }
}
