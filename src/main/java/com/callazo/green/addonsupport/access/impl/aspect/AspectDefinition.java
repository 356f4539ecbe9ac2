/*
 * Holds the rules for one aspect kind. These are an ordered list of implementations tried in turn
 * to build the aspect for a location, the location definitions it may be attached to, and the
 * location types below which it may appear. The finder calls canHaveAspectBelowLocation to cut
 * downward searches short. Custom aspect definitions are handed to the registry singleton.
 */
package com.callazo.green.addonsupport.access.impl.aspect;

import com.callazo.green.addonsupport.AddOnInfo;
import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.aspect.impl.AspectBase;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.directaccess.AspectDefinitionInternal;
import com.callazo.green.directaccess.DirectAccessInternal;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AspectDefinition implements AspectDefinitionInternal
{
    private final List<? extends AspectBase> implementations;
    private final List<LocationDefinition> allowedLocations;
    private final Set<LocationType> locationsWhoseChildrenCanHaveThisAspect;

    public AspectDefinition(List<? extends AspectBase> impls, List<LocationDefinition> allowedLocations, Set<LocationType> locationsWhoseChildrenCanHaveThisAspect)
    {
        implementations = impls;
        this.allowedLocations = allowedLocations;
        this.locationsWhoseChildrenCanHaveThisAspect = locationsWhoseChildrenCanHaveThisAspect;
    }

    /**
     * Asks each implementation in list order and returns the first non-null aspect, so earlier
     * entries win. Returns null when the list is empty or no implementation applies.
     */
    public Aspect makeAspect(Context context, LocationBase fromLocation)
    {
        for (AspectBase base : implementations)
        {
            AspectBase aspect = base.makeAspect(context, fromLocation);
            if (aspect != null)
                return aspect;
        }
        return null;
    }

    public List<LocationDefinition> getAllowedLocations()
    {
        return Collections.unmodifiableList(allowedLocations);
    }

    public Set<LocationType> getLocationsWhoseChildrenCanHaveThisAspect()
    {
        return Collections.unmodifiableSet(locationsWhoseChildrenCanHaveThisAspect);
    }

    /**
     * Looks the type up in the set given to the constructor. A type missing from it means no
     * descendant of such a location can carry this aspect.
     */
    public boolean canHaveAspectBelowLocation(LocationType locationType)
    {
        return locationsWhoseChildrenCanHaveThisAspect.contains(locationType);
    }

    public static <T extends Aspect> DirectAccessInternal.CustomAspectDef<T> defineCustomAspect(AddOnInfo addOnInfo, Class<T> aspectClass)
    {
        return RegistrySingleton.getAspectRegistry().defineCustomAspect(addOnInfo, aspectClass);
    }
}
