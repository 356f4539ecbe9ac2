/*
 * Renders the column list of a SELECT through the visitor walk, treating only top-level nodes as
 * result expressions and rejecting value sets.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * The Visitor knows how to handle Columns in the sql construct tree.
 */
public class SelectVisitor extends QueryVisitor {


    public SelectVisitor(SQLContext context) {
        super(context);
    }

    @Override
    protected boolean isResultContext(SQLTypeImpl<?> node) {
        // Only a node passed directly to visit counts as a result; operands nested inside it do
        // not.
        return isTopNode();
    }

    /**
     * Visits the columns in order with ", " between them, so three columns give "a, b, c"; an
     * empty array appends nothing.
     */
    public void visitColumns(SQLTypeCollector collector, SQLType<?>... types) throws DatabaseException {
        for (int i = 0; i < types.length; i++) {
            visit((SQLTypeImpl<?>) types[i], collector);

            if (i < types.length - 1)
                collector.appendString(", ");
        }
    }

    @Override
    public void visitSet(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // A SET node, as built by in with an array, cannot appear in the column list.
        throw new DatabaseException("Set only allowed in where clause!");
    }

}
