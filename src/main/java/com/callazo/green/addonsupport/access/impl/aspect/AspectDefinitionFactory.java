/*
 * Builds an AspectDefinition from arrays. The implementations and allowed locations become
 * fixed-size lists backed by the arrays, and the child-location set is wrapped unmodifiable. A raw
 * List cast lets the Aspect array pass where a list of AspectBase is expected.
 */
package com.callazo.green.addonsupport.access.impl.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class AspectDefinitionFactory<T extends Aspect>
{
    public AspectDefinition create(T[] implementations, LocationDefinition[] allowedLocations, Set<LocationType> locationsWhoseChildrenCanHaveThisAspect)
    {
        return new AspectDefinition((java.util.List) Arrays.asList(implementations), Arrays.asList(allowedLocations), Collections.unmodifiableSet(locationsWhoseChildrenCanHaveThisAspect));
    }
}
