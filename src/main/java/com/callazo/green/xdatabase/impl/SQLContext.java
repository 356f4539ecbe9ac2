/*
 * Holds the state gathered while one SQL statement is built and rendered. That state covers the
 * column-like expressions to select, the predicate, the ordering, the distinct tables referenced,
 * the columns under aggregate functions, the bound parameter values, the prepared-statement flag
 * and the foreign-key join hints. Expression nodes reach the database and its bridge through this
 * object. Column names are qualified by table only once more than one table has been registered,
 * so table references must be added before names are produced.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;
import com.callazo.green.xdatabase.impl.columns.ColumnPrivate;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.ForeignKeyImpl;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;
import com.callazo.green.xdatabase.impl.parameter.Parameter;
import com.callazo.green.xdatabase.impl.parameter.ParameterValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SQLContext {

    /**
     * A shared empty array lets an unset column list read as empty rather than null.
     */
    private static final SQLType<?>[] NO_COLUMNS = new SQLType<?>[0];

    private SQLType<?>[] columnLikeReferences = NO_COLUMNS;
    /**
     * addColumnWithAggregatingFunction keeps this list free of duplicates.
     */
    private List<SQLType<?>> aggregateFunctionColumns = new ArrayList<>();

    private SQLBool predicate;
    private OrderByExpression[] ordering;

    private final List<TableDefinition> tables;
    private final DatabaseImpl dbImpl;

    private ParameterValue<?>[] paramValues;

    private boolean usePrepared = false;

    private final List<JoinHint> joinHints;

    public SQLContext(DatabaseImpl dbImpl) {
        tables = new ArrayList<>();
        joinHints = new ArrayList<>();
        this.dbImpl = dbImpl;
    }

    public SQLType<?>[] getColumnLikeReferences() {
        return columnLikeReferences;
    }

    public void setColumnLikeReferences(SQLType<?> ... columns) {
        this.columnLikeReferences = columns;
    }

    public void setParameters(ParameterValue<?> ... params) {
        this.paramValues = params;
    }

    public ParameterValue<?>[] getParameters() {
        return paramValues;
    }

    /**
     * Matches by reference identity against each value's Parameter, not by equals; the first match
     * wins and no match raises DatabaseException. setParameters must have been called first,
     * because the loop cannot walk a null array.
     */
    public <T> ParameterValue<T> getParameterMatching(Parameter<T> target) throws DatabaseException {
        for (ParameterValue<?> param : paramValues) {
            if (target == ((ParameterValueImpl) param).getParameter()) {
                return (ParameterValue<T>) param;
            }
        }
        throw new DatabaseException("Specified parameter not found: " + target);
    }

    public void setUsePreparedStatement() {
        usePrepared = true;
    }

    public boolean isUsingPreparedStatement() {
        return usePrepared;
    }

    public SQLBool getPredicate() {
        return predicate;
    }

    public void setPredicate(SQLBool predicate) {
        this.predicate = predicate;
    }

    public OrderByExpression[] getOrdering() {
        return ordering;
    }

    public void setOrdering(OrderByExpression[] ordering) {
        this.ordering = ordering;
    }

    /**
     * More than one distinct table switches getColumnName to table-qualified names.
     */
    boolean isMultiTable() {
        return tables.size() > 1;
    }

    public void addTableReference(TableDefinition table) {
        // contains uses equals, so a table added twice is stored once.
        if (!tables.contains(table))
            tables.add(table);
    }

    public List<TableDefinition> getTables() {
        // Returns a copy, so callers cannot change the context's own table list.
        return new ArrayList<>(tables);
    }

    public void addColumnWithAggregatingFunction(SQLType col) {
        if (!aggregateFunctionColumns.contains(col))
            aggregateFunctionColumns.add(col);
    }

    @NotNull
    public List<SQLType<?>> getColumnsWithAggregatingFunctions() {
        // Unlike getTables, this returns the live list, so changes made by the caller reach the
        // context.
        return aggregateFunctionColumns;
    }

    public Bridge getBridge() throws DatabaseException {
        Bridge bridge = dbImpl.getBridge();
        // A null bridge means the database has not yet been created or connected.
        if (bridge == null) throw new DatabaseException("Database not connected, use Database.create or Database.connect");
        return bridge;
    }

    public DatabaseImpl getDatabase() {
        return dbImpl;
    }

    public String getColumnName(Column<?> column) {
        ColumnDefinition definition = ((ColumnPrivate) column).getDefinition();
        return getColumnName(definition);
    }

    /**
     * Example: column id of table users renders as id with one table registered and as users.id
     * with two.
     */
    public String getColumnName(ColumnDefinition column) {
        StringBuilder result = new StringBuilder();

        if (isMultiTable()) {
            result.append(column.getTableDefinition().getName());
            result.append(".");
        }
        result.append(column.getName());
        return result.toString();
    }

    public void addJoinHints(ForeignKey ... foreignKeys) {
        // A null varargs array is ignored. Each key is wrapped once per call, with no check
        // against hints already stored.
        if (foreignKeys != null) {
            for (ForeignKey foreignKey : foreignKeys) {
                joinHints.add(new JoinHint(foreignKey));
            }
        }
    }

    public List<JoinHint> getJoinHints() {
        // Read-only view over the live list, so hints added later are visible through it.
        return Collections.unmodifiableList(joinHints);
    }

    public static class JoinHint {
        final ForeignKeyImpl fkey;

        public JoinHint(ForeignKey fkey) {
            // Only ForeignKeyImpl instances are accepted; any other ForeignKey fails this cast.
            this.fkey = (ForeignKeyImpl) fkey;
        }

        public ForeignKeyImpl getFkey() {
            return fkey;
        }

        public boolean doesInvolveTable(Collection<TableDefinition> tables) {
            // True when either end of the key, the local table or the foreign table, is in the
            // given collection.
            return tables.contains(fkey.getLocalTableDefinition()) || tables.contains(fkey.getForeignTableDefinition());
        }
    }
}
