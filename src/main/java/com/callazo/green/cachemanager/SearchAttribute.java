package com.callazo.green.cachemanager;

/**
 * This interface is used to specify attributes which are searchable
 * Each one of the attributes are derived from the bean/interface
 * which is extracted as a generic type in a cache.
 * <p/>
 * For example, if the cache is being built for a NavNode, the following attributes
 * represent an unordered, keyed search:
 * <ul>
 * <li>name: devName</li>
 * <li>expression: displayName</li>
 * <li>searchtype: Keyed</li>
 * <li>orderType: None</li>
 * </ul>
 * <p/>
 * This corresponds to a call to NavNode.getDisplayName().
 */
public interface SearchAttribute {
    /**
     * Keyed attributes support unique lookups (getUnique, updateUnique). Indexed attributes only
     * support collection searches.
     */
    public enum SearchType {
        Primary, Indexed, Keyed
    }

    /**
     * Anything other than None is needed for getOrdered and getLast. None makes those calls throw
     * CacheInvalidAttributeOrderException.
     */
    public enum OrderType {
        None, Ascending, Descending
    }

    public String getName();

    /**
     * Property expression read from the cached bean, for example displayName maps to
     * getDisplayName().
     */
    public String getExpression();

    public String getBeanPath();

    /**
     * The setters return the attribute itself so calls can be chained when building it.
     */
    public SearchAttribute name(String name);

    public SearchAttribute expression(String expression);

    public SearchAttribute searchType(SearchType type);

    public SearchAttribute orderType(OrderType type);

    public SearchType getSearchType();

    public OrderType getOrderType();

}
