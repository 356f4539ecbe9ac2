/*
 * Decides whether an object's date falls strictly before a date read from the query element. init
 * resolves the field named by the element's field attribute and parses the element text once. test
 * then reads the object's date, directly from a DateTimeField or by parsing the field's test
 * value, and compares it. The cost argument is ignored, so each cost level evalWhere tries gets
 * the same answer.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.Predicate;

import java.text.ParseException;
import java.util.Date;

import org.jdom.Element;

/**
 * Predicate that holds when a date field lies before the given date (element text, in the
 * {@link DateTimeField} formats).
 */
public class Before extends FieldPredicate
{
    private Date date;

    @Override
    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        field = forRequest.getFieldForPredicate(elem.getAttributeValue("field"));
        if (field == null)
            return false;

        String value = elem.getTextTrim();
        try
        {
            date = DateTimeField.parse(value);
            return true;
        }
        catch (ParseException e)
        {
            // A date that DateTimeField.parse rejects becomes a MalformedQueryException quoting
            // the trimmed text.
            throw new MalformedQueryException("The value " + value + " is not in a proper format", e);
        }
    }

    @Override
    public Predicate.Result test(Context context, EvaluationCost cost, Object object)
    {
        if (field == null)
            return UNKNOWN;

        Date d;
        if (field instanceof DateTimeField)
            d = ((DateTimeField)field).getDate(object);
        else
        {
            // Non-date fields are read as text, and unparsable text counts as no date.
            String s = field.getTestValue(object);
            try
            {
                d = s == null ? null : DateTimeField.parse(s);
            }
            catch (ParseException e)
            {
                d = null;
            }
        }
        // an object without a date cannot be placed in time
        if (d == null)
            return FALSE;
        // The comparison is strict: a date equal to the query date gives FALSE.
        return d.before(date) ? TRUE : FALSE;
    }

    public Date getDate()
    {
        return date;
    }
}
