/*
 * Contract for a property role: a lookup key, a multiplicity flag and a description.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

public interface WellKnownProperty
{
    public String getName();

    public boolean canHaveMultipleProperties();

    public String getDescription();
}
