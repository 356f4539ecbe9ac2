package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.LocationType;

/**
 * An interface to additional functionality associated with an aspect definition
 */
public interface AspectDefinitionInternal {
    /**
     * Reports whether this aspect can occur somewhere below a location of the given type.
     */
    boolean canHaveAspectBelowLocation(LocationType type);
}
