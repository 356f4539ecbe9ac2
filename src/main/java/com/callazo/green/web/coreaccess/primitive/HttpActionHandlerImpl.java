/*
 * Behaves like ActionHandlerImpl, running the command named by the "action" parameter and
 * returning its script messages. The difference is that every generated script addresses
 * parent.main instead of window.main. A CJException from lookup or execution becomes an
 * unknown-command popup, and the navigation busy reset is appended last after either outcome.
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

public class HttpActionHandlerImpl implements ActionHandler
{
    private static final CJTrace trace = new CJTrace(HttpActionHandlerImpl.class);

    @Override
    public JscriptMsgList processAction(SessionRequest req, WebBrowserSession session)
    {

        JscriptMsgList jScriptMessageList = new JscriptMsgList();


        String commandName = req.getParameter("action");

        // Any CJException here, including one from execute, is reported as an unknown command,
        // while other exceptions propagate without the busy reset.
        try
        {
            CommandFactory factory = new CommandFactory();
            Command command = factory.getCommand(commandName);
            // The command needs the list, request and session before execute, so its messages land
            // in the returned list.
            command.setjScriptMessageList(jScriptMessageList);
            command.setRequest(req);
            command.setWebBrowserSession(session);
            command.execute();

        }
        catch(CJException e)
        {
            jScriptMessageList.addItem(new JscriptSimple("parent.main.popup(\""
                    + CJIO.js("Unknown command: \"" + commandName + "\"") + "\")"));
        }

        // Appended after success or a reported failure, so the navigation busy state is cleared in
        // both cases.
        jScriptMessageList.addItem(new JscriptSimple("if (parent.main.setNavBusy != null) parent.main.setNavBusy(false);"));

        return jScriptMessageList;
    }
}
