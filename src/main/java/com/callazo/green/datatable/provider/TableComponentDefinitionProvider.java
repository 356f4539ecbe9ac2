package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.generators.TableComponentGeneratorDefinition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This interface defines a provider of table component definitions for an extension of the DataTable Engine.
 *
 * @param <Type> The kind of {@link TableComponentGeneratorDefinition} this provider supplies.
 * @see ColumnGeneratorProvider
 * @see RowGeneratorProvider
 * @see TableProcessorProvider
 * @see WhereGeneratorProvider
 */
public interface TableComponentDefinitionProvider<Type extends TableComponentGeneratorDefinition> {
    /**
     * Gets a list of the definitions that this provider provides.
     * @return List of the definitions that this provider provides.
     */
    @NotNull
    List<Type> getDefinitions();
}
