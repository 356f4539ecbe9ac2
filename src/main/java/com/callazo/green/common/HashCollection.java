package com.callazo.green.common;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A collection of keys, each with a value kept by the subclass in {@link #hash} (e.g. devices
 * with the collection of their equipment). Iteration gives the keys, in the map's order.
 */
public class HashCollection extends AbstractCollection<Object>
{
    /** Key to value; subclasses fill it. */
    protected final HashMap<Object, Object> hash = new HashMap<Object, Object>();

    @Override
    public Iterator<Object> iterator()
    {
        // Iteration gives the keys only; removing through the iterator also removes the key's
        // value from the map.
        return hash.keySet().iterator();
    }

    @Override
    public int size()
    {
        return hash.size();
    }

    @Override
    public boolean contains(Object key)
    {
        // Looks up the key in the map in constant time, instead of AbstractCollection's scan of
        // the iterator.
        return hash.containsKey(key);
    }

    @Override
    public void clear()
    {
        hash.clear();
    }
}
