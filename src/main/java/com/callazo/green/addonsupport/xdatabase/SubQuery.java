package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;

/**
 * A subquery is one query used within another such as "WHERE id IN (sub-query)" and it returns
 * a limited set of things that can be used as part of a larger query or condition. The provided
 * <code>T</code> represents the one "column" that will be returned from the subquery.
 *
 * @param <T> The type of the column of values the sub-query will return.
 */
public interface SubQuery<T extends SQLType<?>>
{
    /**
     * Filters the rows of the subquery and returns the same subquery, so calls can be chained.
     */
    @NotNull
    SubQuery<T> where(@NotNull SQLBool condition);
}
