/*
 * Numeric expression of the SQL DSL. Comparisons (eq, ne, gt, lt, gte, lte) return SQLBool, while
 * arithmetic (plus, minus, mult, div) returns SQLNumber, so a result can be compared or combined
 * again. Each operator takes one of three forms: a Number literal, another SQLNumber, or a
 * subquery yielding one.
 */
package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import org.jetbrains.annotations.NotNull;

/**
 * A numeric SQL expression.
 */
public interface SQLNumber extends SQLType<Number> {
    SQLBool eq(@NotNull Number literal);

    SQLBool eq(@NotNull SQLNumber val);

    SQLBool eq(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLBool gt(@NotNull Number literal);

    SQLBool gt(@NotNull SQLNumber val);

    SQLBool gt(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLBool lt(@NotNull Number literal);

    SQLBool lt(@NotNull SQLNumber val);

    SQLBool lt(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLBool gte(@NotNull Number literal);

    SQLBool gte(@NotNull SQLNumber val);

    SQLBool gte(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLBool lte(@NotNull Number literal);

    SQLBool lte(@NotNull SQLNumber val);

    SQLBool lte(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLBool ne(@NotNull Number literal);

    SQLBool ne(@NotNull SQLNumber val);

    SQLBool ne(@NotNull SubQuery<? extends SQLNumber> subQuery);

    /**
     * Because arithmetic returns SQLNumber, a call like col.mult(2).gt(10) chains: mult yields an
     * SQLNumber and gt turns it into an SQLBool.
     */
    SQLNumber plus(@NotNull Number literal);

    SQLNumber plus(@NotNull SQLNumber val);

    SQLNumber plus(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLNumber minus(@NotNull Number literal);

    SQLNumber minus(@NotNull SQLNumber val);

    SQLNumber minus(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLNumber mult(@NotNull Number literal);

    SQLNumber mult(@NotNull SQLNumber val);

    SQLNumber mult(@NotNull SubQuery<? extends SQLNumber> subQuery);

    SQLNumber div(@NotNull Number literal);

    SQLNumber div(@NotNull SQLNumber val);

    SQLNumber div(@NotNull SubQuery<? extends SQLNumber> subQuery);

    /**
     * Number covers Integer, Long, Double and the like, since IntColumn, LongColumn, ShortColumn
     * and FloatColumn all share this interface.
     */
    SQLBool in(@NotNull Number... set);

    SQLBool in(@NotNull SQLNumber... set);

    SQLBool in(@NotNull SubQuery<? extends SQLNumber> subQuery);
}
