/*
 * Stores one table cell value together with a state, an optional reason text and an optional link
 * path. The three setters move the cell between states and keep the fields consistent: an error or
 * no-value state clears the value and stores the reason, while a valid value clears the reason.
 * Typed reads pass the result of getValue to a fresh ValueConverter, and equality and hashing
 * compare all fields by reflection.
 */
package com.callazo.green.datatable.engine;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.datatable.util.ValueConversionException;
import com.callazo.green.datatable.util.ValueConverter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InternalCell<DataType> implements Cell<DataType> {
    @Nullable
    private DataType rawValue;
    @NotNull
    private CellState cellState;
    @Nullable
    private String errorReason;
    @Nullable
    private String link;

    public InternalCell(@Nullable DataType rawValue, @NotNull CellState cellState, @Nullable String errorReason) {
        this.rawValue = rawValue;
        this.cellState = cellState;
        this.errorReason = errorReason;
    }

    /**
     * A no-argument cell starts with no value, the Unknown state and no reason.
     */
    public InternalCell()
    {
        this(null, CellState.Unknown, null);
    }

    public InternalCell(DataType rawValue)
    {
        this(rawValue, CellState.Valid, null);
    }

    @Nullable
    public Object getValue() {
        return getRawValue();
    }

    @Nullable
    public String getValueSuffix()
    {
        return null;
    }

    @Nullable
    public DataType getRawValue() { return rawValue; }

    @Nullable
    @Override
    public String getErrorReason() { return errorReason; }

    /**
     * The exception message becomes the reason, so an exception created without a message leaves
     * the reason null while the state is still Error.
     */
    public void setErrorReasonByException(@NotNull Exception ex) {
        this.cellState = CellState.Error;
        this.errorReason = ex.getMessage();
        rawValue = null;
    }

    public void setNoValueReason(@NotNull String reason) {
        this.cellState = CellState.NoValue;
        this.errorReason = reason;
        rawValue = null;
    }

    public void setValidValue(DataType value)
    {
        this.rawValue = value;
        this.cellState = CellState.Valid;
        this.errorReason = null;
    }

    public final void setLinkLocation(Location linkLocation)
    {
        // Keeps the location only as its relative reference path text, not as the Location object.
        link = linkLocation.toNode().getRelativeReferencePath(null);
    }

    @Override
    @NotNull
    public CellState getState()
    {
        return cellState;
    }

    @Override
    @Nullable
    public <T> T getCellValueAsType(@NotNull Class<T> classOfValue, @Nullable T defaultValue) {
        // Converts the result of getValue, so a subclass that overrides getValue changes what is
        // converted here.
        return new ValueConverter().convert(getValue(), classOfValue, defaultValue);
    }

    @Override
    public <T> T getCellValueAsType(@NotNull Class<T> classOfValue) throws ValueConversionException
    {
        return new ValueConverter().convert(getValue(), classOfValue);
    }

    public String toString() {
        Object value = getValue();
        return value == null ? "" : value.toString();
    }

    @Override
    @Nullable
    public String getLink()
    {
        return link;
    }

    public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

}
