/*
 * Wraps an inner query that selects one column, so it can be used where a subquery is expected.
 * where passes the predicate to that query and returns this for chaining, and getInnerQuery hands
 * the query to the code that renders it.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;

public class SubQueryImpl<T extends SQLType<?>> implements SubQuery<T> {
    private final QueryImpl query;

    public SubQueryImpl(T column) {
        query = new QueryImpl(column);
    }

    @NotNull
    public SubQuery<T> where(@NotNull SQLBool predicate) {
        query.where(predicate);
        return this;
    }

    public QueryImpl getInnerQuery() {
        return query;
    }
}
