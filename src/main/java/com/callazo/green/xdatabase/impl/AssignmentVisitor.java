/*
 * Renders the value expression of a column assignment. When the bridge truncates on float-to-int
 * casts, a FLOAT or DOUBLE expression assigned to an INTEGER or BIGINT column is wrapped in ROUND.
 * Only the outermost node is checked. The rootOfAssignment flag is cleared on the first visit, so
 * an instance handles one assignment.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

import java.sql.Types;

public class AssignmentVisitor extends QueryVisitor{

    private final SQLTypeImpl<?> column;
    /**
     * Stays true until the first visit. After that no node is considered for rounding.
     */
    private boolean rootOfAssignment = true;

    public AssignmentVisitor(SQLContext context, SQLTypeImpl<?> column) {
        super(context);
        this.column = column;
    }

    @Override
    protected boolean isResultContext(SQLTypeImpl<?> node) {
        return isTopNode();
    }

    private boolean needsRounding(SQLTypeImpl<?> node) throws DatabaseException {
        if (!rootOfAssignment)
            return false;

        int nodeType = node.getSqlType();
        int columnType = column.getSqlType();

        // Example: on a truncating bridge, a DOUBLE expression assigned to a BIGINT column returns
        // true and yields ROUND(expr). A FLOAT expression assigned to a VARCHAR column returns
        // false.
        if (context.getBridge().truncatesWhenCastingToInt()
                && (nodeType == Types.FLOAT || nodeType == Types.DOUBLE))
            return columnType == Types.INTEGER || columnType == Types.BIGINT;

        return false;
    }

    private void addRounding(SQLTypeCollector collector, String assignment) throws DatabaseException {
        insertFunction(collector, FuncName.ROUND, new String[]{assignment});
    }

    /**
     * Call method for "SQLType<>" leaf
     */
    @Override
    public void visitLiteral(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        collector.appendString(getLiteral(node, !isTopNode()));
    }

    /**
     * Call method for "SQLType<>"
     */
    @Override
    public void visit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        boolean prob = needsRounding(node);
        SQLTypeCollector probCollector = collector;

        // The node is rendered into a separate buffer so that its text can later be wrapped as the
        // ROUND argument.
        if (prob)
            probCollector = new SQLTypeCollector();

        // This must be set after the above check
        rootOfAssignment = false;

        super.visit(node, probCollector);

        // The buffered text is written to the caller's collector inside ROUND(...).
        if (prob)
            addRounding(collector, probCollector.toString());
    }
}
