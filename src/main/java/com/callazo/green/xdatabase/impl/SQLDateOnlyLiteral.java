package com.callazo.green.xdatabase.impl;

import java.sql.Types;
import java.util.Date;

/**
 * Date literal without a time of day, written as a JDBC date escape such as {d '2021-03-10'}.
 */
public class SQLDateOnlyLiteral extends SQLDateLiteral {
    public SQLDateOnlyLiteral(Date value) {
        // The time of day is not written: 14:05:09 on any day gives only the year, month and day.
        super(value, Types.DATE);
    }

    /**
     * Wraps each date in its own literal, keeping order; a null element becomes a NULL literal.
     */
    public static SQLDateOnlyLiteral[] fromArray(Date[] set) {
        // A null array throws a NullPointerException, and an empty array gives an empty array.
        SQLDateOnlyLiteral[] literals = new SQLDateOnlyLiteral[set.length];
        for (int i = 0; i < literals.length; i++) {
            literals[i] = new SQLDateOnlyLiteral(set[i]);
        }
        return literals;
    }
}
