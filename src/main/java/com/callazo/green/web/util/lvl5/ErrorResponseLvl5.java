/*
 * Turns an error context into what the user sees. A JSP exception is reported through the user's
 * session, or is pushed on the context's shared stack when no session exists; no markup is written
 * in that case. Any other error is built as an HTML error table appended to the generator's
 * content list and sent at once.
 */
package com.callazo.green.web.util.lvl5;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;
import com.callazo.green.web.util.AbstractErrorResponse;
import com.callazo.green.web.util.ErrorContext;

public class ErrorResponseLvl5 extends AbstractErrorResponse
{
    /**
     * Its logging calls run only when its general flag is set.
     */
    private static final CJTrace trace = new CJTrace(ErrorResponseLvl5.class);
    
    public ErrorResponseLvl5(ErrorContext errorContext)
    {
        super(errorContext);
    }

    public void sendResponse()
    {
        Throwable jspException = errorContext.getJspException();
        if (jspException != null)
        {
            UserSession session = errorContext.getSession();
            if (session != null)
            {
                session.notifyUserOfError(3002, CJIO.encodeDelimiters(jspException.getMessage()));
                if (trace.general)
                {
                    trace.error("JSP Servlet error", jspException);
                }
            }
            else
            {
                // Without a session the error is kept on the context's stack instead of being
                // dropped.
                errorContext.push();
                if (trace.general)
                {
                    trace.error("Had to push error message on shared stack, couldn't find session");
                }
            }
        }
        else
        {
            AbstractContentList list = errorContext.getGenerator().getList();

            // The helpers must run in this order: each appends raw markup fragments, and the table
            // opened in startTable is closed only by endTable.
            startTable(list);
            createTitle(list);
            createVisibleErrorMessage(list);
            endTable(list);
            // An empty string, not null, is passed as the comment, so the generator still writes
            // it before the body.
            errorContext.getGenerator().sendContent("");
        }
    }

    private void startTable(AbstractContentList list)
    {
        // send the beginning of the table construction
        list.addItem(new JscriptSimple("if(top.revealActionPane){ top.revealActionPane();} var clipboardText =\"\";</SCRIPT>"));
        list.addItem(new JscriptSimple("<DIV ID=\"cjOuter\" style=\"padding:10px\"><TABLE WIDTH=100% HEIGHT=100%><TR><TD style=\"vertical-align:top;\""));
    }

    private void createTitle(AbstractContentList list)
    {
        list.addItem(new JscriptSimple("<DIV ALIGN=\"CENTER\" style=\"vertical-align:top;\">"));
        list.addItem(new JscriptSimple("<div class=\"stdTitle\">Error</div>"));
        list.addItem(new JscriptSimple("</DIV><BR>"));
    }

    /**
     * The request URI is HTML-escaped with CJIO.html before getEndUserErrorMsgString builds the
     * message from the status code, that URI and the exception.
     */
    private void createVisibleErrorMessage(AbstractContentList list)
    {
        //Displayed Message
        list.addItem(new JscriptSimple("<DIV class=\"normHeader\">"+getEndUserErrorMsgString(errorContext.getStatusCode(),CJIO.html(errorContext.getRequestUri()),errorContext.getException())+"</DIV>"));

    }

    private void endTable(AbstractContentList list)
    {
        //Bottom Table
        list.addItem(new JscriptSimple("</TD></TR></TABLE></DIV>"));
    }
}
