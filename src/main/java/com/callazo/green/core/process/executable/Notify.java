/*
 * Broadcasts a text message from the current operator to every interactive user session. The
 * message starts with a localized prefix from the operator's locale, followed by the operator's
 * display name and then the argument words. It is delivered in two ways: directly to each session
 * that handles broadcasts, and through the popup request processor's send-to-all.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.BroadcastNotificationHandler;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.repactions.PopupRARequestProcessor;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

public class Notify extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType    = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType    = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Sends a notification message to all users";
        info.usage       =
            "Notify \"Message\"\r\n";
    }

    public static final CoreProcInfo getProcInfo() { return info; }


    public int builtinMain()
    {
        // With no arguments the command fails with exit code 2 and sends nothing.
        if(args.length < 1)
        {
            stderr.println("Error - not enough arguments.  Syntax is 'Notify \"Message\"'");
            return 2;
        }

        List sessionList = UserSession.getAllInteractiveUserSessions();

        // When no interactive session exists, no message is built or sent, and the command still
        // returns 0.
        if(!sessionList.isEmpty())
        {
            Operator operator = getCurrentNode().getSession().getOperator();
            PropertyResource pr = new PropertyResource(operator.getUserLocale(), "StaticText");

            StringBuffer message = new StringBuffer();

            message.append(pr.lookup("broadcast_message_from"));
            message.append(" " + operator.getDisplayName() + ": ");
            // Appending starts at index 1 and puts a space after every word, so the finished text
            // ends with a trailing space.
            for (int i=1; i<args.length; i++)
                message.append(args[i] + " ");

            for (Iterator iter = sessionList.iterator(); iter.hasNext(); ) {
                UserSession session = (UserSession) iter.next();
                // Sessions that don't implement BroadcastNotificationHandler are skipped in this
                // loop.
                if (session instanceof BroadcastNotificationHandler)
                    ((BroadcastNotificationHandler)session).broadcastMessage(message.toString());
            }

            PopupRARequestProcessor.sendMessageToAll(message.toString());
        }

        return 0;
    }
}
