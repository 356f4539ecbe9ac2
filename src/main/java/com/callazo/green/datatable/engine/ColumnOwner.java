/*
 * Lets rows look up a column by reference name and check whether a column belongs to the owner.
 */
package com.callazo.green.datatable.engine;

public interface ColumnOwner {
    Column findColumn(String referenceName) throws ColumnNotFoundException;
    boolean hasColumn(Column col);
}
