/*
 * Walks an SQLContext's column-like references and then its predicate, recording two facts in that
 * context: the table of every column node it meets, and which selected references contain an
 * aggregating function. process runs the column pass before the predicate pass. currentColumn is
 * set only during the column pass, so aggregates in the predicate are not recorded. The collectors
 * are fresh for each pass and serve only the visit signature.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.columns.ColumnPrivate;

import java.util.List;

public class ColumnMiningVisitor extends SQLTypeVisitor {
    private final SQLContext context;
    /**
     * The selected reference currently being walked. It is null outside visitColumns.
     */
    private SQLType<?> currentColumn = null;

    /* Constructor */
    public ColumnMiningVisitor(SQLContext context) {
        super(context);
        this.context = context;
    }

    /* Visit */
    private void visitColumns() throws DatabaseException {
        SQLTypeCollector nullCollector = new SQLTypeCollector();

        SQLType<?>[] types = context.getColumnLikeReferences();
        for (SQLType<?> type : types) {
            currentColumn = type;
            visit((SQLTypeImpl)type, nullCollector);
        }
        // Cleared so that functions met in the predicate pass are not attributed to any column.
        currentColumn = null;
    }

    private void visitPredicate() throws DatabaseException {
        SQLBool predicate = context.getPredicate();

        if (predicate != null) {
            SQLTypeCollector nullCollector = new SQLTypeCollector();
            visit((SQLTypeImpl)predicate, nullCollector);
        }
    }

    public void process() throws DatabaseException {
        visitColumns();
        visitPredicate();
    }

    @Override
    public void visit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // The node itself is handled first, then each child recursively, so the whole expression
        // tree is traversed depth-first.
        super.visit(node, collector);

        List<SQLTypeImpl<?>> children = node.getChildren();
        for (SQLTypeImpl<?> child : children) {
            visit(child, collector);
        }
    }

    /* Visitors */
    @Override
    public void visitColumn(SQLTypeImpl<?> node, SQLTypeCollector collector) {
        context.addTableReference(((ColumnPrivate)node).getDefinition().getTableDefinition());
    }

    @Override
    void visitFunction(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // The node's value is parsed back into a FuncName constant. For example, a COUNT node
        // inside a selected reference marks that reference as aggregated when COUNT reports
        // isAggregating.
        FuncName name = FuncName.valueOf(node.getValue(context));

        if (name.isAggregating() && currentColumn != null)
            context.addColumnWithAggregatingFunction(currentColumn);
    }
}
