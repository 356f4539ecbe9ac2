/*
 * String expression of the SQL DSL offering equality, case-insensitive equality and set membership
 * against literals, other string expressions or subqueries; each returns an SQLBool.
 */
package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import org.jetbrains.annotations.NotNull;

/**
 * A string SQL expression.
 */
public interface SQLString extends SQLType<String> {
    SQLBool eq(@NotNull String literal);

    SQLBool eq(@NotNull SQLString column);

    SQLBool eq(@NotNull SubQuery<? extends SQLString> subQuery);

    SQLBool eqIgnoreCase(@NotNull String literal);

    SQLBool eqIgnoreCase(@NotNull SQLString column);

    SQLBool eqIgnoreCase(@NotNull SubQuery<? extends SQLString> subQuery);

    SQLBool in(@NotNull String... set);

    /**
     * Takes SQLString expressions such as other StringColumns, so membership can be tested against
     * columns as well as literals.
     */
    SQLBool in(@NotNull SQLString... set);

    SQLBool in(@NotNull SubQuery<? extends SQLString> subQuery);
}
