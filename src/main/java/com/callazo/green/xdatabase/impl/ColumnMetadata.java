package com.callazo.green.xdatabase.impl;

/**
 * Metadata describing a database column.
 */
public interface ColumnMetadata {

    /**
     * @return  The name denotes the column's name.
     */
    String getName();

    /*
     * @return returns the type of the column as int based on java.sql.Types
     */
    int getRawType();

    /*
     * @return returns the SQL type name of the column as String
     */
    String getTypeName();

    /**
     * @return length of the column as int
     */
    int getLength();

    /**
     * @return column's digits as int
     */
    int getDigits();

    /**
     * @return A boolean to indicate whether the column allows for NULL values or not.
     */
    boolean doesAllowNull();
}
