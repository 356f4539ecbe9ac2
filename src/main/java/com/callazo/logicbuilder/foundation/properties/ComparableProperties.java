package com.callazo.logicbuilder.foundation.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds comparable properties for a microblock. Comparable properties are represented as a map,
 * where the key is the name of the comparable attribute type as defined by GCL and the value is a list of 
 * zero or more property paths that are of that type.
 * <p>
 * Even if a map-referenced list is empty, it implies that a comparable attribute exists but has no
 * corresponding property.
 * </p>
 * <p>
 * If an attribute name isn't found in the map, that means the attribute is not present in the microblock.
 * </p>
 */
public class ComparableProperties {
    
    /**
     * Keys are attribute names; a key mapped to an empty list still means the attribute exists, so
     * callers must tell a null from get apart from an empty list.
     */
    private Map<String,List<PathWithDisplayName>> map = new HashMap<String, List<PathWithDisplayName>>();
    
    public ComparableProperties() {
    }
    
    public void put(String name, List<PathWithDisplayName> path) {
        // The list is stored as given, not copied, so later changes by the caller show through
        // get.
        map.put(name, path);
    }

    public List<PathWithDisplayName> get(String name) {
        return map.get(name);
    }

    public List<String> getNames() {
        // Returns a new list, so changing it leaves the map's keys untouched; order follows the
        // hash map, not insertion.
        return new ArrayList<String>(map.keySet());
    }

    public boolean hasValues() {
        return !map.isEmpty();
    }

}
