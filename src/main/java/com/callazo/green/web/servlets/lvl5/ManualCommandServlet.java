/*
 * Runs a named command from the browser for the session operator, optionally against a node chosen
 * by id, and reports back through a list of JavaScript snippets that stdContent sends to the page.
 * doGet checks the web session, opens a CoreDataSession, resolves the node and calls
 * executeAction. That method first asks the factory for a manual command, then retries the same
 * action with a "shell " prefix, and pops up Unknown_command if neither exists. A created
 * command's outcome sets its audit message, and the data session is always closed before the
 * response is written.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.command.AbstractCommand;
import com.callazo.green.web.command.ManualCommandContext;
import com.callazo.green.web.command.ManualCommandGeneratorImpl;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManualCommandServlet extends ServletBase
{
    private static final CJTrace trace = new CJTrace(ManualCommandServlet.class);

    /**
     * One generator instance is shared by every request and passed to the command factory.
     */
    static ManualCommandGeneratorImpl cmdGenerator = ManualCommandGeneratorImpl.getInstance();

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        WebBrowserSession wbs = null;
        try
        {
            wbs = WebBrowserSession.verifySession(req);
        }
        catch (CJInvalidSessionException e)
        {
            this.trace.error("no user session found", e);
            // No response content is written when the web session fails verification.
            return;
        }

        final JscriptMsgList list = new JscriptMsgList();
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(wbs, 1);
            CoreNode node = null;
            final String id = req.getParameter("id");
            final String action = req.getParameter("action");

            // A missing or empty id leaves node null, and the command still runs without a node.
            if (id != null && id.length() > 0)
            {
                try
                {
                    node = session.getNode(new Long(id));
                }
                catch (CoreNotFoundException ex)
                {
                    // The reload script is sent with the script list before the return leaves the try block.
                    list.addItem(new JscriptSimple("parent.main.reloadActionPage()"));
                    list.addItem(new JscriptSimple("parent.main.setNavBusy(false);"));
                    // This early return sends its own setNavBusy(false), because it skips the
                    // common one near the end; the finally block still closes the session.
                    stdContent(req, resp, wbs, list, null);
                    return;
                }
            }
            // try the manual command first, then fall back to the shell command

            executeAction(action, false, session, node, id, wbs, list);

        }
        catch (CoreDatabaseException ex)
        {
            // Even when the session cannot be opened, control continues to the common response
            // below, so the page still gets setNavBusy(false).
            if (this.trace.general)
                this.trace.error("Cannot get session", ex);
        }
        catch (CJException e)
        {
            if (this.trace.general)
                this.trace.error("Could not obtain international parameter for action parameter");
        }
        finally
        {
            if (session != null)
                session.close();
        }

        // Every path that does not return early passes here, so the navigation busy state is
        // cleared after each such command.
        list.addItem(new JscriptSimple("parent.main.setNavBusy(false);"));

        stdContent(req, resp, wbs, list, null);

    }

    /**
     * With asShell false the action is tried as a manual command; with asShell true it is retried
     * as "shell <action>". The recursion is therefore at most two calls deep.
     */
    private void executeAction(String action, final boolean asShell,
                               final CoreDataSession session, final CoreNode node,
                               final String id, final WebBrowserSession wbs,
                               final JscriptMsgList list)
    {


        final ManualCommandContext mCtx = new ManualCommandContext(wbs, id, asShell ? ("shell " + action) : action, node, session, list);
        AbstractCommand myCommand = null;
        try
        {
            // Any exception from creating the command is treated like an unknown command, so it
            // triggers the shell retry or the Unknown_command popup.
            myCommand = AbstractCommand.commandFactory(cmdGenerator, mCtx);
        }
        catch (Exception e)
        {
            // catches any exception during creation/initialization of command
        }


        if (myCommand == null)
        {
            if (!asShell) executeAction(action, true, session, node, id, wbs, list);
            else
            {
                final PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "main");
                // The message goes through CJIO.js before it is put into the quoted JavaScript
                // string below.
                final String msg = CJIO.js(langResource.lookup("Unknown_command") + ":\"" + action + "\"");
                list.addItem(new JscriptSimple("parent.main.popup(\"" + msg + "\")"));
            }
        }
        else
        {
            // The default failure text stays unless execute returns 0 or 1, or throws; for
            // example, status 2 for action "x" audits "Failed to perform manual command "x"".
            String msg = "Failed to perform " + (asShell ? "shell" : "manual") + " command \"" + action + "\"";

            try
            {
                final int status = myCommand.execute();
                if (status == 0)
                    msg = "Performed " + (asShell ? "shell" : "manual") + " command \"" + action + "\"";

                if (status == 1)
                    msg = "Unknown command \"" + action + "\"";

            }
            catch (RuntimeException excp)  //RunTimeException will be excepions that are actually coding errors
            {
                String detailText = "Unexpected failure of manual command: " + action + ". \n ";
                if (this.trace.general) this.trace.error(detailText, excp);

                // Developers get the full stack trace in the error text; other operators get only
                // the exception message.
                if (CoreProduct.isDeveloper(wbs))
                {
                    detailText += CJIO.traceToString(excp);
                }
                else
                {
                    detailText += excp.getMessage();
                }

                wbs.notifyUserOfError(2000, detailText);

            }
            catch (Exception excp)  // assume others are thown once by design during execute and message can be shown to user
            {
                final PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "main");
                // A failure with exactly this message, in any letter case, gets the dedicated
                // Must_enter_trends popup instead of the generic failure text.
                if ("No Arguments for Trend".equalsIgnoreCase(excp.getMessage()))
                {
                    list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js(langResource.lookup("Must_enter_trends")) + "\")"));
                }
                else
                {
                    list.addItem(new JscriptSimple("parent.main.popup(\"" + CJIO.js(langResource.lookup("Command_failed") + ": \"" + action + "\".  " + langResource.lookup("Reason_for_failure") + ": \"" + excp.getMessage() + "\"") + "\")"));
                }
            }

            // Both exception kinds are caught above, so every created command is audited against
            // the node whatever its outcome.
            AuditLog.logComment(wbs.getOperator(), node, msg, "");
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        this.doGet(req, resp);
    }


}
