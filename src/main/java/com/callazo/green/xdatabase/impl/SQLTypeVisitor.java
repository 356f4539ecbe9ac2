/*
 * Walks expression nodes and dispatches each one on its Type to a hook method. Every hook is empty
 * here, so a subclass renders only the kinds of node it overrides. CUSTOM nodes are handed back to
 * the node's own accept, which is where string comparisons call the bridge. beforeVisit and
 * afterVisit wrap every node. A counter tracks how deeply visit calls are nested, so subclasses
 * can tell the outermost node from nested ones.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;

public abstract class SQLTypeVisitor {
    /**
     * Package-visible so that CUSTOM nodes can reach the database and its bridge from accept.
     */
    final SQLContext context;

    /**
     * Current nesting depth of visit calls, not a running total.
     */
    private int visitCount;

    SQLTypeVisitor(SQLContext context) {
        this.context = context;

        visitCount = 0;
    }

    public void visit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // Incremented before dispatch and decremented after afterVisit, so it is 2 or more while a
        // child is being visited. If a hook throws, the decrement is skipped and the count stays
        // raised on this visitor.
        visitCount++;

        beforeVisit(node, collector);

        switch (node.getType()) {
            case COLUMN:
                visitColumn(node, collector);
                break;
            case LITERAL:
                visitLiteral(node, collector);
                break;
            case PARAMETER:
                visitParameter(node, collector);
                break;
            case SUBSELECT:
                visitSubSelect(node, collector);
                break;
            case FUNCTION:
                visitFunction(node, collector);
                break;
            case ANSI_INFIX_OPERATOR:
                visitInfix(node, collector);
                break;
            case ANSI_PREFIX_OPERATOR:
                visitPrefix(node, collector);
                break;
            case ANSI_POSTFIX_OPERATOR:
                visitPostfix(node, collector);
                break;
            case CUSTOM:
                // Control goes back to the node so that it chooses its own SQL, as SQLStringImpl
                // does for string comparisons.
                node.accept(this, collector);
                break;
            case SET:
                visitSet(node, collector);
                break;
            default:
                // Reached only by a Type constant that has no case here.
                throw new IllegalArgumentException("Type " + node.getType() + " not supported yet");
        }

        afterVisit(node, collector);

        visitCount--;
    }

    /**
     * True at depth 0 or 1. Example: while the root predicate is visited the count is 1, so this
     * is true; while its left child is visited the count is 2, so it is false.
     */
    boolean isTopNode() {
        return visitCount < 2;
    }

    void beforeVisit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void afterVisit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitColumn(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitParameter(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitLiteral(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitSubSelect(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitFunction(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    public void visitInfix(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitPrefix(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitPostfix(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }

    void visitSet(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {

    }
}
