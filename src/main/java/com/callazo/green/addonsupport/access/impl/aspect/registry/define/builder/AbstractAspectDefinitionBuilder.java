/*
 * Collects an aspect's implementations and the location definitions it applies to, then on
 * register builds one aspect definition and hands it to a subclass for storage. implementedBy and
 * atLocations must both run before register, since register reads the stored arrays. register
 * first computes the ancestor location types of the chosen locations and passes all three to the
 * factory. It then attaches the result to every chosen location, and only after that calls
 * handleBuiltAspect.
 */
package com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinitionFactory;

import java.util.Set;

public abstract class AbstractAspectDefinitionBuilder<T extends Aspect> {
    protected final Class<T> aspectClass;
    private AspectDefinitionFactory<T> aspectDefinitionFactory;
    private AllowedLocationFinder allowedLocationFinder;
    /**
     * Set from a copy in implementedBy, so later changes to the caller's array do not reach it.
     */
    protected T[] impls;
    protected LocationDefinition[] locations;


    public AbstractAspectDefinitionBuilder(Class<T> aspectClass, AspectDefinitionFactory<T> aspectDefinitionFactory,
                                  AllowedLocationFinder allowedLocationFinder)
    {
        this.aspectClass = aspectClass;
        this.aspectDefinitionFactory = aspectDefinitionFactory;
        this.allowedLocationFinder = allowedLocationFinder;
    }

    public AbstractAspectDefinitionBuilder<T> implementedBy(T...impls) {
        this.impls = impls.clone();
        return this;
    }

    public AbstractAspectDefinitionBuilder<T> atLocations(LocationDefinition...locations) {
        // Stored as given; unlike impls, the caller's array is shared, not copied.
        this.locations = locations;
        return this;
    }

    public void register() {
        Set<LocationType> allowedLocationParents = allowedLocationFinder.determineParentTypes(locations);
        final AspectDefinition aspectDefinition =
                aspectDefinitionFactory.create(impls, locations, allowedLocationParents);

        markAllowedLocationDefinitions(aspectDefinition);
        handleBuiltAspect(aspectDefinition);
    }

    protected abstract void handleBuiltAspect(AspectDefinition aspectDefinition);

    private void markAllowedLocationDefinitions(AspectDefinition defn) {
        for (LocationDefinition locationDefinition : locations)
            locationDefinition.addAspect(defn);
    }
}
