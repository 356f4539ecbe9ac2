/*
 * Turns a server-side service run by TimeMachineMain on or off when the bound primitive value is
 * committed. commit treats exactly "true" as enabled and anything else, null included, as
 * disabled. It calls enable or disable only when that differs from TimeMachineMain.isEnabled().
 * Failures are logged through CJProduct.logFault and not rethrown.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.timemachine.TimeMachineMain;
import com.callazo.green.web.coreaccess.Association;

public class TimeMachineEnableValueBinder extends PrimitiveValueBinder implements Committer {
    public void commit(Association assoc) {
        boolean enabled = false;
        try{
            enabled = "true".equals(getValue(assoc));
            if (enabled != getServiceStatus()) { // only change the enabled setting if there is a new value
                if (enabled)
                    TimeMachineMain.enable();
                else
                    TimeMachineMain.disable();
            }
        }catch(CoreExpressionException ex){
            CJProduct.logFault("Failed to determine the value of the server side color caching service", ex);
        }catch(CJException e){
            CJProduct.logFault("Failed to change the status of the server side color caching service to " + enabled, e);
        }
    }

    private boolean getServiceStatus(){
        return TimeMachineMain.isEnabled();
    }
}
