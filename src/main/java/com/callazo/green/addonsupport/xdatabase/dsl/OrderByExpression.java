package com.callazo.green.addonsupport.xdatabase.dsl;

/**
 * An ORDER BY term: a column and a direction.
 */
public interface OrderByExpression {
    Column<?> getColumn();

    /**
     * False means a descending term.
     */
    boolean isAscending();
}
