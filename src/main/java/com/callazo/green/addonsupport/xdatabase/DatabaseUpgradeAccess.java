package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;

import org.jetbrains.annotations.NotNull;

/**
 * A limited database statement access for use while changing the structure of a database schema.
 *
 */
public interface DatabaseUpgradeAccess extends DatabaseWriteAccess
{

    /**
     * Create a copy of the provided column without its constraints. After the copy is added,
     * the data can be moved to the new column.
     *
     * @param colToCopy the column to copy
     * @param <C> the type of the column
     * @return the copy of the column to copy.
     * @throws DatabaseException wraps any exception that may occur while changing the database structure
     * @see #addColumnConstraints(Column) to add back the constraints
     */
    @NotNull
    <C extends Column<?>> C addColumnWithoutConstraints(@NotNull C colToCopy) throws DatabaseException;

    /**
     * Add back the constraints after the data is copied.
     *
     * @param col the column to add the constraints to.
     * @throws DatabaseException wraps any database exception that may occur while changing the database structure.
     */
    void addColumnConstraints(@NotNull Column<?> col) throws DatabaseException;

    /**
     * Drops the column, used after its data has been moved to a copy.
     */
    void dropColumn(@NotNull Column<?> col) throws DatabaseException;

    /**
     * Adds or drops a whole table during an upgrade, through the same limited access.
     */
    void addTable(@NotNull TableSchema table) throws DatabaseException;
    void dropTable(@NotNull TableSchema table) throws DatabaseException;
    /**
     * Adds a key between tables during an upgrade.
     */
    void addForeignKey(ForeignKey foreignKey) throws DatabaseException;
}
