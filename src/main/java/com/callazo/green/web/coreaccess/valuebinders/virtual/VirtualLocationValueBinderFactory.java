/*
 * Creates a FutureAspectValueBinder for a parsed location expression: it picks an aspect class by
 * name from the alternate location's potential aspects, fetches that aspect and wraps it, turning
 * a missing aspect into CoreExpressionException.
 */
package com.callazo.green.web.coreaccess.valuebinders.virtual;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.aspect.PresentValue;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.directaccess.LocationExpressionParser;
import com.callazo.green.directaccess.LocationInternal;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class VirtualLocationValueBinderFactory {

    @NotNull
    public ValueBinder createVirtualLocationValueBinder(DeferredAspectManagerImpl aspectMgr, LocationExpressionParser.LocExpInfo locExpInfo) throws CoreExpressionException {

        ValueBinder binder;

        // The class is chosen before fetching, so the default PresentValue is requested whenever
        // no name matched.
        Class<? extends Aspect> aspectClazz = determineAspect(locExpInfo);

        try {
            Aspect aspect = locExpInfo.altLocation.getAspect(aspectClazz);
            binder = new FutureAspectValueBinder(aspectMgr, aspect, locExpInfo.aspectProperty);
        }
        catch(NoSuchAspectException e){
            throw new CoreExpressionException("Cannot locate value at '" + locExpInfo.altLocation + "': " + e.getMessage());
        }

        return binder;
    }

    /**
     * Matches case-insensitively on simple class names, either as given or with "Aspect" appended,
     * so a name "Foo" matches Foo or FooAspect; the first match in the set's iteration order wins,
     * and a null name or no match gives PresentValue.
     */
    private Class<? extends Aspect> determineAspect(LocationExpressionParser.LocExpInfo locExpInfo) {
        if (locExpInfo.aspectName != null){
            // A named expression requires the alternate location to be a LocationInternal.
            LocationInternal internalLoc = (LocationInternal)locExpInfo.altLocation;
            Set<Class<? extends Aspect>> potentialAspects = internalLoc.getPotentialAspects();
            for (Class<? extends Aspect> aspect : potentialAspects) {
                if (locExpInfo.aspectName.equalsIgnoreCase(aspect.getSimpleName())){
                    return aspect;
                }
                String namePlusAspect = locExpInfo.aspectName + "Aspect";
                if (namePlusAspect.equalsIgnoreCase(aspect.getSimpleName())){
                    return aspect;
                }
            }
        }
        return PresentValue.class;
    }

}
