package com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the stored XML of a control whose definition is not installed, exactly as read, so saving
 * the view writes it back unchanged.
 */
public class UnknownControlPropertyStorage
{
    @Nullable
    private Element propertiesElement;

    /**
     * The "properties" element read from the file, or null when none was read.
     */
    @Nullable
    public Element getPropertiesElement()
    {
        return propertiesElement;
    }

    /**
     * Null clears the element, and hasData then reports false.
     */
    public void setPropertiesElement(@Nullable Element propertiesElement)
    {
        this.propertiesElement = propertiesElement;
    }

    /**
     * True for any element set, even an empty one; only null counts as no data.
     */
    public boolean hasData()
    {
        return propertiesElement != null;
    }
}
