/*
 * Contract for palette entries: resource keys for the label and image, a copy bound to another
 * librarian, a hook for switching vendor channel, and a restriction level.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

public interface PaletteItemDescriptor
{
    String getDisplayNameResourceKey();

    String getImageResourceKey();               //  These may return null

    PaletteItemDescriptor copy(Librarian librarianToCopy);

    void switchToChannel(final VendorIdentifier vendorIdentifier);

    RestrictionLevel getRestrictionLevel();
}
