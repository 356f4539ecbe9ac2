package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.column.FloatColumn;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Result
{
    /**
     * Returns the value of the current record.
     *
     * @param type the column from which to retrieve the value
     * @param <T> the java type represented by the provided column
     * @return the value of the record or null if the record's value is null.
     * @throws DatabaseException if the type is not found in the results or the provided type is incorrect.
     */
    @Nullable
    <T> T get(@NotNull SQLType<T> type) throws DatabaseException;

    /**
     * These overloads return the boxed numeric type that matches each column type.
     */
    @Nullable
    Float get(@NotNull FloatColumn column) throws DatabaseException;
    @Nullable
    Integer get(@NotNull IntColumn column) throws DatabaseException;
    @Nullable
    Long get(@NotNull LongColumn column) throws DatabaseException;
    @Nullable
    Short get(@NotNull ShortColumn column) throws DatabaseException;

    /**
     * Moves to the next row and returns false when no rows remain; it must be called before the
     * first get.
     */
    boolean next() throws DatabaseException;
}
