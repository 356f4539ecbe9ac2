package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;

import org.xml.sax.SAXException;

/**
 * List field of a request whose content is written by a sub request for the same target.
 */
public class SubRequestField extends Field
{
    private final SubRequest subRequest;

    public SubRequestField(String name, String dataType, EvaluationCost cost, SubRequest subRequest)
    {
        this.subRequest = subRequest;
        init(name, dataType, cost, null, null);
    }

    public SubRequest getSubRequest()
    {
        return subRequest;
    }

    public String getValue(Object obj)
    {
        // Has no text value of its own; its content is written by the sub request in output.
        return null;
    }

    public void output(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        // Passes the same location and target, so the sub request lists what belongs to that
        // target.
        subRequest.output(context, location, targetObject);
    }
}
