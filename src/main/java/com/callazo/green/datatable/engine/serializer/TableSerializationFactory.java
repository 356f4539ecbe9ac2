package com.callazo.green.datatable.engine.serializer;

import com.callazo.green.datatable.registry.DataTableRegistry;

/**
 * Creates the table readers and writers.
 */
public class TableSerializationFactory {
    /**
     * Kept as an empty lifecycle hook.
     */
    public void initialize() {
        // no state information at this time
    }

    public TableJsonDecoder createTableReader(TableStore tableStore){
        // Each reader gets a newly created registry and its own decoder state.
        return new TableJsonDecoder(tableStore, DataTableRegistry.create());
    }

    public TableJsonEncoder createTableWriter(){
        return new TableJsonEncoder();
    }
}
