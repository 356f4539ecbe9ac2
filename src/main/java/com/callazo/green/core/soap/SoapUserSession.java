package com.callazo.green.core.soap;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

/**
 * Session of an operator calling the SOAP web services, for the length of one call. Not
 * interactive; it is known by the address of the SOAP client.
 */
public class SoapUserSession extends UserSession
{
    private final String sourceAddress;

    public SoapUserSession(Operator operator)
    {
        super(operator, "soap", false);
        // The address is read once, when the session is made, so it stays that of the call the
        // session was made for.
        this.sourceAddress = BaseEval.getSoapSourceAddress();
    }

    public String getIPAddress()
    {
        return sourceAddress;
    }

    public String toString()
    {
        return getDisplayName() + " [" + sourceAddress + "]";
    }
}
