/*
 * Shared base for the browser commands. It holds the session, request and JavaScript message list
 * that Command's setters inject, and picks the object-path prefixes that commands put before the
 * script functions they call. setRequest must run before prefix_main or prefix_window is used,
 * because both stay null until then. getNode resolves the request's id parameter to a node for
 * subclasses.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.primitive.HttpSessionRequestImpl;
import com.callazo.green.web.coreaccess.primitive.SessionRequest;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public abstract class AbstractCommand implements Command
{
    protected WebBrowserSession webBrowserSession;
    protected SessionRequest request;
    protected JscriptMsgList jScriptMessageList;
    protected String prefix_main;
    protected String prefix_window;
    /**
     * A request that is an HttpSessionRequestImpl gets the parent-frame paths, and any other
     * request gets the window paths. For example, prefix_main + "reloadActionPage()" gives
     * parent.main.reloadActionPage() in the first case and window.main.reloadActionPage() in the
     * second.
     */
    private static final String AJAX_PREFIX_MAIN = "window.main.";
    private static final String HTTP_PREFIX_MAIN = "parent.main.";
    private static final String AJAX_PREFIX_WINDOW = "window.";
    private static final String HTTP_PREFIX_WINDOW = "window.parent.";

    @Override
    public void setWebBrowserSession(WebBrowserSession webBrowserSession)
    {
        this.webBrowserSession = webBrowserSession;
    }

    @Override
    public void setRequest(SessionRequest request)
    {
        this.request = request;
        if( this.request instanceof HttpSessionRequestImpl )
        {
            prefix_main=HTTP_PREFIX_MAIN;
            prefix_window=HTTP_PREFIX_WINDOW;
        }
        else
        {
            prefix_main=AJAX_PREFIX_MAIN;
            prefix_window=AJAX_PREFIX_WINDOW;
        }
    }
    @Override
    public void setjScriptMessageList(JscriptMsgList jScriptMessageList)
    {
        this.jScriptMessageList = jScriptMessageList;
    }
    /**
     * Returns null when id is absent or empty, with no message queued. It also returns null when
     * no node has that id, and then a reload of the main action page is queued. Callers must stop
     * on null. The id is parsed with new Long, and only CoreNotFoundException is caught here.
     */
    protected CoreNode getNode(CoreDataSession session)
    {
        CoreNode node = null;
        String id = request.getParameter("id");
        if( id != null && id.length()>0 )
        {
            try {
                node = session.getNode(new Long(id));
            }
            catch( CoreNotFoundException ex )
            {
                jScriptMessageList.addItem(new JscriptSimple(prefix_main + "reloadActionPage()"));
            }
        }
        return node;
    }

}
