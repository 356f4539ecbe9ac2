package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Insert
{
    /**
     * Executes the insert statement and returns the generated key for tables with auto-increment.
     *
     * @return the auto-generated key (for tables with auto-increment), otherwise null.
     */
    @Nullable
    Number execute(@NotNull DatabaseConnection connection) throws DatabaseException;
}
