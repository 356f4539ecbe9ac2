/*
 * Keeps LinearHdsMapEntry objects in a HashMap keyed by the id string of each entry's
 * LinearMapEntryId, so entries with equal ids share one slot. Lookup, add and remove all go
 * through that id. getEntries and toString walk the values in the HashMap's unspecified order.
 */
package com.callazo.green.web.cjx.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LinearHdsMap {
    // this map maps:  the id of an entry's LinearMapEntryId(key) -> LinearHdsMapEntry
    private Map linearHdsMap = new HashMap();

    public LinearHdsMapEntry findEntry(LinearMapEntryId mapEntryId) {
        return (LinearHdsMapEntry)linearHdsMap.get(mapEntryId.getId());
    }

    public LinearHdsMapEntry add(LinearHdsMapEntry mapEntry) {
        // Returns the entry previously stored under the same id, or null; the new entry replaces
        // it.
        return (LinearHdsMapEntry)linearHdsMap.put(mapEntry.getMapEntryId().getId(), mapEntry);
    }

    public LinearHdsMapEntry remove(LinearHdsMapEntry mapEntry) {
        // Removes by id, so whichever entry holds that id is removed, even if it is a different
        // object.
        return (LinearHdsMapEntry)linearHdsMap.remove(mapEntry.getMapEntryId().getId());
    }

    public LinearHdsMapEntry[] getEntries() {
        LinearHdsMapEntry[] array = new LinearHdsMapEntry[linearHdsMap.size()];
        // The array is presized, so toArray fills it in place.
        linearHdsMap.values().toArray(array);
        return array;
    }

    public String toString() {
        StringBuffer stringifiedLinearMap = new StringBuffer();
        Iterator linearHdsMapIterator = linearHdsMap.keySet().iterator();
        while(linearHdsMapIterator.hasNext()){
            // The keys are the raw ids, so the entry is looked up with the key
            // directly.
            LinearHdsMapEntry mapEntry = (LinearHdsMapEntry)linearHdsMap.get(linearHdsMapIterator.next());
            stringifiedLinearMap.append("Key=["
                    + mapEntry.getMapEntryId().getId()
                    + "] value=["
                    + mapEntry.toString()
                    + "]\n");
        }
        return stringifiedLinearMap.toString();
    }
}
