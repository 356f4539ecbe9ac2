/*
 * The read access given to a QueryTask: it runs a Query and returns its Result.
 */
package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;

public interface DatabaseReadAccess
{
    @NotNull
    Result execute(@NotNull Query query) throws DatabaseException;
}
