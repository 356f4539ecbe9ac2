/*
 * Fluent description of one cache attribute: each setter returns this, searchType defaults to
 * Indexed and orderType to None, and the property path falls back to the name when no expression
 * is set.
 */
package com.callazo.green.cachemanager;

public class SearchAttributeImpl implements SearchAttribute
{
    private String name;
    private String expression;
    private SearchType searchType = SearchType.Indexed;
    private OrderType orderType = OrderType.None;

    public String getName()
    {
        return name;
    }

    public String getExpression()
    {
        return getBeanPath();
    }

    public String getBeanPath()
    {
        // With name("price") and no expression this returns "price"; getExpression returns the
        // same path, which CacheImpl uses both to read and to write the value.
        return expression==null?name:expression;
    }

    public SearchAttribute name(String name)
    {
        this.name = name;
        return this;
    }

    public SearchAttribute expression(String expression)
    {
        this.expression = expression;
        return this;
    }

    public SearchAttribute searchType(SearchType searchType)
    {
        this.searchType = searchType;
        return this;
    }

    public SearchAttribute orderType(OrderType orderType)
    {
        this.orderType = orderType;
        return this;
    }

    public SearchType getSearchType()
    {
        return searchType;
    }

    public OrderType getOrderType()
    {
        return orderType;
    }
}
