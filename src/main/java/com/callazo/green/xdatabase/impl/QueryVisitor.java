/*
 * Walks an SQL expression tree and appends the SQL text of each node to an SQLTypeCollector,
 * asking the context's bridge for column reads, function calls and boolean literals. Infix and set
 * nodes are wrapped in parentheses and recurse into their children, while prefix and postfix nodes
 * place their operator text before or after their single child. When the bridge stores booleans as
 * numbers, beforeVisit and afterVisit wrap BIT nodes so that each expression is either tested as a
 * condition or produced as a value. The forceResultContext field is mutable state shared across
 * the recursive calls, so one instance serves one walk at a time.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;

import java.sql.Types;
import java.util.Iterator;
import java.util.List;

public class QueryVisitor extends SQLTypeVisitor {
    /**
     * Constructs a visitor that can be used to walk an SQL boolean expression tree.  This class can be subclassed to
     * add visitor functionality.  Note that this class is not thread-safe, so a new one must be create for each use.
     *
     * @param context
     */
    public QueryVisitor(SQLContext context) {
        super(context);
    }

    /**
     * Always false here, so a BIT node is in result context only while forceResultContext is set;
     * the method is package-private and not final, so a subclass in this package can mark further
     * nodes as selected values rather than tested conditions.
     */
    boolean isResultContext(SQLTypeImpl<?> node){
        return false;
    }

    /**
     * Set only while visitFunction renders the arguments of an aggregating function, so BIT
     * expressions inside it are emitted as values instead of as comparisons.
     */
    private boolean forceResultContext = false;

    public void beforeVisit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // Example with numeric booleans: a BIT column flag in a condition becomes "(flag=1)",
        // while a computed BIT infix node in result context becomes "(CASE WHEN (a < b) THEN t
        // ELSE f END)", where t and f are the bridge's boolean literals; non-BIT nodes and bridges
        // with native booleans get no wrapper.
        if (node.getSqlType() == Types.BIT && context.getBridge().areBooleansStoredAsNumeric()){
            boolean nodeInResultForm = node.getType() == SQLTypeImpl.Type.COLUMN || node.getType() == SQLTypeImpl.Type.LITERAL;
            if (nodeInResultForm){
                if (!isResultContext(node) && !forceResultContext)
                    collector.appendString("(");
            } else {
                if (isResultContext(node) || forceResultContext){
                    collector.appendString("(CASE WHEN ");
                }
            }
        }
    }

    /**
     * Repeats the exact tests of beforeVisit so that every opening "(" or "(CASE WHEN " gets its
     * matching close; changing one method without the other leaves the parentheses unbalanced.
     */
    public void afterVisit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        if (node.getSqlType() == Types.BIT && context.getBridge().areBooleansStoredAsNumeric()){
            boolean nodeInResultForm = node.getType() == SQLTypeImpl.Type.COLUMN || node.getType() == SQLTypeImpl.Type.LITERAL;
            if (nodeInResultForm){
                if (!isResultContext(node) && !forceResultContext)
                    collector.appendString("=1)");
            } else {
                if (isResultContext(node) || forceResultContext){
                    collector.appendString(" THEN " + context.getBridge().getStringForBooleanLiteral(true) + " ELSE " + context.getBridge().getStringForBooleanLiteral(false) + " END)");
                }
            }
        }
    }

    public void visitPrefix(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        collector.appendString(node.getValue(context)); //e.g., NOT abc=23
        collector.appendString(" ");
        // Only the first child is rendered; the operator text comes from the node's own value.
        visit(node.getChildren().get(0), collector);
    }

    public void visitPostfix(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        visit(node.getChildren().get(0), collector); // e.g., abc=23 IS NOT NULL
        collector.appendString(" ");
        collector.appendString(node.getValue(context));
    }



    /**
     * Renders the children as a parenthesised, comma-separated list, e.g. "(1, 2, 3)"; a node with
     * no children yields "()".
     */
    public void visitSet(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        collector.appendString("(");
        Iterator<SQLTypeImpl<?>> it = node.getChildren().iterator();
        while(it.hasNext()){
            SQLTypeImpl<?> next = it.next();
            visit(next, collector);
            if (it.hasNext())
                collector.appendString(", ");
        }
        collector.appendString(")");
    }

    public void visitInfix(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // Every binary operation is parenthesised, so nesting keeps its meaning without this code
        // knowing any operator precedence.
        collector.appendString("(");
        visit(node.getChildren().get(0), collector);
        collector.appendString(" ");
        collector.appendString(node.getValue(context));
        collector.appendString(" ");
        visit(node.getChildren().get(1), collector);
        collector.appendString(")");
    }

    public void visitColumn(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // The context resolves the column's name first, and the bridge may then wrap that name in
        // its own read expression.
        collector.appendString(context.getBridge().getColumnReadSQL(node, context.getColumnName((Column)node)));
    }

    public void visitParameter(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        collector.appendString(node.getValue(context));
    }

    public void visitLiteral(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        collector.appendString(getLiteral(node, context.getBridge().areBooleansStoredAsNumeric()));
    }

    @Override
    public void visitSubSelect(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // The inner query is rendered with the same database and parameters as the outer one and
        // embedded in parentheses; a node without a builder emits nothing.
        SubQuery<?> qb = node.getSubSelectBuilder();
        if (qb != null){
            QueryImpl query = ((SubQueryImpl)qb).getInnerQuery();
            collector.appendString("(");
            collector.appendString(query.getSQL(context.getDatabase(), context.getParameters()));
            collector.appendString(")");
        }
    }

    /**
     * Inserts partial sql for the given function node into the collector.
     * @param collector the collector receiving the parsed sql of the function.
     * @param node
     * @throws DatabaseException
     */
    public void visitFunction(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException {
        // valueOf throws IllegalArgumentException if the node's value is not the name of a
        // FuncName constant.
        FuncName name = FuncName.valueOf(node.getValue(context));
        List<SQLTypeImpl<?>> parameters = node.getChildren();
        String[] parameterValues = new String[parameters.size()];
        if (name.isAggregating())
            forceResultContext = true;
        int i=0;
        for(SQLTypeImpl<?> parameter:parameters){
            // Each argument is rendered into its own collector, so that the bridge receives
            // finished strings and can arrange them in its own function syntax.
            SQLTypeCollector childCollector = new SQLTypeCollector();
            visit(parameter, childCollector);
            parameterValues[i++] = childCollector.toString();
        }
        if (name.isAggregating())
            forceResultContext = false;
        insertFunction(collector, name, parameterValues);
    }

    void insertFunction(SQLTypeCollector collector, FuncName name, String[] parameters) throws DatabaseException {
        collector.appendString(context.getBridge().getFunctionSQL(name, parameters));
    }

    /**
     * The conversion flag is ignored here and the node's value is returned unchanged; a subclass
     * may override this to use it.
     */
    String getLiteral(SQLTypeImpl<?> node, boolean allowNumericToBoolConversion) throws DatabaseException {
        return node.getValue(context);
    }
}
