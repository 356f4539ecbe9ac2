/*
 * Boolean expression of the SQL DSL, combined with literals, other boolean expressions or
 * subqueries through eq, and, or, not and in; each returns an SQLBool, so conditions chain.
 */
package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import org.jetbrains.annotations.NotNull;

/**
 * A boolean SQL expression.
 */
public interface SQLBool extends SQLType<Boolean> {
    SQLBool eq(@NotNull Boolean literal);

    SQLBool eq(@NotNull SQLBool val);

    SQLBool eq(@NotNull SubQuery<? extends SQLBool> subQuery);

    SQLBool and(@NotNull SQLBool val);

    SQLBool and(@NotNull SubQuery<? extends SQLBool> subQuery);

    SQLBool not();

    SQLBool or(@NotNull SQLBool val);

    SQLBool or(@NotNull SubQuery<? extends SQLBool> subQuery);

    SQLBool in(Boolean ... set);

    SQLBool in(SQLType<Boolean>... set);

    SQLBool in(SubQuery<? extends SQLBool> subQuery);
}
