/*
 * Builds aspect definitions for one add-on and files them per add-on name in a shared concurrent
 * map whose values are plain per-class maps. Callers choose locations by LocationType, and each
 * type is turned into its definition through the static lookup. On register the built definition
 * lands in the add-on's inner map, which is created on first use. The overridden implementedBy and
 * the added atLocations return this subclass, so chained calls keep its type.
 */
package com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder;

import com.callazo.green.addonsupport.AddOnInfo;
import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinitionFactory;
import com.callazo.green.directaccess.DirectAccessInternal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CustomAspectDefinitionBuilder<T extends Aspect>
        extends AbstractAspectDefinitionBuilder<T>
        implements DirectAccessInternal.CustomAspectDef<T>
{
    private final AddOnInfo addOnInfo;
    private final ConcurrentHashMap<String, Map<Class<? extends Aspect>, AspectDefinition>> destinationMap;

    public CustomAspectDefinitionBuilder(AddOnInfo addOnInfo, Class<T> aspectClass,
                                         ConcurrentHashMap<String, Map<Class<? extends Aspect>, AspectDefinition>> destinationMap,
                                         AspectDefinitionFactory<T> aspectDefinitionFactory,
                                         AllowedLocationFinder allowedLocationFinder)
    {
        super(aspectClass, aspectDefinitionFactory, allowedLocationFinder);
        this.addOnInfo = addOnInfo;
        this.destinationMap = destinationMap;
    }

    public CustomAspectDefinitionBuilder<T> implementedBy(T... impls) {
        //noinspection unchecked
        super.implementedBy(impls.clone());
        return this;
    }

    /**
     * Overloads rather than overrides the parent atLocations. An empty argument gives an empty
     * array, so register then attaches the definition to no location.
     */
    public CustomAspectDefinitionBuilder<T> atLocations(LocationType...locationTypes) {
        LocationDefinition[] defs = new LocationDefinition[locationTypes.length];
        int idx = 0;
        for (LocationType type : locationTypes)
            defs[idx++] = LocationDefinition.getDefinitionForType(type);
        super.atLocations(defs);
        return this;
    }


    @Override
    protected void handleBuiltAspect(AspectDefinition aspectDefinition) {
        Map<Class<? extends Aspect>, AspectDefinition> defMap = getOrMakeDefMap(addOnInfo.getName());
        // Inner maps are HashMaps shared by every builder of the same add-on, so writes lock on
        // the map itself.
        synchronized (defMap) {
            defMap.put(aspectClass, aspectDefinition);
        }
    }

    private Map<Class<? extends Aspect>, AspectDefinition> getOrMakeDefMap(String addOnName) {
        Map<Class<? extends Aspect>, AspectDefinition> map = destinationMap.get(addOnName);
        if (map == null) {
            Map<Class<? extends Aspect>, AspectDefinition> newMap = new HashMap<Class<? extends Aspect>, AspectDefinition>();
            // If two threads both saw no entry, putIfAbsent keeps only the first map stored; the
            // other thread gets that map back and drops its own, so all writers share one inner
            // map.
            map = destinationMap.putIfAbsent(addOnName, newMap);
            if (map == null)
                map = newMap;
        }
        return map;
    }

    @Override
    public boolean equals(Object that) {
        // Equality, hash and text all come from field values read by reflection.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
