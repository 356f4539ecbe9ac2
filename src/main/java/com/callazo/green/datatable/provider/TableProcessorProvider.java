package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.generators.TableProcessor;
import com.callazo.green.datatable.generators.TableProcessorDefinition;

/**
 * Provides the definitions of table processors for an extension of the DataTable Engine.
 *
 * @see TableComponentDefinitionProvider
 */
public interface TableProcessorProvider extends TableComponentDefinitionProvider<TableProcessorDefinition<? extends TableProcessor>> {
}
