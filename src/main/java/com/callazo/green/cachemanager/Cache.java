package com.callazo.green.cachemanager;

import java.util.Collection;

/**
 * A cache of values identified by a primary key.
 * <p/>
 * Clients can search for entries using the {@link #get(Comparable)} and {@link #get(SearchAttribute, Comparable)}
 * methods shown below.
 * <p/>
 * The primary key specified as a type of K, extends Comparable, is required in order to insure uniqueness. The
 * {@link Cache.Visitor} retains this primary key and it can be used to uniquely identify the entries within the cache.
 * <p/>
 * Extended attributes searches can also be performed using {@link #get(SearchAttribute, Comparable)}.
 * Field indexes, searches, and their sort order are specified with the search attributes of the
 * {@link Searchable} the cache is built with.
 *
 * @param <K> the key attribute type
 * @param <V> the value attribute type
 */
public interface Cache<K extends Comparable, V> {

    /**
     * Callback handed each entry in primary key order by visitAll, together with the primary key
     * that uniquely identifies it. The returned flag is left to the walking implementation to
     * interpret.
     */
    public interface Visitor<K, V> {
        /**
         * The key passed here is the same primary key used by get and remove, so it can be held on
         * to and used to look the entry up again.
         */
        public boolean visit(K key, V objectValue);
    }

    /**
     * Indicates if the item is in the cache.
     *
     * @param primaryKey the primary key to check of existence in cache
     * @return <i>true</i> when the primary key is found
     */
    boolean containsKey(K primaryKey);

    /**
     * Gets the value from the cache based on a primary key.
     *
     * @param primaryKey the primary key to locate the cached value
     * @return the cached attribute
     */
    V get(K primaryKey);

    /**
     * Gets the values from the cache based on a search key
     *
     * @param searchAttr the search attribute to compare
     * @param value      the base value to compare
     * @return the collection of matched entries
     */
    Collection<V> get(SearchAttribute searchAttr, Comparable value);

    /**
     * Gets a single value from the cache based on a search key
     *
     * @param searchAttr  the search attribute to compare
     * @param maxPriority the base value to compare
     * @return the matched value
     */
    V getUnique(SearchAttribute searchAttr, Comparable maxPriority) throws CacheSearchAttributeTypeMustBeKeyedException;

    /**
     * Gets a collection of cached items based on a specific search attribute
     *
     * @param searchAttr the search attribute to order
     * @return the ordered collection
     */
    Collection<V> getOrdered(SearchAttribute searchAttr) throws CacheInvalidAttributeOrderException;

    /**
     * Gets a single item based on the last found entry of a specific search attribute
     * The search attribute sorted value is used to determine the last item.
     *
     * @param searchAttr the search attribute to order
     * @return the last ordered entry
     */
    V getLast(SearchAttribute searchAttr) throws CacheInvalidAttributeOrderException;

    /**
     * Gets the last cached item based on the highest search key
     *
     * @return the last ordered entry
     */
    V getLast() throws CacheInvalidAttributeOrderException;

    /**
     * Gets the name of the cache. This is so that a cache manager
     * can retrieve it by name.
     *
     * @return the cache name, which is registered by the builder
     */
    String getName();

    /**
     * Puts an item into the cache
     *
     * @param cachedKey   the unique key to identify the entry
     * @param cachedValue the item to cache
     * @return the existing instance of the value replaced or null when no items replaced
     * @throws CachePrimaryKeyViolation thrown when the entry with the same primary key exists and removal failed
     */
    public V put(K cachedKey, V cachedValue) throws CachePrimaryKeyViolation;

    /**
     * Updates the matching cached item based on the search key value
     *
     * @param searchAttr  the search attribute to compare
     * @param maxPriority the base value to compare
     * @return the matched value
     */
    public V updateUnique(SearchAttribute searchAttr, Comparable maxPriority, Comparable updateValue) throws CacheSearchAttributeTypeMustBeKeyedException;

    /**
     * Updates the matching cached item(s) based on the search key value
     *
     * @param searchAttr  the search attribute to compare
     * @param maxPriority the base value to compare
     * @return the collection of matched values
     */
    public Collection<V> updateAll(SearchAttribute searchAttr, Comparable maxPriority, Comparable updateValue);

    /**
     * Updates the matching cached item based on the primary key requested
     *
     * @param primaryKey  the primary key of the entry to update
     * @param searchAttr  the search attribute to compare
     * @param maxPriority the base value to compare
     * @return the requested matched value
     */
    public V updateByPrimarykey(K primaryKey, SearchAttribute searchAttr, Comparable maxPriority);

    /**
     * Removes an item from the cache based on its key
     *
     * @param cachedValue the key of the item to remove
     * @return <i>true</i> when the item is found and removed
     */
    public boolean remove(K cachedValue);

    /**
     * Removes all items from the cache
     */
    public void removeAll();

    /**
     * Gives the cache size of entries
     *
     * @return the count of cache entries
     */
    public int size();

    /**
     * Provides the searchable configuration manager for the cache items.
     *
     * @return the search configuration item allowing for addition attributes
     */
    public Searchable getSearchable();

    /**
     * Gets the primary key attribute based on the key provided
     *
     * @param findKey the search key to find the primary key around
     * @return the primary key
     */
    public K floorKey(K findKey);

    /**
     * Walks the primary key index attribute and sends the cached entries based on the index
     *
     * @param walkVisitor the visitor instance to receive events
     */
    public void visitAll(Visitor<K, V> walkVisitor);

    /**
     * Gets a collection of the cache item values
     *
     * @return the collections of items in the cache
     */
    public Collection<V> values();
}
