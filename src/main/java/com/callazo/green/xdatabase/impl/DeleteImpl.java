/*
 * Renders DELETE FROM on one table, followed by the WHERE clause inherited from UpdateImpl. parse
 * registers the table with the context only once, guarded by the parsed flag, so repeated getSQL
 * calls reuse the same table reference.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

public class DeleteImpl extends UpdateImpl {

    private final TableDefinition tableDef;

    public DeleteImpl(TableSchemaImpl table) {
        super();
        this.tableDef = table.getDefinition();
    }


    @Override
    protected void parse(SQLContext context) throws DatabaseException {
        if (!parsed) {
            context.addTableReference(tableDef);
            parsed = true;
        }
    }

    @Override
    protected String getSQL(SQLContext context) throws DatabaseException {
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ");
        builder.append(getFirstTableName(context));
        builder.append(getWhere(context));

        return builder.toString();

    }
}
