/*
 * Numeric literal node that stores its value as text together with a JDBC type matching the Java
 * number class; a null value becomes a NULL literal.
 */
package com.callazo.green.xdatabase.impl;

import java.sql.Types;

public class SQLNumberLiteral extends SQLNumberImpl {
    public SQLNumberLiteral(Number value) {
        // Both helpers run inside the super call. A null value gives the text NULL with type
        // Types.NULL, and a Long 7 gives "7" with BIGINT.
        super(Type.LITERAL, nullSafeToString(value), sqlTypeFromNumber(value));
    }
    /**
     * The primitive overloads skip the class check. Java picks them for int and float arguments,
     * so a literal 3 resolves here rather than to the Number constructor.
     */
    public SQLNumberLiteral(int value) {
        super(Type.LITERAL, Integer.toString(value), Types.INTEGER);
    }

    public SQLNumberLiteral(float value) {
        super(Type.LITERAL, Float.toString(value), Types.FLOAT);
    }

    public static SQLNumberLiteral[] fromArray(Number[] set) {
        SQLNumberLiteral[] literals = new SQLNumberLiteral[set.length];
        for (int i = 0; i < literals.length; i++) literals[i] = new SQLNumberLiteral(set[i]);
        return literals;
    }

    private static String nullSafeToString(Object obj) {
        if (obj == null) return "NULL";
        return obj.toString();
    }

    private static int sqlTypeFromNumber(Number value) {
        if (value == null) return Types.NULL;
        if (value instanceof Integer) return Types.INTEGER;
        if (value instanceof Float) return Types.FLOAT;
        if (value instanceof Long) return Types.BIGINT;
        if (value instanceof Double) return Types.DOUBLE;
        if (value instanceof Short) return Types.SMALLINT;

        // Any other Number subclass, such as BigDecimal, Byte or AtomicInteger, is rejected here.
        throw new IllegalArgumentException("Numeric type for class " + value.getClass().getName() + " not supported");

    }
}
