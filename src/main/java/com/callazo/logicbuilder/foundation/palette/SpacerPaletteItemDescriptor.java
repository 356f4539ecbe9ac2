/*
 * Represents a spacer palette item with an optional display name key, an optional image key and a
 * restriction level. PaletteWriter writes it as a spacer element and adds each attribute only when
 * it is set. Its state is fixed at construction, so copies and equality depend only on these three
 * values.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

public class SpacerPaletteItemDescriptor implements PaletteItemDescriptor
{
    private String displayNameResourceKey;
    private String imageKey;
    private RestrictionLevel restrictionLevel;

    public SpacerPaletteItemDescriptor (String displayNameResourceKey, String imageKey,
                RestrictionLevel restrictionLevel)
    {
        this.displayNameResourceKey = displayNameResourceKey;
        this.imageKey = imageKey;
        this.restrictionLevel = restrictionLevel;
    }

    public String getDisplayNameResourceKey ()
    {
        return displayNameResourceKey;
    }

    public String getImageResourceKey ()
    {
        return imageKey;
    }

    /**
     * Spacers hold no vendor-specific data, so switching channel has nothing to change.
     */
    public void switchToChannel (VendorIdentifier vendorIdentifier)
    {
        // n/a
    }

    public RestrictionLevel getRestrictionLevel ()
    {
        return restrictionLevel;
    }

    /**
     * Returns a new spacer with the same three values; the librarian is not used.
     */
    public PaletteItemDescriptor copy (Librarian librarianToCopy)
    {
        return new SpacerPaletteItemDescriptor(displayNameResourceKey, imageKey, restrictionLevel);
    }

    /**
     * Another spacer is equal when both keys match (null-aware) and the restriction level is the
     * same reference; anything that is not a spacer is unequal.
     */
    public boolean equals (Object object)
    {
        if (!(object instanceof SpacerPaletteItemDescriptor))
        {
            return false;
        }
        SpacerPaletteItemDescriptor otherItem = (SpacerPaletteItemDescriptor)object;
        return (compare(otherItem.displayNameResourceKey, displayNameResourceKey)) &&
               (compare(otherItem.imageKey, imageKey)) &&
               restrictionLevel == otherItem.restrictionLevel;
    }

    private boolean compare(String string1, String string2)
    {
        if (string1 == null || string2 == null)
        {
            return string2 == string1;
        }
        else
        {
            return string1.equals(string2);
        }
    }

    /**
     * For example, name key 'sep', no image and restriction None give 'Spacer sep'.
     */
    public String toString ()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Spacer");
        if (displayNameResourceKey != null)
        {
            buffer.append(" " + displayNameResourceKey);
        }
        if (imageKey != null)
        {
            buffer.append(" " + imageKey);
        }
        if (restrictionLevel != RestrictionLevel.None)
        {
            buffer.append(" Restriction: " + restrictionLevel);
        }
        return buffer.toString();
    }
}
