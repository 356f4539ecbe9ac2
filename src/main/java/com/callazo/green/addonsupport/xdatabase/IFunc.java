/*
 * A package-private contract for the function implementations that Func forwards to. The instance
 * is found in the application context by BeanReference using IFunc.class. Separate overloads of
 * max and min keep numeric and date expressions apart, so the result type matches the input type.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.type.SQLDate;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.addonsupport.xdatabase.type.SQLString;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;

/**
 * The implementation interface looked up from the application context
 */
interface IFunc
{
    @NotNull
    SQLNumber max(@NotNull SQLNumber expr);

    @NotNull
    SQLDate max(@NotNull SQLDate expr);

    @NotNull
    SQLNumber min(@NotNull SQLNumber expr);

    @NotNull
    SQLDate min(@NotNull SQLDate expr);

    @NotNull
    SQLNumber avg(@NotNull SQLNumber expr);

    @NotNull
    SQLNumber count(@NotNull SQLType<?> expr);

    @NotNull
    SQLNumber round(@NotNull SQLNumber expr);

    @NotNull
    SQLString upper(@NotNull SQLString str);

    @NotNull
    SQLString lower(@NotNull SQLString str);
}
