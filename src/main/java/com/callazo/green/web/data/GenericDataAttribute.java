/*
 * Interns attributes by key: create returns one shared instance per key, held in a static map and
 * guarded by synchronizing on that map. Because equals and hashCode are not overridden, attributes
 * compare by identity, and interning makes that the same as comparing keys.
 */
package com.callazo.green.web.data;

import java.util.HashMap;

public class GenericDataAttribute implements DataAttribute {
    Object key;

    private GenericDataAttribute(Object key) {
        this.key = key;
    }

    @Override
    public Object getValue()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return key.toString();
    }

    private static HashMap mapped = new HashMap();
    public static GenericDataAttribute create(Object key)
    {
        synchronized(mapped) {
            GenericDataAttribute da = (GenericDataAttribute) mapped.get(key);
            if (da == null)
            {
                da = new GenericDataAttribute(key);
                mapped.put(key,da);
            }
            return da;
        }
    }

}
