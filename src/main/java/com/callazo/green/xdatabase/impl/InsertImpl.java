/*
 * Builds an INSERT from set expressions. parse checks that exactly one table is referenced and
 * that no column is set twice. It also checks that every NOT NULL column other than the
 * auto-increment one is set, and decides whether a prepared statement is needed. getSQL lists the
 * columns and values in the order the sets were given. execute passes the insert back to the
 * connection's execute method.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Insert;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.columns.ColumnPrivate;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class InsertImpl extends StatementBase implements Insert, StatementPrivate {

    public InsertImpl(SetExpression... sets) {
        super();
        // The varargs array is cloned, so later changes to the caller's array do not alter this
        // insert.
        this.sets = sets.clone();
        this.columns = SetExpressionImpl.extractColumns(sets);
    }

    @Override
    protected void parse(SQLContext context) throws DatabaseException {
        if (!parsed) {

            scanTables(context);

            if (context.getTables().size() != 1)
                throw new DatabaseException("Insert must refer to exactly one table");

            TableDefinition tableDef = context.getTables().get(0);

            List<ColumnDefinition> definedColumns = tableDef.getColumns();

            Set<String> columnReferences = SetExpressionImpl.extractColumnNameSet(sets);

            // A repeated column collapses in the name set. For example, setting "a" twice gives
            // one name for two sets, and the insert is rejected.
            if (columnReferences.size() != sets.length) {
                throw new DatabaseException("Columns may not be set more than once");
            }

            for (ColumnDefinition column : definedColumns) {
                if ((!column.doesAllowNull()) && (column.getTableDefinition().getAutoIncrementingColumn() != column)) {  // Ignore NOT NULL for id column
                    if (!columnReferences.contains(column.getName()))
                        throw new DatabaseException("Column '" + column.getName() + "' may not be null, but is not set");
                }
            }

            SQLType<?>[] sqlTypes = SetExpressionImpl.extractValues(sets);
            // Stops at the first value that needs a prepared statement; once the flag is true, the
            // loop does not clear it.
            for (int index = 0; index < sqlTypes.length && !useTemporaryPreparedStatement; ++index) {
                SQLTypeImpl<?> type = (SQLTypeImpl<?>) sqlTypes[index];
                useTemporaryPreparedStatement = type.requiresPreparedStatement();
            }

            parsed = true;
        }
    }

    @Override
    protected String getSQL(SQLContext context) throws DatabaseException {

        StringBuilder builder = new StringBuilder();

        builder.append("INSERT INTO ");
        builder.append(getFirstTableName(context));
        builder.append(" (");

        for (int i = 0; i < sets.length; ++i) {
            SetExpressionImpl setExpression = (SetExpressionImpl) sets[i];

            builder.append(setExpression.getColumn().getName());

            if (i + 1 < sets.length) {
                builder.append(", ");
            }
        }

        builder.append(") ");

        builder.append("VALUES ");
        builder.append("(");

        for (int i = 0; i < sets.length; ++i) {
            SetExpressionImpl setExpression = (SetExpressionImpl) sets[i];
            SQLType<?> expression = setExpression.getValue();
            SQLType<?> column = (SQLType<?>) setExpression.getColumn();

            builder.append(buildAssignmentExpressionString(expression, column, context));

            if (i + 1 < sets.length) {
                builder.append(", ");
            }
        }

        builder.append(")");


        return builder.toString();
    }

    /**
     * Returns the table of the first column that is a ColumnPrivate, or null if none is.
     */
    public TableDefinition getTableDefinition() {
        for (SQLType<?> column : columns) {
            if (column instanceof ColumnPrivate)
                return ((ColumnPrivate) column).getDefinition().getTableDefinition();
        }
        return null;
    }

    public Number execute(@NotNull DatabaseConnection connection) throws DatabaseException {
        return connection.execute(this);
    }

}
