/*
 * Defines the buffer-size trend property role, which allows several properties, and registers
 * itself in the constants list supplied at construction.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

import java.util.List;

public class TrendBufferSizeWellKnownProperty implements WellKnownProperty
{
    TrendBufferSizeWellKnownProperty(List<WellKnownProperty> _constants)
    {
        _constants.add(this);
    }

    public String getName()
    {
        return "buffer-size";
    }

    /**
     * The label equals the key, so the sorted listing shows the lowercase buffer-size.
     */
    public String toString()
    {
        return getName();
    }

    public boolean canHaveMultipleProperties()
    {
        return true;
    }

    public String getDescription()
    {
        return "Sets the memory allocation size for trending. (i.e. allocate memory for ___ number of samples). GQL Path: trend_log/buffer_size ";
    }
}
