package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.Query;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.ForeignKeyImpl;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;
import com.callazo.green.xdatabase.impl.parameter.ParameterValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Internal implementation of <code>Query</code> that encapsulates building and executing an sql query string.
 */
public class QueryImpl implements Query, StatementPrivate {
    /**
     * Copied from the constructor arguments; the order here fixes both the SELECT list order and
     * the 1-based result set index that ResultImpl derives from it.
     */
    private final SQLType<?>[] columns;
    private SQLBool predicate;
    private OrderByExpression[] ordering;

    private boolean usePrepared = false;
    private Connection preparedConnection;
    private PreparedStatement preparedStatement;

    private ForeignKey[] foreignKeys;

    /**
     * Constructs a query based on the specified array of <code>SQLType</code> columns.
     * @param columns the columns to be included in the query.
     */
    public QueryImpl(SQLType<?> ... columns){
        // Cloned so later changes to the caller's varargs array don't alter this query's column
        // list.
        this.columns = columns.clone();
    }

    /**
     * Adds a where predicate clause to this query.
     *
     * @param pred the <code>SQLBool</code> predicate that must evaluate to <code>true</code> for a given value set to
     *            be included in the query results
     * @return this Query to allow chaining of methods
     */
    @NotNull
    public Query where(@NotNull SQLBool pred) {
        // Replaces any earlier predicate rather than combining with it; only the last where() call
        // takes effect.
        predicate = pred;
        return this;
    }

    /**
     * Add order by clause to query.
     * @param order one or more order by expression to order results.
     * @return this Query to allow chaining of methods
     */
    @NotNull
    public Query orderBy(@NotNull OrderByExpression ... order){
        // Replaces any earlier ordering; the array order is the ORDER BY priority order.
        ordering = order.clone();
        return this;
    }


    @NotNull
    public Query joinUsing(@NotNull ForeignKey ... fKeys) {
        // Stored here and only handed to the context in parse(), after column mining and parameter
        // indexing.
        foreignKeys = fKeys.clone();
        return this;
    }

    /**
     * Releases resources held (such as a prepare statement) for this query under prepared execution.
     * @throws DatabaseException
     */
    public void close() throws DatabaseException {
        // The statement is closed before its connection, and each field is nulled so a repeated
        // close() does nothing.
        try {
            if (preparedStatement != null){
                preparedStatement.close();
                preparedStatement = null;
            }
            if (preparedConnection != null){
                preparedConnection.close();
                preparedConnection = null;
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error closing Query", e);
        }
    }

    /**
     * For internal implementation use only.
     * @return the sql type code of the first column in this query.
     */
    public int getFirstColumnType(){
        // A query used as a subquery must select at least one column, because the subquery's SQL
        // type is taken from its first column.
        if (columns == null || columns.length < 1)
            throw new IllegalStateException("Columns not specified in subquery");
        return ((SQLTypeImpl)columns[0]).getSqlType();
    }

    /**
     * For internal implementation use only.  Checks validity of query parts for DB execution.
     * @param context
     * @throws DatabaseException
     */
    private void prepareForParsing(SQLContext context) throws DatabaseException {
        // gather columns mentioned in query
        ColumnMiningVisitor columnMiner = new ColumnMiningVisitor(context);
        // Columns must be mined first, because the aggregate check below and the parameter indexer
        // both read what it records in the context.
        columnMiner.process();
        // aggregated and non-aggregated columns can't be mixed
        int numColumns        = context.getColumnLikeReferences().length;
        int numAggColumns     = context.getColumnsWithAggregatingFunctions().size();
        // Example: MAX(a) with b gives 1 aggregated of 2 columns and is rejected; MAX(a) with
        // MIN(b) gives 2 of 2 and is allowed.
        if (numAggColumns > 0 && numAggColumns != numColumns){
            throw new DatabaseException("Aggregating functions (like MAX or MIN) can't " +
                    "be selected together with non-aggregated columns.  Try to use a subQuery to achieve the" +
                    " intended result.");
        }

        // Parameter indexes are assigned after validation so a rejected query does no indexing.
        ParameterIndexingVisitor paramIndexer = new ParameterIndexingVisitor(context);
        paramIndexer.index();
    }

    /**
     * For internal implementation use only.  Builds the column clause of the query.
     *
     * @param context
     * @return the "SELECT column list" clause of the prepared or executable query statement
     * @throws DatabaseException
     */
    String getSelectString(SQLContext context) throws DatabaseException {
        // With no column references no SELECT text is produced, and getSQL then starts with a
        // space before FROM.
        if (context.getColumnLikeReferences() != null){
            SelectVisitor visitor = new SelectVisitor(context);
            SQLTypeCollector collector = new SQLTypeCollector();
            visitor.visitColumns(collector, context.getColumnLikeReferences());
            return "SELECT " + collector.toString();
        }
        return "";
    }

    /**
     * For internal implementation use only.  Builds the table list clause of the query.
     * @param context
     * @return the "FROM table list" clause of the prepared or executable query statement
     */
    String getFromString(SQLContext context) throws DatabaseException {
        StringBuilder builder = new StringBuilder();
        builder.append("FROM ");
        List<TableDefinition> tables = context.getTables();
        // A single table needs no join hints; two or more go through the hint-driven join builder.
        if (tables.size() == 1){
            builder.append(tables.get(0).getName());
        } else {
            builder.append(getJoinList(context));
        }
        return builder.toString();
    }

    /**
     * For internal implementation use only.  Builds the join list clause of the query from the join hints.
     * @param context
     * @return the join list clause of the prepared or executable query statement
     */
    String getJoinList(SQLContext context) throws DatabaseException {
        StringBuilder builder = new StringBuilder();

        List<TableDefinition> tables = context.getTables();
        // Copied because hints are removed from this list as they are consumed, leaving the
        // context's list unchanged.
        List<SQLContext.JoinHint> hintList = new ArrayList<SQLContext.JoinHint>(context.getJoinHints());

        // pull out all tables from join hints and validate
        Set<TableDefinition> hintTables = new HashSet<>();
        for(SQLContext.JoinHint joinHint: hintList){
            hintTables.add(joinHint.getFkey().getLocalTableDefinition());
            hintTables.add(joinHint.getFkey().getForeignTableDefinition());
        }
        // Every table referenced by the query must appear in at least one hint, or there is no way
        // to join it.
        for (TableDefinition table : tables) {
            if (!hintTables.contains(table))
                throw new DatabaseException("Missing a hint of how to join to table '" + table.getName() + "'.  Use Column.joinUsing() to specify a join hint.");
        }

        // add table to start join chain
        Set<TableDefinition> tablesUsed = new HashSet<>();
        // The chain starts from the first table the context recorded; each later hint must touch a
        // table already in the chain.
        final TableDefinition firstTable = tables.get(0);
        tablesUsed.add(firstTable);
        builder.append(firstTable.getName());

        // One INNER JOIN per hint; the loop ends when every hint is used or getNextHintInChain
        // throws because no hint connects.
        while (hintList.size() > 0){
            SQLContext.JoinHint next = getNextHintInChain(tablesUsed, hintList);
            builder.append(getJoinStep(context, tablesUsed, next));
            // Both ends are added, so a later hint can connect through either table.
            tablesUsed.add(next.getFkey().getLocalTableDefinition());
            tablesUsed.add(next.getFkey().getForeignTableDefinition());

            hintList.remove(next);
        }

        return builder.toString();
    }

    /**
     * For internal implementation use only
     * @param tablesUsed
     * @param hints
     * @return the next hint to use in the join list
     * @throws DatabaseException
     */
    private SQLContext.JoinHint getNextHintInChain(Collection<TableDefinition> tablesUsed, List<SQLContext.JoinHint> hints) throws DatabaseException {
        for(SQLContext.JoinHint hint:hints){
            if (hint.doesInvolveTable(tablesUsed)){
                // A hint whose two tables are both already joined would make a second path between
                // them, so it is refused rather than skipped.
                if (tablesUsed.contains(hint.getFkey().getLocalTableDefinition()) && tablesUsed.contains(hint.getFkey().getForeignTableDefinition()))
                    throw new DatabaseException("Conflicting foreign keys specified as join hints.  There must be only one path between any two tables.");
                return hint;
            }
        }
        // Reached when the remaining hints touch no joined table, e.g. hints A-B and C-D starting
        // from A.
        throw new DatabaseException("Can't find join path from specified foreign keys");
    }

    /**
     * For internal implementation use only.  Builds a join clause from the given hint.
     * @param context
     * @param tablesUsed
     * @param hint
     * @return  a join clause of the prepared or executable query statement
     */
    String getJoinStep(SQLContext context, Collection<TableDefinition> tablesUsed, SQLContext.JoinHint hint){
        StringBuilder builder = new StringBuilder();
        ForeignKeyImpl fkey = hint.getFkey();
        builder.append(" INNER JOIN ");
        TableDefinition tdef = fkey.getForeignTableDefinition();
        // The hint may point either way; the joined table is whichever end isn't already in the
        // chain.
        if (tablesUsed.contains(tdef))
            tdef = fkey.getLocalTableDefinition();
        builder.append(tdef.getName());
        builder.append(" ON ");

        Iterator<ColumnDefinition> localIt = fkey.getLocalColumns().iterator();
        Iterator<ColumnDefinition> foreignIt = fkey.getForeignColumns().iterator();
        // Pairs local and foreign columns by position; the two lists are read in step and joined
        // with AND.
        while(localIt.hasNext()){
            builder.append(context.getColumnName(localIt.next()));
            builder.append("=");
            builder.append(context.getColumnName(foreignIt.next()));
            if (localIt.hasNext())
                builder.append(" AND ");
        }
        return builder.toString();
    }

    /**
     * For internal implementation use only.  Builds the where clause of the query.
     * @param context
     * @return the "WHERE predicate" clause of the prepared or executable query statement
     */
    String getWhereString(SQLContext context) throws DatabaseException {
        if (context.getPredicate() != null){
            QueryVisitor visitor = new QueryVisitor(context);
            SQLTypeCollector collector = new SQLTypeCollector();
            visitor.visit((SQLTypeImpl<?>)context.getPredicate(), collector);
            return "WHERE " + collector.toString();
        }
        return "";
    }

    /**
     * For internal implementation use only.  Builds the order by clause of the query based on the SQLContext's order by
     * expressions.
     * @param context
     * @return the "ORDER BY expression, direction" clause of the prepared or executable query statement
     */
    public String getOrderByString(SQLContext context){
        OrderByExpression[] contextOrdering = context.getOrdering();
        // A null ordering gives no clause; a set but empty array would give a bare "ORDER BY ".
        if (contextOrdering != null){
            StringBuilder builder = new StringBuilder("ORDER BY ");
            for (int i=0; i<contextOrdering.length; i++){
                OrderByExpressionImpl impl = (OrderByExpressionImpl)contextOrdering[i];
                builder.append(context.getColumnName(impl.getColumn()));
                builder.append(impl.isAscending()?" ASC":" DESC");
                if (i < contextOrdering.length-1){
                    builder.append(", ");
                }
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * CAUTION: This is for internal implementation use only.  Fills the values in the parse phase of query execution.
     *
     * @param context        the context for this parse of this query.
     * @throws DatabaseException if an error occurs interacting with the database.
     */
    public void parse(SQLContext context) throws DatabaseException {
        // Values are copied into the context on each parse, so one query can be parsed repeatedly
        // with fresh contexts.
        context.setColumnLikeReferences(columns);
        context.setPredicate(predicate);
        context.setOrdering(ordering);
        // Must be set before prepareForParsing so the visitors see prepared mode when indexing
        // parameters.
        if (usePrepared)
            context.setUsePreparedStatement();
        prepareForParsing(context);

        // Join hints are added after validation; getJoinList reads them later while building FROM.
        context.addJoinHints(foreignKeys);
    }

    /**
     * CAUTION: This is for internal implementation use only.  Returns this query's column list.
     * @return this query's column list
     */
    public List<SQLType<?>> getColumns() {
        // Fixed-size list view over the column array; ResultImpl uses indexOf on it to map columns
        // to result positions.
        return Arrays.asList(columns);
    }

    @Override
    public String getSQL(DatabaseImpl dbImpl, ParameterValue<?> ... paramValues) throws DatabaseException {
        SQLContext context = new SQLContext(dbImpl);
        context.setParameters(paramValues);
        // A fresh context per call means parameter values and join hints never carry over between
        // calls.
        parse(context); // populate various pieces of string in data part of the query
        return getSQL(context);
    }

    /**
     * CAUTION: This is for internal implementation use only.  Returns the parsed sql string for the query with tagged parameters.
     * @return the parsed sql string for the query with tagged parameters.
     */
    String getSQL(SQLContext context) throws DatabaseException {
        // Clause order is SELECT, FROM, WHERE, ORDER BY; the optional clauses are added with a
        // leading space only when not empty.
        StringBuilder result = new StringBuilder();
        result.append(getSelectString(context));
        result.append(" ");
        result.append(getFromString(context));
        String whereString = getWhereString(context);
        if (whereString.length() > 0){
            result.append(" ");
            result.append(whereString);
        }
        String orderByString = getOrderByString(context);
        if (orderByString.length() > 0){
            result.append(" ");
            result.append(orderByString);
        }
        return result.toString();
    }

    /**
     * CAUTION: for implementation use only.  Should be a property of this query.
     * @return true if this query has been built for prepared execution.
     */
    public boolean isPrepared(){
        return usePrepared;
    }

    /**
     * Build this query for prepared execution.  This means the query is prepared and query parameters are reused after
     * being reset to new values.
     *
     * @return this Query to allow chaining of methods
     */
    public Query buildPrepared() {
        usePrepared = true;
        return this;
    }

    /**
     * CAUTION: for implementation use only.  Should be a property of this query.  Creates and returns the prepared
     * statement for binding values and executing.
     *
     * @param con
     * @return a prepared statement for this query.
     * @throws DatabaseException
     */
    private PreparedStatement createPrepared(DatabaseImpl dbImpl, Connection con, ParameterValue<?> ... paramValues) throws DatabaseException {
        try {
            SQLContext context = new SQLContext(dbImpl);
            context.setUsePreparedStatement();
            context.setParameters(paramValues);
            parse(context); // populate various pieces of string in data part of the query

            // The SQL is built with the first call's parameter values; later calls reuse this
            // statement and only rebind values.
            preparedStatement = con.prepareStatement(getSQL(context));
            return preparedStatement;
        } catch (SQLException e) {
            throw new DatabaseException("Error creating prepared statement for Query", e);
        }
    }

    public PreparedStatement getPrepared(DatabaseImpl dbImpl, Connection con, ParameterValue<?> ... paramValues) throws DatabaseException {
        // Created once per query; the connection passed on later calls is ignored while a
        // statement exists.
        if (preparedStatement == null){
            preparedStatement = createPrepared(dbImpl, con, paramValues);
        }
        try {
            // Clears the earlier binding so no parameter from a previous execution stays bound.
            preparedStatement.clearParameters();
            for (ParameterValue<?> value : paramValues){
                value.setValueOnPreparedStatement(preparedStatement);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Error setting parameters for prepared statement", e);
        }
        return preparedStatement;
    }
}
