/*
 * A unit of read work passed to runQuery; its result may be null.
 */
package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface QueryTask<T>
{
    @Nullable
    T execute(@NotNull DatabaseReadAccess access) throws DatabaseException;
}
