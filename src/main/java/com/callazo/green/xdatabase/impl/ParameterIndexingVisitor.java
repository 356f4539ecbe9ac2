package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.parameter.ParameterPrivate;

import java.util.List;

/**
 * Visits the SQLType (descending both to children and predicate) and assigns indices to the
 * parameters so that these indices are available to various visitors
 */
public class ParameterIndexingVisitor extends SQLTypeVisitor
{
    /**
     * Starts at 1 to match JDBC parameter numbering. Each indexing pass needs a new visitor,
     * because the counter is never reset.
     */
    private int index = 1; //start at 1

    public ParameterIndexingVisitor(SQLContext context)
    {
        super(context);
    }

    /**
     * visits the appropriate parameters and assigns indices to them
     * @throws DatabaseException a serious problem has occurred
     */
    public void index() throws DatabaseException
    {
        // Columns are numbered before the predicate, so indices follow the order in which the
        // placeholders are expected to appear in the SQL. Changing this order would misalign the
        // bound values.
        visitColumns();

        visitPredicate();
    }

    private void visitColumns() throws DatabaseException
    {
        SQLTypeCollector collector = new SQLTypeCollector(); //The results will ultimately be unused here, so spot collectors will do nothing

        SQLType<?>[] columns = context.getColumnLikeReferences();
        for(SQLType<?> column : columns)
        {
            // The collector is required by the visitor signature but its results are discarded.
            // Only the side effect of numbering the parameters matters here.
            visit((SQLTypeImpl) column, collector);
        }
    }

    private void visitPredicate() throws DatabaseException
    {
        // A query without a predicate has no parameters there, so the walk is skipped.
        if (context.getPredicate() != null)
        {
            SQLTypeCollector collector = new SQLTypeCollector(); //Again, this collector will do nothing
            visit((SQLTypeImpl) context.getPredicate(), collector);
        }
    }

    @Override
    public void visit(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException
    {
        // The base visit is called first, so a parameter node is numbered before its children.
        // This gives a pre-order, depth-first numbering.
        super.visit(node, collector);

        List<SQLTypeImpl<?>> children = node.getChildren();
        for(SQLTypeImpl<?> child : children)
        {
            visit(child, collector);
        }
    }

    @Override
    public void visitParameter(SQLTypeImpl<?> node, SQLTypeCollector collector) throws DatabaseException
    {
        //the collector isn't used here

        ParameterPrivate param = (ParameterPrivate) node;
        // Each parameter gets the next number in visit order. A parameter reached twice would be
        // renumbered, keeping its later index.
        param.setIndex(index++);
    }
}
