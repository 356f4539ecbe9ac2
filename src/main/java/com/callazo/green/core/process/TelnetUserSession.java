/*
 * Represents a user session for a telnet connection. It keeps the connection's source address and
 * sends error notifications and broadcast messages as plain text lines to the writer it was given,
 * each line ending in "\r\n" through CoreWriter.println().
 */
package com.callazo.green.core.process;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

public class TelnetUserSession extends UserSession implements BroadcastNotificationHandler
{
    private CoreWriter errWriter;
    private String sourceAddress;

    public TelnetUserSession(Operator operator, String sourceAddress, CoreWriter writer)
    {
        super(operator, "core", false);        
        this.errWriter = writer;
        this.sourceAddress = sourceAddress;
    }
    public String getIPAddress()
    {
        return sourceAddress;
    }
    public String toString()
    {
        return getDisplayName() + " [telnet]";
    }

    public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message)
    {
        // The detail text goes on its own line after the message, in parentheses.
        errWriter.println( message.message );
        errWriter.println( "(" + message.detailText + ")" );
    }

    public void broadcastMessage(String message)
    {
        // Blank lines and rows of asterisks set the notice apart from whatever the user is typing.
        errWriter.println();
        errWriter.println();
        errWriter.println("  *  *  *  *  *");
        errWriter.println( "NOTICE:  " + message );
        errWriter.println("  *  *  *  *  *");
        errWriter.println();
    }
}
