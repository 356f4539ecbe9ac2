/*
 * Returns the stored value with its fraction dropped by casting the parsed double to int, so "3.7"
 * gives "3" and "-2.9" gives "-2"; null stays null and text that does not parse is returned
 * unchanged.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;

public class RounderValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(RounderValueBinder.class);
    public String getValue(Association assoc) throws CoreExpressionException {
       String realValue = super.getValue(assoc);
       if (realValue  == null){
           return null;
       }
        try {
            // The int cast saturates and maps NaN to zero, so "1e12" gives "2147483647" and "NaN"
            // gives "0".
            String integerValue = "" + (int)Double.parseDouble(realValue);
            if(trace.detail)
                trace.info("Given a value of " + realValue + " returning " + integerValue);
            return integerValue;
        } catch (NumberFormatException nfe) {
            if(trace.detail)
                trace.info("Not modifying value of: " + realValue);
            return realValue;
        }
        
    }

}
