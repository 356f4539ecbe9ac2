/*
 * Base for statements that turn their columns, predicate and assignments into SQL. getSQL builds a
 * fresh context holding the parameters, predicate and columns. It then calls the subclass's parse
 * and asks the subclass for the SQL text, so parse runs before the text is built. Helpers render
 * the WHERE clause and assignment expressions by running a visitor over the expression tree into a
 * collector.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.parameter.ParameterValue;

public abstract class StatementBase {
    boolean parsed = false;
    SQLType<?>[] columns;
    SQLBool predicate;
    SetExpression[] sets;
    boolean useTemporaryPreparedStatement;

    protected abstract void parse(SQLContext context) throws DatabaseException;

    protected abstract String getSQL(SQLContext context) throws DatabaseException;

    public boolean useTemporaryPreparedStatement() {
        return useTemporaryPreparedStatement;
    }

    /**
     * Builds the SQL string for assigning the given expression to the given column.
     */
    String buildAssignmentExpressionString(SQLType<?> expr, SQLType<?> column, SQLContext context) throws DatabaseException {
        // The target column goes to the visitor along with the context; only expr is walked.
        AssignmentVisitor visitor = new AssignmentVisitor(context, (SQLTypeImpl<?>) column);
        SQLTypeCollector collector = new SQLTypeCollector();

        visitor.visit((SQLTypeImpl<?>) expr, collector);

        return collector.toString();
    }

    /**
     * Returns an empty string when there is no predicate, so callers can append the result
     * unconditionally. Otherwise the text is " WHERE " followed by the rendered predicate, with a
     * leading space.
     */
    String getWhere(SQLContext context) throws DatabaseException {
        String result = "";

        if (context.getPredicate() != null) {
            QueryVisitor visitor = new QueryVisitor(context);
            SQLTypeCollector collector = new SQLTypeCollector();

            visitor.visit((SQLTypeImpl<?>) context.getPredicate(), collector);

            result = " WHERE " + collector.toString();
        }

        return result;
    }

    void scanTables(SQLContext context) throws DatabaseException {
        ColumnMiningVisitor columnMiner = new ColumnMiningVisitor(context);
        columnMiner.process();
    }

    /**
     * Takes the first entry of the context's tables, which must not be empty at this point.
     */
    String getFirstTableName(SQLContext context) {
        return context.getTables().get(0).getName();
    }

    /**
     * Each call builds a new context, so parameter values from one getSQL call do not carry into
     * the next.
     */
    private SQLContext createContext(DatabaseImpl dbImpl, ParameterValue<?>... paramValues) {
        SQLContext context = new SQLContext(dbImpl);

        context.setParameters(paramValues);
        context.setPredicate(predicate);
        context.setColumnLikeReferences(columns);

        return context;
    }

    public String getSQL(DatabaseImpl dbImpl, ParameterValue<?>... paramValues) throws DatabaseException {
        SQLContext context = createContext(dbImpl, paramValues);

        // parse must fill the context before getSQL(context) reads it.
        parse(context);

        return getSQL(context);
    }
}
