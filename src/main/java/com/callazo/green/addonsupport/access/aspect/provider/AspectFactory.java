package com.callazo.green.addonsupport.access.aspect.provider;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;

/**
 * An Aspect factory for a specific type of Aspect.
 *
 * @param <A> The aspect type created by the factory.
 */
public interface AspectFactory<A extends Aspect, UserDataType>
{
    /**
     * Create an Aspect of the specific type.
     *
     * @return the Aspect created by the factory.
     */
    A create(Location location, UserDataType userData);
}
