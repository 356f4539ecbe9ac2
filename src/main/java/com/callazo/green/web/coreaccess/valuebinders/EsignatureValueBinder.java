/*
 * Reports "true" only when the operator holds a signing privilege and a signature file has been
 * uploaded, combining both EsignatureHelper checks; writes are ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;

public class EsignatureValueBinder extends ValueBinder {

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        String setCheckbox = "false";
        // The privilege check runs first and short-circuits, so the file lookup is skipped when no
        // privilege is held.
        if(EsignatureHelper.getPrivilegesGranted(assoc) && EsignatureHelper.getFileUploaded(assoc)) {
            setCheckbox = "true";
        }
        return setCheckbox;
    }

    @Override
    public void setValue(Association assoc, String value) {
        //read only
    }
}
