/*
 * A select statement from buildSelect; each method returns a Query, so conditions, ordering and
 * joins can be chained.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;

import org.jetbrains.annotations.NotNull;

public interface Query
{
    @NotNull
    Query where(@NotNull SQLBool condition);

    @NotNull
    Query orderBy(@NotNull OrderByExpression... orderings);

    @NotNull
    Query joinUsing(@NotNull ForeignKey... keys);
}
