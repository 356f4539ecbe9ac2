/*
 * Reports "true" or "false" for whether a signature file exists for the login name in the node's
 * KEY attribute, using EsignatureHelper; writes are ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;

public class EsignatureFileUploadValueBinder  extends ValueBinder {
    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        String setCheckbox = "false";
        if(EsignatureHelper.getFileUploaded(assoc)) {
            setCheckbox = "true";
        }
        return setCheckbox;
    }

    @Override
    public void setValue(Association assoc, String value) {
        //read only
    }
}
