package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseWriteAccess extends DatabaseReadAccess
{
    /**
     * Runs an update.
     *
     * @param update the update to run
     * @return the number of rows affected
     * @throws DatabaseException
     */
    int execute(@NotNull Update update) throws DatabaseException;

    @Nullable
    Number execute(@NotNull Insert insert) throws DatabaseException;
}
