package com.callazo.logicbuilder.foundation.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of type/index pairs that map to a collection of paths. Typically, the indexes
 * only go from 1 to n and therefore could be done with a List, but we have to handle references to
 * nonexistent indexes just to catch user errors (for example, a mapping of type=AI index=18 should
 * cause an error but the AI list might only be of size 2). 
 */
public class MappedProperties {
    
    /**
     * Keyed by type plus index rather than by list position, so a reference to an index past the
     * real count still has a slot and can be reported.
     */
    protected Map<BACnetId,List<PathWithDisplayName>> map = new HashMap<BACnetId,List<PathWithDisplayName>>();

    public MappedProperties() {
    }
    
    public void put(BACnetId id, List<PathWithDisplayName> path) {
        map.put(id, path);
    }

    public List<PathWithDisplayName> get(BACnetId id) {
        return map.get(id);
    }

    public List<String> getNames() {
        // One name is added per key, so a type held at several indexes shows up that many times in
        // the result.
        Set<BACnetId> keys = map.keySet();
        List<String> names = new ArrayList<String>();
        for(BACnetId key : keys) {
            names.add(key.getObjectType());
        }
        return names;
    }

    public List<BACnetId> getIds() {
        return new ArrayList<BACnetId>(map.keySet());
    }

    public Collection<List<PathWithDisplayName>> getValues() {
        // This is the map's live values view: removing from it removes entries from the map.
        return map.values();
    }

    public boolean hasValues() {
        return !map.isEmpty();
    }

    public static class BACnetId implements Comparable {
        private String objectType;
        private int objectIndex;
        
        public BACnetId(String objectType) {
            this.objectType = objectType;
            this.objectIndex = 1; // default index when none is given
        }
        
        public BACnetId(String objectType, int objectIndex) {
            this.objectType = objectType;
            this.objectIndex = objectIndex;
        }

        public String getObjectType() {
            return objectType;
        }

        public int getObjectIndex() {
            return objectIndex;
        }

        public boolean equals(Object obj) {
            // Calls getClass on the argument first, so a null argument throws instead of returning
            // false.
            if(obj.getClass() == getClass()) {
                BACnetId other = (BACnetId)obj;
                return other.objectType.equals(objectType) && other.objectIndex==objectIndex;
            }
            return false;
        }

        public int hashCode() {
            // Adds the index to the type's hash; for example "AI" at 1 and "AI" at 2 give hash
            // codes that differ by one, and unequal pairs may collide.
            return objectType.hashCode() + objectIndex;
        }
        
        public int compareTo(Object obj) {
            // compare object type first; if not matching, we're done determining the result
            int result = -1; // always lower until an equal is determined
            // Any object of another class compares as lower, given as -1; this is not symmetric
            // with how the other class would compare.
            if(obj.getClass() == getClass()) {
                BACnetId other = (BACnetId)obj;
                // Compares the other type against this one, so types sort in reverse, while
                // indexes below sort in ascending order.
                result = other.objectType.compareTo(objectType);
                if(result == 0) {
                    // object type is the same; compare index
                    if (objectIndex > other.objectIndex)
                        result =  1;
                    else 
                        if (objectIndex == other.objectIndex) {
                            result =  0;
                        }
                        else {
                            result = -1;
                        }
                }
            }
            return result;
        }
        
        public String toString() {
            return objectType + ":" + objectIndex;
        }
    }

}
