/*
 * Concrete builder that stores each registered aspect definition in a caller-supplied map keyed by
 * the aspect class. Because it uses put, registering the same class again replaces the earlier
 * definition, and the map is written here without any locking.
 */
package com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinitionFactory;

import java.util.Map;

public class AspectDefinitionBuilder<T extends Aspect> extends AbstractAspectDefinitionBuilder<T>{

    private Map<Class<? extends Aspect>, AspectDefinition> destinationMap;

    public AspectDefinitionBuilder(Class<T> aspectClass, Map<Class<? extends Aspect>, AspectDefinition> destinationMap,
                                   AspectDefinitionFactory<T> aspectDefinitionFactory,
                                   AllowedLocationFinder allowedLocationFinder)
    {
        super(aspectClass, aspectDefinitionFactory, allowedLocationFinder);
        this.destinationMap = destinationMap;
    }

    protected void handleBuiltAspect(AspectDefinition aspectDefinition) {
        destinationMap.put(aspectClass, aspectDefinition);
    }
}
