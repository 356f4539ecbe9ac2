package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet invoked as the hidden frame of an UpdateStatus (blocking modal dialog) window from where it will send
 * a javascript signal to the dialog that the operation has been completed. It sends the javascript to the holding window by accessing
 * the 'parent' attribute of the page.
 *
 */
public class SessionValidateServlet extends ServletBase {

    private static final CJTrace trace = new CJTrace(SessionValidateServlet.class);

    /**
     * A valid session tells the parent dialog the operation finished. An invalid session tells the
     * opener the dialog timed out and closes the window.
     */
    public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        WebBrowserSession wbs = null;
        final JscriptMsgList list = new JscriptMsgList();
        try {
            wbs = WebBrowserSession.verifySession(req);
            list.addItem(new JscriptSimple("window.parent.updateModalDialogFinished();"));

        } catch (CJInvalidSessionException e) {
            list.addItem(new JscriptSimple("if(window.parent && window.parent.openerWin)window.parent.openerWin.setDlgTimeOut();"));
            list.addItem(new JscriptSimple("parent.window.close()"));
            // The finally block still runs after this return, so a page is written on both paths,
            // with wbs left null when verification failed.
            return;
        } finally {
             stdContent(req, resp, wbs, list, null);
        }
    }

    public void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
         doGet(req, resp);
    }
}
