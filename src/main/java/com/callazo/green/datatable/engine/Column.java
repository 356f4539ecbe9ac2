package com.callazo.green.datatable.engine;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A column of a table, found through its reference name and rendered with its own renderer.
 */
public interface Column
{
    /**
     * Creates a display name for a given column entry dictated by the locale passed in by the
     * client.
     *
     * @param locale user or system locale
     * @return a column name set by the user
     */
    @NotNull
    String getDisplayName(@NotNull Locale locale);

    /**
     * The column reference name should be an invariant value across all locales so that
     * definitions can use that reference without change.
     *
     * @return column reference name
     */
    @NotNull
    String getReferenceName();

    /**
     * Controls how the cells in a given {@link Column} will be rendered.
     * @return An enumerated value that controls how a cell is rendered.
     */
    @NotNull
    RenderingCondition getRenderingCondition();

    /**
     * Defines the cell renderer for a column.
     *
     * @return the associated cell renderer
     */
    @NotNull
    CellRenderer getCellRenderer();
}
