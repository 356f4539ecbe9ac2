package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;

import java.util.List;

/**
 * Implemented by core data filters to establish the set
 * of attributes to monitor.
 */
public interface ExpressionApplier {
    /**
     * Returns the expressions to watch for this entry; the result is empty when the entry is out
     * of scope.
     */
    public List getApplicable(DataEntry entry);
    /**
     * Tells whether a change to attr on entry matters to this applier.
     */
    public boolean isApplicable(DataEntry entry, DataAttribute attr);
}
