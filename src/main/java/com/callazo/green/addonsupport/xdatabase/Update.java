package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.type.SQLBool;

import org.jetbrains.annotations.NotNull;

/**
 * Builds and executes an UPDATE command. Currently, only where/execute are supported.
 */
public interface Update {

    /**
     * Returns an Update so the condition can be chained before execute.
     */
    @NotNull
    Update where(@NotNull SQLBool where);

    void execute(@NotNull DatabaseConnection conn) throws DatabaseException;
}
