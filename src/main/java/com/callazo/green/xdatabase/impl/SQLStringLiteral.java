/*
 * Represents a string constant in the expression tree, rendered through the bridge's escaping, and
 * turns plain string arrays into such constants.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

public class SQLStringLiteral extends SQLStringImpl {
    public SQLStringLiteral(String value) {
        super(Type.LITERAL, value);
    }

    @Override
    public String getValue(SQLContext context) throws DatabaseException {
        // A null value renders as the SQL keyword NULL instead of being escaped.
        if (value == null)
            return "NULL";

        return context.getBridge().escapeStringLiteral(value);
    }

    /**
     * Output keeps input order and length; a null element becomes a literal that renders as NULL.
     */
    public static SQLStringLiteral[] fromArray(String[] set) {
        SQLStringLiteral[] literals = new SQLStringLiteral[set.length];

        for (int i = 0; i < literals.length; i++) {
            literals[i] = new SQLStringLiteral(set[i]);
        }

        return literals;
    }
}
