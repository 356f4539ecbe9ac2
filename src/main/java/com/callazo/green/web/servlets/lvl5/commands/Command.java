/*
 * Contract for a browser command. The caller injects the browser session, the request and the
 * JavaScript message list through the three setters, then calls execute. The commands here read
 * those fields during execute and queue script calls into the list.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.web.coreaccess.primitive.SessionRequest;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

public interface Command
{
    void setWebBrowserSession(WebBrowserSession webBrowserSession);

    void setRequest(SessionRequest request);

    void setjScriptMessageList(JscriptMsgList jScriptMessageList);

    void execute();

}
