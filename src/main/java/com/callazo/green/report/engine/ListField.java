package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Field whose value is a list of strings. It is written as one element of its data type holding a
 * "string" element per entry; its single-value form (used by predicates) is the entries joined with
 * ", ".
 */
public class ListField extends Field
{
    private List values;
    private String name;

    public void init(String name, String dataType, EvaluationCost cost, ValueDelegate valueDelegate,
                     ComDelegate comDelegate)
    {
        super.init(name, dataType, cost, valueDelegate, comDelegate);
        // Kept here because output writes the list element under this name.
        this.name = name;
    }

    protected String format(Object obj)
    {
        // The entries are kept for getValues and output. The joined text is the single-value form.
        values = toList(obj);
        return join(values);
    }

    protected static List toList(Object obj)
    {
        if (obj == null)
            return null;
        // Copied, so later changes to the caller's collection do not change the stored entries.
        if (obj instanceof Collection)
            return new ArrayList((Collection)obj);
        // Matches arrays of any reference type only; a primitive array falls through and becomes a
        // single entry.
        if (obj instanceof Object[])
        {
            List l = new ArrayList();
            Object[] a = (Object[])obj;
            for (int i = 0; i < a.length; i++)
                l.add(a[i]);
            return l;
        }
        // Any other object becomes a one-entry list.
        List l = new ArrayList();
        l.add(obj);
        return l;
    }

    protected static String join(List list)
    {
        if (list == null)
            return null;
        StringBuffer buf = new StringBuffer();
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Object o = it.next();
            // ", " goes between entries and null entries become "", so ["a", " b ", null] gives
            // "a, b, ".
            if (buf.length() > 0)
                buf.append(", ");
            buf.append(o == null ? "" : o.toString().trim());
        }
        return buf.toString();
    }

    /**
     * @return the entries of the last fetched value, or null
     */
    public List getValues(Object obj)
    {
        fetch(obj);
        return values;
    }

    public void reset()
    {
        super.reset();
        values = null;
    }

    public void output(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        List list = getValues(targetObject);
        // Without a list, the field is written as a plain field.
        if (list == null)
        {
            super.output(context, location, targetObject);
            return;
        }
        // Otherwise the context writes one element with an entry per list item.
        context.writeListItem(getDataType(), name, list);
    }
}
