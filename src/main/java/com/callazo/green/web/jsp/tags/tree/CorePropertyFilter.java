/*
 * Filters entries by comparing the string form of one attribute with a fixed expected text, and
 * tells callers to watch that attribute. The optional rule limits both roles: entries it rejects
 * pass the filter unchanged and get no watched expressions. The watched expression always reads
 * the attribute on the entry itself, through an empty path.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.web.data.CoreDataAttribute;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.Predicate;

public class CorePropertyFilter implements ExpressionApplier, Predicate
{
    HashMap map = new HashMap();
    DataAttribute valueAttr;
    List attrs;
    String matches;
    Predicate rule;

    public CorePropertyFilter(ChangeProperty property, String matches, Predicate rule)
    {
        this.matches = matches;
        this.rule = rule;
        this.valueAttr = CoreDataAttribute.create(property);
        // A single expression with an empty path, returned whole by getApplicable.
        attrs = Arrays.asList(new DataExpression[]{new DataExpression("", valueAttr)});
    }

    public CorePropertyFilter(String property, String matches, Predicate rule)
    {
        this.matches = matches;
        this.rule = rule;
        this.valueAttr = CoreDataAttribute.create(property);
        attrs = Arrays.asList(new DataExpression[]{new DataExpression("", valueAttr)});
    }

    public List getApplicable(DataEntry entry)
    {
        if ((rule == null) || rule.evaluate(entry))
            return attrs;
        else
            return Collections.EMPTY_LIST;
    }

    public boolean isApplicable(DataEntry entry, DataAttribute attr)
    {
        if (valueAttr.getValue().equals(attr.getValue()))
            return (rule == null) || rule.evaluate(entry);
        else
            return false;
    }

    public boolean evaluate(Object o)
    {
        DataEntry entry = (DataEntry) o;
        // Entries outside the rule's scope are let through, so the property test only narrows the
        // entries the rule selects.
        if ((rule != null) && !rule.evaluate(o))
            return true;

        Object result = entry.getAttribute(valueAttr);
        // A missing attribute matches only when the expected text is null. For example, matches
        // "5" accepts an entry whose attribute value prints as "5".
        if (result == null)
            return (matches == null);
        else
            return result.toString().equals(matches);
    }
}
