/*
 * Plain holder with public fields that pairs a table definition with its name, display name,
 * category, data-only flag and output settings.
 */
package com.callazo.green.datatable.definition;

import com.callazo.green.datatable.engine.TableOutput;

public class  TableDefinitionPersisted {
    public TableDefinition tableDefinition;
    public String name;
    public String displayName;
    public boolean dataOnly;
    public String category;
    public TableOutput output;
}
