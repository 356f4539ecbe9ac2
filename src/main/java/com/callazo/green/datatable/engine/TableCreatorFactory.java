/*
 * Hands out a new TableCreator, which holds no state, on every call.
 */
package com.callazo.green.datatable.engine;

public class TableCreatorFactory {

    public TableCreator create() {
        return new TableCreator();
    }
}
