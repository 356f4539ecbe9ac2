/*
 * Defines one database by name and version along with its tables. It builds select, sub-select,
 * insert, update and delete statements against those tables. create and connect each return a
 * DatabaseConnection for the given settings, and connect can also fail with
 * DatabaseVersionMismatchException. Database wraps an instance obtained from DatabaseFactory and
 * forwards its calls here.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;

/**
 * The definition of a database and its schema.
 */
public interface DatabaseSchema
{
    @NotNull
    String getName();

    int getVersion();

    @NotNull
    DatabaseConnection create(@NotNull DatabaseConnectionInfo connInfo) throws DatabaseConnectionException, DatabaseException;

    @NotNull
    DatabaseConnection connect(@NotNull DatabaseConnectionInfo connInfo) throws DatabaseConnectionException, DatabaseException, DatabaseVersionMismatchException;

    void runUpgrade(@NotNull DatabaseSchema newDB, @NotNull UpgradeTask task) throws UpgradeException;

    @NotNull
    TableSchema addTable(@NotNull String name);

    @NotNull
    Query buildSelect(@NotNull SQLType<?>... columns);

    @NotNull
    <T extends SQLType<?>> SubQuery<T> buildSubSelect(@NotNull T column);

    @NotNull
    Insert buildInsert(@NotNull SetExpression... sets);

    @NotNull
    Update buildUpdate(@NotNull SetExpression... sets);

    /**
     * Delete statements are represented by the Update type.
     */
    @NotNull
    Update buildDelete(@NotNull TableSchema table);
}
