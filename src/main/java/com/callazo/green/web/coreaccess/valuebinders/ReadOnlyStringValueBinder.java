/*
 * Serves a fixed string, given at construction, as a read-only value with no core node behind it.
 * The association is given value type 8, changes are never reported, and any write throws.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class ReadOnlyStringValueBinder extends ValueBinder implements NoCoreNodeValueBinder {

    private String stringValue;

    public ReadOnlyStringValueBinder(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public void setupAssociation(Association assoc) {
        ((SingleValuedAssociation)assoc).setValueType((short) 8);
    }

    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        return false;
    }

    public void setValue(Association assoc, String value) throws CJException {
        // Although CJException is declared, a write always throws the unchecked
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Read only value");
    }

    public String getValue(Association assoc) throws CoreExpressionException {
        return stringValue;
    }
}
