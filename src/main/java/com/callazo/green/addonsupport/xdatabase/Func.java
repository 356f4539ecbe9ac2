/*
 * Static entry points for SQL aggregate and string functions such as max, count and upper. Each
 * call forwards to an IFunc implementation that BeanReference fetches by reflection from the
 * application context and then caches. The first call therefore needs that context to be
 * available, and a failed lookup surfaces as InternalError. The returned SQL types can then be
 * used in statements built by Database or DatabaseSchema.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.type.SQLDate;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.addonsupport.xdatabase.type.SQLString;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;

public final class Func
{
    /**
     * Concurrent first calls may each fetch the bean, but compareAndSet keeps only the first
     * instance stored, and every caller then gets that one.
     */
    private final static BeanReference<IFunc> IMPL = new BeanReference<IFunc>(IFunc.class);

    private Func() {} // utility methods

    @NotNull
    public static SQLNumber max(@NotNull SQLNumber expr)
    {
        return IMPL.get().max(expr);
    }

    @NotNull
    public static SQLDate max(@NotNull SQLDate expr)
    {
        return IMPL.get().max(expr);
    }

    @NotNull
    public static SQLNumber min(@NotNull SQLNumber expr)
    {
        return IMPL.get().min(expr);
    }

    @NotNull
    public static SQLDate min(@NotNull SQLDate expr)
    {
        return IMPL.get().min(expr);
    }

    @NotNull
    public static SQLNumber avg(@NotNull SQLNumber expr)
    {
        return IMPL.get().avg(expr);
    }

    @NotNull
    public static SQLNumber count(@NotNull SQLType<?> expr)
    {
        return IMPL.get().count(expr);
    }

    @NotNull
    public static SQLNumber round(@NotNull SQLNumber expr)
    {
        return IMPL.get().round(expr);
    }

    @NotNull
    public static SQLString upper(@NotNull SQLString str)
    {
        return IMPL.get().upper(str);
    }

    @NotNull
    public static SQLString lower(@NotNull SQLString str)
    {
        return IMPL.get().lower(str);
    }
}
