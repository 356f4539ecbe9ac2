/*
 * Joins a NodeFilter test, inherited through NodeFilterPredicate, with one watched expression and
 * an optional rule. As a Predicate it accepts core entries that the wrapped NodeFilter allows. As
 * an ExpressionApplier it reports its single expression only for entries the rule accepts, which
 * tells callers which attribute to monitor.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.Predicate;

public class CoreExpressionFilter extends NodeFilterPredicate implements ExpressionApplier
{
    DataExpression expression;
    List list = new ArrayList();
    Predicate rule;

    public CoreExpressionFilter(NodeFilter filter, String expressionStr, Predicate rule)
    {
        super(filter);
        DataAttribute attr;
        // The text after the last dot becomes the attribute and the text before it becomes the
        // relative path, which is empty when there is no dot.
        int index = expressionStr.lastIndexOf(".");
        if (index < 0)
        {
            attr = CoreDataAttribute.create(expressionStr);
            expression = new DataExpression("", attr);
        } else
        {
            attr = CoreDataAttribute.create(expressionStr.substring(index + 1));
            expression = new DataExpression(expressionStr.substring(0, index), attr);
        }
        list.add(expression);
        this.rule = rule;
    }

    public CoreExpressionFilter(NodeFilter filter, DataExpression expression, Predicate rule)
    {
        super(filter);
        this.expression = expression;
        list.add(expression);
        this.rule = rule;
    }

    public List getApplicable(DataEntry entry)
    {
        // A null rule makes the expression apply to every entry.
        if ((rule == null) || rule.evaluate(entry))
            return list;
        else
            return Collections.EMPTY_LIST;
    }

    public boolean isApplicable(DataEntry entry, DataAttribute attr)
    {
        // Attributes are compared by their underlying values, and the rule is consulted only when
        // those values match.
        if (expression.getAttribute().getValue().equals(attr.getValue()))
            return (rule == null) || rule.evaluate(entry);
        else
            return false;
    }

}
