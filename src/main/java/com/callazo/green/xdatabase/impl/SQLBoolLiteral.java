/*
 * Boolean literal node that stores its value as the text "true", "false" or "NULL" and asks the
 * database bridge for the dialect's own spelling when rendered.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

public class SQLBoolLiteral extends SQLBoolImpl {
    public SQLBoolLiteral(Boolean value) {
        super(Type.LITERAL, value == null ? "NULL" : Boolean.toString(value));
    }

    @Override
    public String getValue(SQLContext context) throws DatabaseException {
        // NULL is written unchanged; otherwise the stored text is turned back into a boolean for
        // the bridge.
        if (value.equals("NULL")) return value;
        return context.getBridge().getStringForBooleanLiteral(value.equals("true"));
    }

    public static SQLBoolLiteral[] fromArray(Boolean[] set) {
        SQLBoolLiteral[] literals = new SQLBoolLiteral[set.length];
        // A null element becomes a NULL literal, and the output array keeps the input's order and
        // length.
        for (int i = 0; i < literals.length; i++) literals[i] = new SQLBoolLiteral(set[i]);
        return literals;
    }
}
