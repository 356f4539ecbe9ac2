package com.callazo.green.common.foundation.pmt.snvt;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the Snvt (type with fields) for a network variable type. Field name keys are
 * "snvt.element." + the field name.
 */
public class SnvtOutlet
{
    public static final String ELEMENT_KEY_PREFIX = "snvt.element.";

    public Snvt createSnvt(SnvtType snvtType)
    {
        List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < snvtType.getElementCount(); i++)
        {
            // The index is the position, e.g. SNVT_switch gives "snvt.element.Value" at 0 and
            // "snvt.element.State" at 1.
            elements.add(new Element(i, ELEMENT_KEY_PREFIX + snvtType.getElementName(i)));
        }
        return new Snvt(snvtType, elements);
    }
}
