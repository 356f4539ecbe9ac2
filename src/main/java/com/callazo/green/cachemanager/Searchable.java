package com.callazo.green.cachemanager;

/**
 * Holds the search attributes a cache is built with. It decides which fields are indexed, how they
 * are searched and how they are sorted.
 */
public interface Searchable {
    /**
     * Adds a search attribute to the list of searchable items
     *
     * @param searchAttr the search attribute to add to the search list
     * @return the searchable
     */
    public Searchable addSearchAttribute(SearchAttribute searchAttr);

    /**
     * Gets the search attribute based on the name of the searchable
     *
     * @param attribute the name of the attribute to lookup
     * @return the search attribute
     */
    public SearchAttribute findSearchAttribute(String attribute);
}
