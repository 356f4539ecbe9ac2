/*
 * Reports a modem's connection state as localized StaticText in the operator's locale; writes are
 * ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.Modem;
import com.callazo.green.core.comm.connection.ModemManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.Locale;

public class ModemValueBinder extends ValueBinder
{

    @Override
    public void setValue(Association assoc, String value)
    {
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {

        return handleModemState((CoreAssociation) assoc);

    }


    private String handleModemState(CoreAssociation assoc)
    {
        Locale userLocale = assoc.getNode().getSession().getOperator().getUserLocale();

        PropertyResource propResource = new PropertyResource(userLocale,"StaticText");
        String state = null;
        // Before the connection manager is initialized, the state is "Design_Mode" and no modem is
        // looked up.
        if(ConnectionManager.isInitialized())
        {
            try
            {
                Modem modem = ModemManager.getModemObject(assoc.getNode());

                // A missing modem, or any state other than connected, reads as "Not_Connected".
                if(modem != null && modem.getState() == Modem.CONNECTED)
                    state = "Connected";
                else state = "Not_Connected";
            }
            catch(Throwable ce){
                // Any Throwable raised while finding or querying the modem reads as
                // "No_Connection".
                state = "No_Connection";
            }
        }
        else state = "Design_Mode";
        String text = propResource.lookup(state);
        // A missing translation shows the key wrapped in question marks, such as "??Connected??".
        if(text == null) text = "??" + state + "??";
        return text;

    }


}
