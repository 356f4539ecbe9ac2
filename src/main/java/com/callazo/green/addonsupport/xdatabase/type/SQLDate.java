/*
 * Date expression of the SQL DSL. Each comparison takes a Date literal, another SQLDate or a
 * subquery yielding one, and returns an SQLBool that can be combined with and, or and not.
 */
package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import java.util.Date;
import org.jetbrains.annotations.NotNull;

/**
 * A date SQL expression.
 */
public interface SQLDate extends SQLType<Date> {
    SQLBool eq(@NotNull Date literal);

    SQLBool eq(@NotNull SQLDate val);

    SQLBool eq(@NotNull SubQuery<? extends SQLDate> subQuery);

    SQLBool ne(@NotNull Date literal);

    SQLBool ne(@NotNull SQLDate val);

    SQLBool ne(@NotNull SubQuery<? extends SQLDate> subQuery);

    SQLBool before(@NotNull Date literal);

    SQLBool before(@NotNull SQLDate val);

    SQLBool before(@NotNull SubQuery<? extends SQLDate> subQuery);

    SQLBool notBefore(@NotNull Date literal);

    SQLBool notBefore(@NotNull SQLDate val);

    SQLBool notBefore(@NotNull SubQuery<? extends SQLDate> subQuery);

    SQLBool after(@NotNull Date literal);

    SQLBool after(@NotNull SQLDate val);

    SQLBool after(@NotNull SubQuery<? extends SQLDate> subQuery);

    SQLBool notAfter(@NotNull Date literal);

    SQLBool notAfter(@NotNull SQLDate val);

    SQLBool notAfter(@NotNull SubQuery<? extends SQLDate> subQuery);

    SQLBool in(@NotNull Date... set);

    /**
     * Takes SQLType<Date> rather than SQLDate, unlike the other expression overloads, so any
     * expression typed Date fits here.
     */
    SQLBool in(@NotNull SQLType<Date> ... set);

    SQLBool in(@NotNull SubQuery<? extends SQLDate> subQuery);
}
