package com.callazo.green.cachemanager;

import com.callazo.green.common.CJTrace;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.beanutils.PropertyUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Cache keyed by a sorted primary map, plus one secondary index per search attribute mapping
 * attribute value to a sorted map of primary key to entry.
 */
public class CacheImpl<K extends Comparable, V> implements Cache<K, V>
{
    private final static CJTrace trace = new CJTrace(CacheImpl.class);
    
    // primary cache map
    private TreeMap<K, V> primaryCache = new TreeMap<K, V>();
    
    private String cacheName = "";
    private SearchableImpl searchable = new SearchableImpl();
    /**
     * Each index value map holds only entries whose bean property equals that value; put, remove
     * and the update methods keep these in step with primaryCache.
     */
    private Map<SearchAttribute, Map<Comparable, TreeMap<K, V>>> indexedAttrValueMaps = new HashMap<SearchAttribute, Map<Comparable, TreeMap<K, V>>>();
    private CacheBuilderImpl<K, V> myBuilder;

    /**
     * Instantiate with just the cacheName and no attributes, all searches must be by key and ordered searches will
     * not be possible
     *
     * @param cacheName
     */
    public CacheImpl(String cacheName)
    {
        super();
        this.cacheName = cacheName;
    }


    /**
         * Instantiate a cacheImpl instance supplying a searchable object which indicates which indexed maps will be created
         * for each attribute in the searchable
         * The keys of the maps will be an attribute value, 
         * the values of the map will be a map where the key is the primary key of the cache, and the key value
         * is the entity with the attribute value.
         * @param cacheName
         * @param searchable
         */
    public CacheImpl(String cacheName, Searchable searchable)
    {
        this(cacheName);
        // Throws ClassCastException for any Searchable that is not a SearchableImpl.
        this.searchable = (SearchableImpl)searchable;

        Collection<SearchAttribute> searchKeys = ((SearchableImpl)searchable).getSearchAttributes();
        // create the maps that will each key on a searchable attribute
        for (SearchAttribute next : searchKeys)
        {
            Map<Comparable, TreeMap<K, V>> attrMap;
            // None uses a HashMap, so getOrdered and getLast refuse it; Ascending and the default
            // use natural ordering.
            switch (next.getOrderType())
            {
                case None:
                    attrMap = new HashMap<Comparable, TreeMap<K, V>>();
                    break;
                case Ascending:
                    attrMap = new TreeMap<Comparable, TreeMap<K, V>>();
                    break;
                case Descending:
                    // Reversed comparator so iteration and lastEntry() run from largest to
                    // smallest attribute value.
                    attrMap = new TreeMap<Comparable, TreeMap<K, V>>(new Comparator<Comparable>()
                        {
                            public int compare(Comparable o1, Comparable o2)
                            {
                                // note that the arguments are flipped, causes the map to be true descending order
                                return o2.compareTo(o1);
                                }
                            }
                    );
                    break;
                default:
                    attrMap = new TreeMap<Comparable, TreeMap<K, V>>();
                    break;

            }
            indexedAttrValueMaps.put(next, attrMap);
            }
    }

    public boolean containsKey(K key)
    {
        return primaryCache.containsKey(key);
    }

    public V get(K key)
    {
        // called when the key is known
        return primaryCache.get(key);
    }

    /**
     * Returns an empty collection, never null, for an unknown attribute or value.
     */
    public Collection<V> get(SearchAttribute searchAttribute, Comparable key)
    {
        Collection<V> result = new ArrayList<V>();
        Map<Comparable, TreeMap<K, V>> valueItemsMap = indexedAttrValueMaps.get(searchAttribute);
        if (valueItemsMap != null)
        {
            Map<K, V> itemsMap = valueItemsMap.get(key);
            if (itemsMap != null)
                result.addAll(itemsMap.values());
        }
        return result;
    }

    public Collection<V> getOrdered(SearchAttribute searchAttribute) throws CacheInvalidAttributeOrderException
    {
        // Only checks the order type; an attribute not registered with this cache gives a null map
        // and a NullPointerException in the loop.
        if (searchAttribute.getOrderType() == SearchAttribute.OrderType.None)
            throw new CacheInvalidAttributeOrderException();

        Collection<V> result = new ArrayList<V>();
        Map<Comparable, TreeMap<K, V>> valueItemsMap = indexedAttrValueMaps.get(searchAttribute);

        // Values come out grouped by attribute value in the index order, and by primary key within
        // each group.
        for (TreeMap<K, V> next : valueItemsMap.values())
            result.addAll(next.values());

        return result;
    }

    public V getUnique(SearchAttribute searchAttribute, Comparable key) throws CacheSearchAttributeTypeMustBeKeyedException
    {
        // Only Keyed attributes are allowed; if several entries share the value, the one with the
        // highest primary key is returned.
        if (searchAttribute.getSearchType() == SearchAttribute.SearchType.Keyed)
        {
            Map<Comparable, TreeMap<K, V>> valueItemsMap = indexedAttrValueMaps.get(searchAttribute);
            if (valueItemsMap != null)
            {
                TreeMap<K, V> map = valueItemsMap.get(key);
                if (map != null)
                {
                    Map.Entry<K, V> entry = map.lastEntry();
                    if (entry != null)
                        return entry.getValue();
                }
            }
            return null;
        }
        else
            throw new CacheSearchAttributeTypeMustBeKeyedException();
    }

    public V getLast(SearchAttribute searchAttribute) throws CacheInvalidAttributeOrderException
    {
        if (searchAttribute.getOrderType() == SearchAttribute.OrderType.None)
            throw new CacheInvalidAttributeOrderException();

        V value = null;
        // The cast needs an ordered index; None is rejected above so the map is a TreeMap.
        TreeMap<Comparable, TreeMap<K,V>> valueItemsMap = (TreeMap<Comparable, TreeMap<K,V>>)indexedAttrValueMaps.get(searchAttribute);

        // an empty index has no last entry
        if (valueItemsMap != null && valueItemsMap.lastEntry() != null)
            value = valueItemsMap.lastEntry().getValue().firstEntry().getValue();

        return value;
    }

    /**
     * Returns the entry with the highest primary key, or null when the cache is empty.
     */
    public V getLast() throws CacheInvalidAttributeOrderException
    {
        Map.Entry<K,V> entry = primaryCache.lastEntry();
        if (entry != null)
            return entry.getValue();
        else
            return null;
    }

    public String getName()
    {
        return cacheName;
    }

    public V put(K key, V value) throws CachePrimaryKeyViolation
    {
        // Duplicate keys are rejected before any map is touched, so a failed put leaves the cache
        // unchanged.
        if (containsKey(key))
            throw new CachePrimaryKeyViolation();
        primaryCache.put(key, value);

        if (trace.verbose)
            trace.info("PUT primary: " + key);

        // generate keys for indexed maps
        generateIndexedKeys(key, value);
        // Listeners run after both the primary map and all indexes hold the new entry.
        notifyEntryCreated(key, value);
        return value;
    }

    private void notifyEntryCreated(final K key, final V value)
    {
        final Cache source = this;
        // Requires setMyBuilder to have been called; a cache built outside a builder throws
        // NullPointerException here.
        for (CacheEntryListener<K, V> listener : myBuilder.getCacheEntryListeners())
        {
            if (listener instanceof CacheEntryCreatedListener)
            {
                ((CacheEntryCreatedListener)listener).entryCreated(new CacheEntryEvent<K,V>(source)
                    {
                        @Override
                        K getKey()
                        {
                            return key;
                        }

                        V getValue()
                        {
                            return value;
                        }
                });
            }
        }
    }

    private void generateIndexedKeys(K key, V value)
    {
        // generate keys for indexed maps
        for (Map.Entry<SearchAttribute, Map<Comparable, TreeMap<K, V>>> attrMapEntry : indexedAttrValueMaps.entrySet())
        {
            try
            {
                SearchAttribute searchAttr = attrMapEntry.getKey();
                // get the keys for the searchable maps that are supported
                Comparable attrValue = (Comparable)PropertyUtils.getNestedProperty(value, searchAttr.getBeanPath());

                // get the map for this attribute and add the current key to it
                TreeMap<K, V> propValueEntry = attrMapEntry.getValue().get(attrValue);
                // if we have not created the hash map, then do so now
                if (propValueEntry == null)
                {
                    propValueEntry = new TreeMap<K, V>();
                    attrMapEntry.getValue().put(attrValue, propValueEntry);
                }

                // Put the primary key and the entry into the hash map for the attribute value
                boolean replaced = propValueEntry.put(key, value) != null;
                if (trace.verbose)
                    trace.info("PUT indexed by " + searchAttr.getName() + ": " + key + "-" + attrValue + " size="+propValueEntry.size()+(replaced?" replaced":""));
            }
            catch (Throwable e)
            {
                trace.error("Unexpected exception get bean property value during put.", e);
            }
        }
    }

    public boolean remove(K key)
    {
        // A null stored value cannot be told apart from a missing key, so its index entries are
        // not removed.
        V value = primaryCache.remove(key);
        boolean removed = value != null;
        
        if (trace.verbose)
            trace.info("REMOVE primary: " + key + "-" + removed);

        if (removed)
            removedIndexedKeys(key, value);

        return removed;
    }

    private void removedIndexedKeys(K key, V value)
    {
        Map<K, V> propValueEntry;

        for (Map.Entry<SearchAttribute, Map<Comparable, TreeMap<K, V>>> attrMapEntry : indexedAttrValueMaps.entrySet())
        {
            try
            {
                SearchAttribute searchAttr = attrMapEntry.getKey();

                // get the keys for the searchable maps that are supported
                Object attrValue = PropertyUtils.getNestedProperty(value, searchAttr.getBeanPath());

                // get the map for this attribute and remove the current key to it
                propValueEntry = attrMapEntry.getValue().get(attrValue);

                // remove the primary cache value out of the attribute value map
                if (propValueEntry != null)
                {
                    propValueEntry.remove(key);

                    if (trace.verbose)
                        trace.info("REMOVE indexed by " + searchAttr.getName() + ": " + key + "-" + attrValue + " size=" + propValueEntry.size());
                }

                // have we removed the last entry for this attribute value
                if (propValueEntry == null || propValueEntry.size() == 0)
                    // for the attribute, get rid of the attribute value entry
                    attrMapEntry.getValue().remove(attrValue);
            }
            catch (Exception e)
            {
                trace.error("Unexpected exception getting bean property value during remove.", e);
            }
        }
    }

    public void removeAll()
    {
        if (trace.verbose)
            trace.info("REMOVEALL");

        for (Map.Entry<SearchAttribute, Map<Comparable, TreeMap<K, V>>> attrMapEntry : indexedAttrValueMaps.entrySet())
        {
            // get the map for this attribute and empty it
            Map<Comparable, TreeMap<K, V>> propValueEntry = attrMapEntry.getValue();
            for (Map.Entry<Comparable, TreeMap<K, V>> objectTreeMapEntry : propValueEntry.entrySet())
            {
                // Each bucket is cleared before its index is emptied, so any collections returned
                // earlier from those buckets also become empty.
                objectTreeMapEntry.getValue().clear();
            }
            propValueEntry.clear();
        }

        primaryCache.clear();
    }

    /**
     * Always returns null; the update itself is done by updateAllIndexed on each matching
     * attribute.
     */
    public V updateUnique(SearchAttribute updateAttribute, Comparable oldAttrValue, Comparable newAttrValue) throws CacheSearchAttributeTypeMustBeKeyedException
    {
        V value = null;
        // if the form of the searchattribute is not a key then thrown an exception
        if (updateAttribute.getSearchType() != SearchAttribute.SearchType.Keyed)
            throw new CacheSearchAttributeTypeMustBeKeyedException();

        for (SearchAttribute searchAttribute : searchable.getSearchAttributes())
        {
            // Attributes are matched by bean path ignoring case, so every index on that path is
            // updated.
            if (searchAttribute.getExpression().equalsIgnoreCase(updateAttribute.getExpression()))
                updateAllIndexed(searchAttribute, oldAttrValue, newAttrValue);
        }
        return value;
    }

    /**
     * Always returns an empty collection; value stays null and the indexed results are discarded.
     */
    public Collection<V> updateAll(SearchAttribute updateAttribute, Comparable oldAttrValue, Comparable newAttrValue)
    {
        Collection<V> retVal = new ArrayList<V>();
        V value = null;
        for (SearchAttribute searchAttribute : searchable.getSearchAttributes())
        {
            if (searchAttribute.getExpression().equalsIgnoreCase(updateAttribute.getExpression()))
                updateAllIndexed(searchAttribute, oldAttrValue, newAttrValue);
        }
        if (retVal.size() == 0 && value != null)
            retVal.add(value);

        return retVal;
    }

    private Collection<V> updateAllIndexed(SearchAttribute updateAttribute, Comparable oldAttrValue, Comparable newAttrValue)
    {
        Collection<V> retVal = new ArrayList<V>();

        // lookup the values
        Map<Comparable, TreeMap<K, V>> valueItemsMap = indexedAttrValueMaps.get(updateAttribute);
        if (valueItemsMap != null)
        {
            // if we found values for that attribute then update all the found rows
            TreeMap<K, V> itemsMap = valueItemsMap.get(oldAttrValue);

            if (itemsMap != null)
            {
                for (V nextValue : itemsMap.values())
                {
                    try
                    {
                        // Every entry with the old value gets the new property value; failures are
                        // logged and the entry still moves buckets.
                        PropertyUtils.setNestedProperty(nextValue, updateAttribute.getExpression(), newAttrValue);
                    }
                    catch (Exception e)
                    {
                        trace.error("Error setting property value [" + updateAttribute.getExpression() + "]", e);
                    }
                }
                // remove the old value from the map
                valueItemsMap.remove(oldAttrValue);
                // add the new value to the map
                TreeMap<K, V> existingItemsMap = valueItemsMap.get(newAttrValue);
                if (existingItemsMap != null)
                    itemsMap.putAll(existingItemsMap);
                valueItemsMap.put(newAttrValue, itemsMap);

                retVal.addAll(itemsMap.values());
            }
        }
        
        return retVal;
    }

    /**
     * Wraps any failure, including a missing key, in CacheFailedOperationException.
     */
    public V updateByPrimarykey(@NotNull K key, SearchAttribute updateAttribute, Comparable newAttrValue)
    {
        try
        {
            V value = get(key);
            if (value == null)
                throw new CacheEntryNotFoundException("updateByPrimaryKey, attribute: ["+updateAttribute+"]", key);

            // get the old value
            Comparable oldAttrValue = (Comparable)PropertyUtils.getNestedProperty(value, updateAttribute.getBeanPath());

            for (SearchAttribute searchAttribute : searchable.getSearchAttributes())
            {
                if (searchAttribute.getExpression().equalsIgnoreCase(updateAttribute.getExpression()))
                {
                    // update map contents only for the map that indexes updateAttribute
                    switch (updateAttribute.getSearchType())
                    {
                        case Keyed:
                            updateUnique(searchAttribute, oldAttrValue, newAttrValue);
                            break;
                        case Indexed:
                            updateIndexedByPk(key, value, searchAttribute, newAttrValue, oldAttrValue);
                            break;
                        default:
                            break;
                    }
                }
            }
            return value;
        }
        catch (Exception e)
        {
            String msg = "Unexpected exception updating attribute value. key: [" + key + "] attribute: [" + updateAttribute + "]";
            trace.error(msg, e);
            throw new CacheFailedOperationException(msg, e);
        }
    }

    private V updateIndexedByPk(@NotNull K key, V value, SearchAttribute updateAttribute, Comparable newAttrValue, Comparable oldAttrValue) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException
    {
        // lookup the values
        Map<Comparable, TreeMap<K, V>> valueItemsMap = indexedAttrValueMaps.get(updateAttribute);
        if (valueItemsMap != null)
        {
            // get the values for that attribute value
            TreeMap<K, V> itemsMap = valueItemsMap.get(oldAttrValue);
            if (itemsMap != null)
            {
                // The entry leaves its old bucket before the property changes, since the bucket is
                // keyed by the old value.
                itemsMap.remove(key);

                // set the new attribute value
                PropertyUtils.setNestedProperty(value, updateAttribute.getExpression(), newAttrValue);

                // if there no more items for the old value then delete the attrbibute value map
                if (itemsMap.size() == 0)
                    valueItemsMap.remove(oldAttrValue);
            }
            // add the entry to the new attribute value map, find the set of items for the new attribute value
            TreeMap<K, V> existingItemsMap = valueItemsMap.get(newAttrValue);

            // if the map does not exist then create one
            if (existingItemsMap == null)
            {
                existingItemsMap = new TreeMap<K, V>();
                // add the new attribute value map to the map of attribute value maps
                valueItemsMap.put(newAttrValue, existingItemsMap);
            }
            // put the cache value into the attribute value map
            existingItemsMap.put(key, value);
        }
        return value;
    }

    /**
     * Largest primary key less than or equal to key, or null if none.
     */
    public K floorKey(K key)
    {
        return primaryCache.floorKey(key);
    }

    public void visitAll(Cache.Visitor<K,V> kvVisitor)
    {
        // Visits in ascending key order and stops as soon as the visitor returns false.
        for (Map.Entry<K,V> kvEntry : primaryCache.entrySet())
        {
           if (!kvVisitor.visit(kvEntry.getKey(), kvEntry.getValue()))
               break;
        }
    }

    public int size()
    {
        return primaryCache.size();
    }

    public Searchable getSearchable()
    {
        return searchable;
    }

    public Collection<V> values()
    {
        // Live view of the primary map; changes to the cache show through it.
        return primaryCache.values();
    }

    public void setMyBuilder(CacheBuilderImpl<K, V> myBuilder)
    {
        this.myBuilder = myBuilder;
    }
}
