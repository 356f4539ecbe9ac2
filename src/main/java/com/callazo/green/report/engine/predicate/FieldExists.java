/*
 * Holds when the field named by the element's text gives the object a non-empty test value.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;
import com.callazo.green.report.engine.Predicate;

import org.jdom.Element;

/**
 * Predicate that holds when a field (named by the element text) has a value for the object.
 */
public class FieldExists extends FieldPredicate
{
    @Override
    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        // Unlike the date predicates, the field name here is the element text, not an attribute.
        field = forRequest.getFieldForPredicate(elem.getTextTrim());
        return field != null;
    }

    @Override
    public Predicate.Result test(Context context, EvaluationCost cost, Object object)
    {
        if (field == null)
            return UNKNOWN;
        String value = field.getTestValue(object);
        // An empty string counts as missing, so "" gives FALSE just as null does.
        return value != null && value.length() > 0 ? TRUE : FALSE;
    }
}
