/*
 * Stores the value as a primitive and also copies the same string into the node's KEY attribute.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class ScheduleCategoryRefNameValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(ScheduleCategoryRefNameValueBinder.class);

    public void setValue(Association assoc, String value) {
        super.setValue(assoc, value);
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        try {
            // If KEY rejects the value, the error is only logged, and the primitive value already
            // stored stays in place.
            coreAssoc.getNode().setAttribute(CoreNode.KEY, value);
        } catch (CJDataValueException e) {
            trace.error("Attribute named " + CoreNode.KEY.getKey() + " value not set for node at " + coreAssoc.getNode().getPath());
        }
    }
}
