/*
 * Represents an SQL UPDATE built from one or more column assignments and an optional predicate.
 * parse checks that the statement touches exactly one table and assigns no column twice, and it
 * flags whether a prepared statement is needed. getSQL then renders the statement text from the
 * same assignments, in their given order.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Update;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UpdateImpl extends StatementBase implements Update, StatementPrivate
{
    public UpdateImpl(SetExpression ... sets)
    {
        // The varargs array is cloned, so later changes to the caller's array do not alter this
        // statement.
        this.sets = sets.clone();
        columns = SetExpressionImpl.extractColumns(sets);
    }

    @Override
    @NotNull
    public Update where(@NotNull SQLBool pred)
    {
        // Replaces any earlier predicate; only the last one given is used.
        predicate = pred;
        return this;
    }

    @Override
    protected void parse(SQLContext context) throws DatabaseException
    {
        scanTables(context);

        if (context.getTables().size() != 1)
            throw new DatabaseException("Update must refer to exactly one table");

        // Duplicate column names collapse in the set: assigning column A twice gives a set of size
        // 1 against 2 assignments, which is rejected.
        final Set<String> columnReferences = SetExpressionImpl.extractColumnNameSet(sets);
        if(columnReferences.size() != sets.length)
            throw new DatabaseException("Columns may not be set more than once");

        // a single value that needs a prepared statement forces one for the whole update
        final SQLType<?>[] sqlTypes = SetExpressionImpl.extractValues(sets);
        for(int index = 0; index < sqlTypes.length && !useTemporaryPreparedStatement; index++)
        {
            // Each value is cast to SQLTypeImpl, so every assigned value must implement it.
            final SQLTypeImpl<?> type = (SQLTypeImpl<?>) sqlTypes[index];
            useTemporaryPreparedStatement = type.requiresPreparedStatement();
        }
    }
    @Override
    protected String getSQL(SQLContext context) throws DatabaseException
    {
        StringBuilder builder = new StringBuilder();

        // Uses the first table in the context, which parse has required to be the only one.
        // Assignments to x and y on table T give UPDATE T SET x=..., y=... followed by the WHERE
        // text.
        builder.append("UPDATE ").append(context.getTables().get(0).getName()).append(" SET ");
        for(int i=0; i < sets.length; i++)
        {
            SetExpressionImpl set = (SetExpressionImpl) sets[i];
            builder.append(set.getColumn().getName()).append("=");
            SQLType<?> expression = ((SetExpressionImpl)sets[i]).getValue();
            SQLType<?> column = (SQLType<?>)((SetExpressionImpl)sets[i]).getColumn();
            builder.append(buildAssignmentExpressionString(expression, column, context));
            if(i+1 < sets.length)
                builder.append(", ");
        }
        builder.append(getWhere(context));

        return builder.toString();
    }

    @Override
    public void execute(@NotNull DatabaseConnection connection) throws DatabaseException
    {
        // Runs the update as a one-element batch through the connection.
        connection.execute(new Update[]{this});
    }
}
