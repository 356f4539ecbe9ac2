/*
 * Supplies, through getDefinitions, the row generator definitions an extension adds to the
 * DataTable Engine.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.generators.RowGenerator;
import com.callazo.green.datatable.generators.RowGeneratorDefinition;

public interface RowGeneratorProvider extends TableComponentDefinitionProvider<RowGeneratorDefinition<? extends RowGenerator>>  {
}
