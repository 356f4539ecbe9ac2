/*
 * Exposes a column's backing definition and a way to copy the column into another table.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

public interface ColumnPrivate extends Cloneable
{
    public ColumnDefinition getDefinition();

    public ColumnPrivate cloneForTable(TableDefinition tableDef);
}
