package com.callazo.green.common.foundation.pmt.snvt;

import java.util.Collections;
import java.util.List;

/**
 * A network variable type with its fields, as made by SnvtOutlet.
 */
public class Snvt
{
    private final SnvtType snvtType;
    private final List<Element> elements;

    /**
     * Package-private, so Snvts are made by SnvtOutlet. The list is wrapped read-only, not copied.
     */
    Snvt(SnvtType snvtType, List<Element> elements)
    {
        this.snvtType = snvtType;
        this.elements = Collections.unmodifiableList(elements);
    }

    public SnvtType getSnvtType()
    {
        return snvtType;
    }

    /**
     * @return the fields in order; the first is index 0
     */
    public List<Element> getElements()
    {
        return elements;
    }
}
