/*
 * Builds VirtualLocation objects from definitions, handing each one the collaborators stored by
 * initialize. initialize must run before create. Otherwise the location receives null
 * collaborators, and the null handler factory makes augmentAspectProvider throw a
 * NullPointerException.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandlerFactory;
import com.callazo.green.addonsupport.access.impl.helper.LocationUtilityFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.VirtualLocationAspectFinderFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.ChildrenAssistant;

public class VirtualLocationFactory
{
    private ChildrenAssistant childrenAssistant;
    private LocationUtilityFactory locationUtilityFactory;
    private VirtualLocationAspectFinderFactory virtualLocationAspectFinderFactory;
    private ProvidedAspectHandlerFactory providedAspectHandlerFactory;

    public void initialize(ChildrenAssistant childrenAssistant,
                           LocationUtilityFactory locationUtilityFactory,
                           VirtualLocationAspectFinderFactory virtualLocationAspectFinderFactory,
                           ProvidedAspectHandlerFactory providedAspectHandlerFactory)
    {
        this.childrenAssistant = childrenAssistant;
        this.locationUtilityFactory = locationUtilityFactory;
        this.virtualLocationAspectFinderFactory = virtualLocationAspectFinderFactory;
        this.providedAspectHandlerFactory = providedAspectHandlerFactory;
    }


    public VirtualLocation create(Context context, Location parent, VirtualLocationDefinition locationDefinition)
    {
        VirtualLocation virtualLocation =  new VirtualLocation(context, parent, locationDefinition, childrenAssistant, locationUtilityFactory, virtualLocationAspectFinderFactory);
        // Augmentation runs after the constructor so the ProvidedAspectHandler gets a fully built
        // location. The location is returned only after its provided aspects have been requested.
        locationDefinition.augmentAspectProvider(virtualLocation, providedAspectHandlerFactory);
        return virtualLocation;
    }
}
