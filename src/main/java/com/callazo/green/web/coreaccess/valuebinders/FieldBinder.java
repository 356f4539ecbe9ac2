/*
 * Contract for binders that refresh a core association's field value for a given position and
 * time, and report whether that value is ready for change.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.web.coreaccess.CoreAssociation;

public interface FieldBinder {
    void refreshFieldValue(CoreAssociation assoc, int position, long time) throws CJException;
    boolean isFieldValueReadyForChange(CoreAssociation assoc);
}
