package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.generators.WhereGenerator;
import com.callazo.green.datatable.generators.WhereGeneratorDefinition;

/**
 * Provides the definitions of where generators for an extension of the DataTable Engine.
 *
 * @see TableComponentDefinitionProvider
 */
public interface WhereGeneratorProvider extends TableComponentDefinitionProvider<WhereGeneratorDefinition<? extends WhereGenerator>> {

}
