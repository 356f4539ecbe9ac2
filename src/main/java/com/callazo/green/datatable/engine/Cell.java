package com.callazo.green.datatable.engine;

import com.callazo.green.datatable.util.ValueConversionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table components provide access to the row cells through implementations of the Cell interface.
 * For example, {@link com.callazo.green.datatable.builder.RowBuilder#addCell(Column, Cell)}
 *
 */
public interface Cell<DataType>
{
    /**
     * Returns the raw value member that is used during serialization.
     *
     * @return a value member specific to the type of {@link Cell}
     */
    @Nullable
    DataType getRawValue();


    /**
     * Returns a value that has been transformed from the raw data type.  This value is used
     * to present values.
     *
     * @return the representation of the cell value, if possible
     */
    @Nullable
    Object getValue();

    /**
     * Getter to return a value converted to a specific type.
     *
     * @param targetType the type to convert to
     * @param defaultValue the value to use if conversion is not possible
     * @param <T> target type
     * @return the converted value or the default value
     */
    @Nullable
    <T> T getCellValueAsType(@NotNull Class<T> targetType, @Nullable T defaultValue);

    /**
     * Getter to return a value converted to a specific type.
     *
     * @param targetType the type to convert to
     * @param <T> target type
     * @return the converted value
     *
     * @throws com.callazo.green.datatable.util.ValueConversionException
     */
    <T> T getCellValueAsType(@NotNull Class<T> targetType) throws ValueConversionException;

    /**
     * Use this to determine if a cell value is valid.
     * @return the internal data state of the cell; see {@link CellState}
     */
    @NotNull
    CellState getState();

    /**
     * Describes the error when the cell state is {@link CellState#Error}.
     *
     * @return an optional text string describing the error
     */
    @Nullable
    String getErrorReason();

    /**
     * Cell values can have an optional suffix.
     *
     * @return a value suffix or null.
     */
    @Nullable
    String getValueSuffix();

    /**
     * A link reference for the cell.
     *
     * @return a link reference or null
     */
    @Nullable
    String getLink();
}
