/*
 * Immutable pairing of a column with a sort direction, where true means ascending and false means
 * descending. Both values are fixed at construction and are only read back through the getters.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;

public class OrderByExpressionImpl implements OrderByExpression
{
    private final Column<?> column;
    private final boolean ascending;

    public OrderByExpressionImpl(Column<?> column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public Column<?> getColumn()
    {
        return column;
    }

    public boolean isAscending()
    {
        return ascending;
    }
}
