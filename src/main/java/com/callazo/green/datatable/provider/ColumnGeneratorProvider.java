package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.generators.ColumnGenerator;
import com.callazo.green.datatable.generators.ColumnGeneratorDefinition;

/**
 * Provides the definitions of column generators for an extension of the DataTable Engine.
 *
 * @see TableComponentDefinitionProvider
 */
public interface ColumnGeneratorProvider extends TableComponentDefinitionProvider<ColumnGeneratorDefinition<? extends ColumnGenerator>> {
}
