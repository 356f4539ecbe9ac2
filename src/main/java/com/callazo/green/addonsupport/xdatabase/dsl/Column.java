package com.callazo.green.addonsupport.xdatabase.dsl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A column of a table, usable in the typed SQL DSL. Its values are of type T.
 */
public interface Column<T> {
    /**
     * @return the name of the column
     */
    @NotNull
    String getName();

    /**
     * @param literal the value to assign, or null for SQL NULL
     * @return the assignment of the value to this column, for an insert or update
     */
    @NotNull
    SetExpression set(@Nullable T literal);
}
