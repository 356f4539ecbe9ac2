/*
 * Matches a field's value against text taken from a query element. init binds the field named by
 * the element's "field" attribute and stores the element text; test then compares the object's
 * test value for that field with the stored text, and also accepts a prefix match on altStartsWith
 * when a prefix has been set.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;
import com.callazo.green.report.engine.Predicate;

import org.jdom.Element;

/**
 * Predicate that determines if a field equals a particular value.
 *
 */
public class FieldEquals extends FieldPredicate
{
    private String value;
    private String altStartsWith;

    public void setAltStartsWith(String altStartsWith) {
        this.altStartsWith = altStartsWith;
    }

    @Override
    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        String fieldAttribute = elem.getAttributeValue("field");
        // An unresolved field name makes init fail, and test then answers UNKNOWN.
        field = forRequest.getFieldForPredicate(fieldAttribute);
        if (field == null)
            return false;

        // Untrimmed text is kept for fields that allow trailing spaces, so "abc " matches only
        // "abc " there.
        value = field.canHaveTrailingSpaces() ? elem.getText() : elem.getTextTrim();
        return true;
    }

    @Override
    public Predicate.Result test(Context context, EvaluationCost cost, Object object)
    {
        if (field == null)
            return UNKNOWN;

        String fieldValue = field.getTestValue(object);
        // Two nulls count as equal.
        if (value == null ? fieldValue == null : value.equals(fieldValue))
            return TRUE;
        if (altStartsWith != null && fieldValue != null && fieldValue.startsWith(altStartsWith))
            return TRUE;
        return FALSE;
    }

    public String getValue() {
        return value;
    }

}
