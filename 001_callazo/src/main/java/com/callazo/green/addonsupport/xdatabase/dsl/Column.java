package com.callazo.green.addonsupport.xdatabase.dsl;

/**
 * A column of a table, usable in the typed SQL DSL.
 */
public interface Column<T> {
}
