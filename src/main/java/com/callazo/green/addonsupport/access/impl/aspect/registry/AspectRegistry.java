package com.callazo.green.addonsupport.access.impl.aspect.registry;

import com.callazo.green.addonsupport.AddOnInfo;
import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinitionFactory;
import com.callazo.green.addonsupport.access.impl.aspect.finder.AspectFinder;
import com.callazo.green.addonsupport.access.impl.aspect.finder.AspectFinderImpl;
import com.callazo.green.addonsupport.access.impl.aspect.finder.DummyAspectFinder;
import com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder.AllowedLocationFinder;
import com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder.CustomAspectDefinitionBuilder;
import com.callazo.green.directaccess.DirectAccessInternal;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a registry of aspects where one can find out the definition of given aspects.  Each definition has
 * a list of valid locations where the aspect can be implemented and a list of one or more implementations of the
 * Aspect itself.
 */
public class AspectRegistry {
    private final Map<Class<? extends Aspect>, AspectDefinition> aspectToDefinitionMap;
    /**
     * Keyed by add-on name; each value is that add-on's own map of custom aspect definitions.
     * Reads of an inner map lock on that map, so any writer must lock on the same object.
     */
    private final ConcurrentHashMap<String, Map<Class<? extends Aspect>, AspectDefinition>> customAspectToDefinitionMap;
    private final AspectDefinitionFactory<? extends Aspect> aspectDefinitionFactory;
    private final AllowedLocationFinder allowedLocationFinder;

    public AspectRegistry(Map<Class<? extends Aspect>, AspectDefinition> aspectToDefinitionMap, ConcurrentHashMap<String, Map<Class<? extends Aspect>, AspectDefinition>> customAspectToDefinitionMap, AspectDefinitionFactory<? extends Aspect> aspectDefinitionFactory, AllowedLocationFinder allowedLocationFinder) {
        this.aspectToDefinitionMap = aspectToDefinitionMap;
        this.customAspectToDefinitionMap = customAspectToDefinitionMap;
        this.aspectDefinitionFactory = aspectDefinitionFactory;
        this.allowedLocationFinder = allowedLocationFinder;
    }

    /**
     * Returns the AspectDefinition for the aspectClass, preferring a custom definition of the AddOn.
     *
     * @param context The AddOn context needed to help find custom Aspects
     * @param aspectClass The aspect you are requesting.
     *
     * @return The AspectDefinition matching the parameters of this method.
     */
    public AspectDefinition getDefinitionFor(Context context, Class<? extends Aspect> aspectClass) {
        // A custom definition from the calling add-on wins over the built-in one, so an add-on can
        // replace a standard aspect just for itself.
        AspectDefinition customDefinition = getCustomDefinitionFor(context, aspectClass);
        
        if (customDefinition != null) {
        	return customDefinition;
        }
        
        // Null when the class has neither a custom nor a built-in definition.
        return aspectToDefinitionMap.get(aspectClass);        
    }

    /**
     * Creates an implementation of the given aspect on the given object.
     *
     * @param aspectClass The class of the aspect to create.
     * @param context The AddOn context needed to help find custom Aspects
     * @param fromLocation The location to create on
     *
     * @return The aspect or null if no Aspect implementation is defined for that Class.
     */
    public <T extends Aspect> T makeAspect(Class<T> aspectClass, Context context, LocationBase fromLocation) {
        AspectDefinition aspectDefinition = getDefinitionFor(context, aspectClass);
        if (null == aspectDefinition) {
            return null;
        }
        // This cast is unchecked; it is correct only if the definition registered under
        // aspectClass builds instances of that class.
        return (T) aspectDefinition.makeAspect(context, fromLocation);
    }

    /**
     * Returns an AspectFinder for this Class
     * @param context The AddOn context needed to help find custom Aspects
     * @param aspectClass The class of aspects you are looking for.
     * @return A finder for the aspect, or a dummy finder if the aspect is not defined.
     */
    public <T extends Aspect> AspectFinder<T> getFinder(Context context, Class<T> aspectClass) {
        AspectDefinition aspectDefinition = getDefinitionFor(context, aspectClass);
        if (null == aspectDefinition) {
            return new DummyAspectFinder();
        }
        // When no definition exists, callers get a dummy finder instead of null, so they need no
        // null check.
        return new AspectFinderImpl<T>(aspectClass, aspectDefinition);
    }

    private AspectDefinition getCustomDefinitionFor(Context context, Class<? extends Aspect> aspectClass) {

        // Shortcut for the usual case where no add-on has defined any custom aspect.
        if (customAspectToDefinitionMap.isEmpty()) {
            return null;
        }

        Map <Class<? extends Aspect>, AspectDefinition> addOnMap = customAspectToDefinitionMap.get(context.getAddonName());
        if (addOnMap == null) {
            return null;
        }

        AspectDefinition definition;
        // The inner maps are not themselves concurrent, so lookups synchronize on the inner map to
        // stay consistent with writers that lock it the same way.
        synchronized (addOnMap) {
            definition = addOnMap.get(aspectClass);
            if (null == definition) {
                return null;
            }
        }

        return definition;
    }

    /**
     * Returns a new CustomAspectDefinitionBuilder which is used to define a custom aspect
     *
     * @param info The AddOnInfo object
     * @param aspectIntergace The Aspect interface definition
     * @return A custom aspect definition that can be used to build a custom aspect definition.
     */
    public <T extends Aspect> DirectAccessInternal.CustomAspectDef<T> defineCustomAspect (AddOnInfo info, Class<T> aspectIntergace) {
        // The builder is given the shared custom map, so anything it registers becomes visible to
        // later getDefinitionFor calls for that add-on.
        return new CustomAspectDefinitionBuilder<T>(info, aspectIntergace, customAspectToDefinitionMap, (AspectDefinitionFactory<T>) aspectDefinitionFactory, allowedLocationFinder);
    }

    /**
     * Gives all aspects that may be implemented by locations of the given location definition.
     * @param locationDefinition The location type to check for potential aspects
     * @return    A Set of potential aspects defined by <code>Class&lt;? extends Aspect&gt;</code>.
     */
    public Set<Class<? extends Aspect>> getPotentialAspects(LocationDefinition locationDefinition) {
        // A LinkedHashSet keeps the order in which the map's keys are iterated and drops
        // duplicates.
        Set<Class<? extends Aspect>> results = new LinkedHashSet<Class<? extends Aspect>>();
        // Only built-in definitions are checked; custom aspects defined by add-ons never show up
        // in this result.
        for(Class<? extends Aspect> aspectClass : aspectToDefinitionMap.keySet()) {
            AspectDefinition aspectDefinition = aspectToDefinitionMap.get(aspectClass);
            if(aspectDefinition.getAllowedLocations().contains(locationDefinition)) {
                results.add(aspectClass);
            }
        }
        return results;
    }
}
