package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;

/**
 * An ArrayList of Valuators; the value is the values of all of them joined in order.
 */
@SuppressWarnings("serial")
public class ValuatorList extends ArrayList<Valuator>
{
    /**
     * An empty list gives "", not null. With two or more valuators null values are skipped, so
     * "a", null, "b" gives "ab".
     */
    public String getValue(CoreNode node)
    {
        // A single valuator gives its value as is, null included.
        if (size() == 1)
            return get(0).getValue(node);

        StringBuilder buf = new StringBuilder();
        for (Valuator valuator : this)
        {
            String value = valuator.getValue(node);
            if (value != null)
                buf.append(value);
        }
        return buf.toString();
    }
}
