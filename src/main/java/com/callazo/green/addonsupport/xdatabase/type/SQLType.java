package com.callazo.green.addonsupport.xdatabase.type;

/**
 * A typed SQL expression (column, literal or function) of the SQL DSL.
 */
public interface SQLType<T> {
    /**
     * The only way to test for NULL, because the typed comparisons take non-null arguments.
     */
    SQLBool isNull();

    SQLBool isNotNull();

    int getSqlType();
}
