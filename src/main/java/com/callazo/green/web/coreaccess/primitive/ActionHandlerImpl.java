/*
 * Runs the command named by the request's "action" parameter, which writes script messages into a
 * list created per call, and returns that list. A CJException during lookup or execution becomes a
 * popup under window.main reporting an unknown command. A script clearing the navigation busy
 * state is then appended after either outcome.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.commands.Command;
import com.callazo.green.web.servlets.lvl5.commands.CommandFactory;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ActionHandlerImpl implements ActionHandler
{
    private static final CJTrace trace = new CJTrace(ActionHandlerImpl.class);

    @Override
    public JscriptMsgList processAction(SessionRequest req, WebBrowserSession session)
    {

        JscriptMsgList jScriptMessageList = new JscriptMsgList();


        String commandName = req.getParameter("action");
        
        // Any CJException in this block, including one thrown by execute, is reported as an
        // unknown command. Other exceptions propagate, and the busy reset below is then not added.
        try
        {
            CommandFactory factory = new CommandFactory();
            Command command = factory.getCommand(commandName);
            // The list, request and session must be set before execute so the command writes into
            // the list returned here.
            command.setjScriptMessageList(jScriptMessageList);
            command.setRequest(req);
            command.setWebBrowserSession(session);
            command.execute();
            
        }
        catch(CJException e)
        {   
            jScriptMessageList.addItem(new JscriptSimple("window.main.popup(\""
                    + CJIO.js("Unknown command: \"" + commandName + "\"") + "\")"));
        }

        // The browser-side null check keeps this harmless on pages without setNavBusy.
        jScriptMessageList.addItem(new JscriptSimple("if (window.main.setNavBusy != null) window.main.setNavBusy(false);"));

        return jScriptMessageList;
    }
}
