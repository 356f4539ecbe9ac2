package com.callazo.green.datatable.provider;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.datatable.variable.TableVariableDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Implement this interface to provide custom data tables.
 */
public interface SystemReport
{
    /**
     * Gets the display name shown to the user.
     *
     * @param locale this is the locale.  This allows you to return localized text to the operator.
     * @return display name to use.
     */
    String getDisplayName(Locale locale);

    /**
     * The category to use in the report.
     *
     * @return the category to use.
     */
    default String getReportCategory()
    {
        // Reports that do not override this share the "default" category.
        return "default";
    }

    /**
     * Indicates whether to show this data table in the reports list for a location.  Note that generally you would choose
     * not to show a data table for a location if the current operator doesn't have access to the data used in the table.
     *
     * @param operator       the operator.
     * @param treeSelection  the current tree selection.
     * @return true information has ability to be displayed for the tree selection.
     */
    boolean isTableForLocation(@NotNull Operator operator, @NotNull Location treeSelection);

    /**
     * This method generates the data table report.  It can be created with the
     * table builder provided.  It is a normal responsibility of this data table
     * to append rows of data to the tables.
     *
     * If there is a problem building the table, throw the exception.  However,
     * if the table can still be viewed without this data, you may choose to log
     * the exception and generate as much as you can of the table.
     *
     *
     * @param tableBuilder          the table builder to add columns.  Do not keep the references, ever.
     * @param reportId    the reference id of this report.
     * @param executionContext      the context in which the report is being run.
     * @return table prepared for rendering.
     * @throws TableException       in case of problem creating table.
     */
    Table createTable(@NotNull TableBuilder tableBuilder, @NotNull String reportId, @NotNull ExecutionContext executionContext) throws TableException;

    /**
     * Gets the list of table variables used within this custom table or empty list.
     *
     * @return the list of table variables for this table or empty list.
     */
    default List<TableVariableDefinition> getTableVariableDefinitions()
    {
        // Returns an immutable empty list by default.
        return Collections.emptyList();
    }
}
