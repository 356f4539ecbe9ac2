/*
 * Reports "true" when the session operator holds either signing privilege checked by
 * EsignatureHelper, otherwise "false"; it never looks at the signature file, and writes are
 * ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;

public class EsigningPrivilegesValueBinder extends ValueBinder {

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        String setCheckbox = "false";
        if(EsignatureHelper.getPrivilegesGranted(assoc)) {
            setCheckbox = "true";
        }
        return setCheckbox;
    }

    @Override
    public void setValue(Association assoc, String value) {
          //read only
    }
}
