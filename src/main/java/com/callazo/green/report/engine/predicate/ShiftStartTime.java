/*
 * Parses the shift start date and time from a query element and binds it to the field named by the
 * element's "field" attribute, so callers can read the instant through getDate.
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
 * Predicate that holds the shift start date and time for a field.
 */
public class ShiftStartTime extends FieldPredicate
{
    private Date date;

    @SuppressWarnings("Duplicates")
    @Override
    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
    	
        field = forRequest.getFieldForPredicate(elem.getAttributeValue("field"));
        // A field name that does not resolve makes init report failure before any text is read.
        if (field == null)
            return false;

        String value = elem.getTextTrim();
        // this holds the shift start time
        try {
            // init succeeds even without text, and date then stays null.
            if (value != null) {
                date = DateTimeField.parse(value);
            }
            return true;
        }
        catch (ParseException e) {
            // Text that DateTimeField cannot parse becomes a MalformedQueryException that quotes
            // the value and keeps the parse error as its cause.
            throw new MalformedQueryException("The value " + value + " is not in a proper format", e);
        }
    }

    @Override
    public Predicate.Result test(Context context, EvaluationCost cost, Object object)
    {
        return null;
    }

    /**
     * Null until init has parsed a value.
     */
    public Date getDate() {
        return date;
    }
}
