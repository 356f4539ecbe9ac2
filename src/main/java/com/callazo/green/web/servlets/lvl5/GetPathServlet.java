/*
 * Request parameters feed a fresh PathContext through getArguments, and sendResponse builds a
 * script list from it that calls into the parent window. Every string placed inside a quoted
 * script literal first goes through jsString. The after-submit callback is appended only when it
 * matches a plain dotted-name pattern. On failure the client still gets a script containing only a
 * comment, and the exception is rethrown.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is called by the client to complete the 'get path' operation.  It resolves the
 * selected location (a DBID or a path expression) to the path of that object and sends it back
 * to the client as script.
 */
public class GetPathServlet extends ServletBase
{
    private static final CJTrace trace = new CJTrace(GetPathServlet.class);

    /**
     * Loaded from arguments with doGet()
     */
    public static class PathContext
    {
       /**
        * Empty means no target control, so sendResponse calls finishedPath instead.
        */
       public String destination = "";
       /**
        * Stays 0 when the location parameter is missing or cannot be resolved.
        */
       public long locationDbid = 0;
       public String prefix = "";
       public String suffix = "";
       public String afterSubmitCallback = "";
       public boolean relativepath = false;
       /**
        * Path expression that is evaluated from the session's current location when a relative
        * path is requested.
        */
       public String relativeParent = "~parent";
       public String treeDestination = "";
    }



    public GetPathServlet()
    {
    }

    
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Each request gets its own context, so values never carry over between calls.
        PathContext context = new PathContext();
        CoreDataSession cs = null;

        WebBrowserSession wbs = null;

        try
        {
            wbs = WebBrowserSession.verifySession(req);
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("no user session found", e);
            return;
        }

        try
        {
            cs = wbs.getCoreDataSession();

            getArguments(req, resp, wbs, context);
            sendResponse(req, resp, cs, context, wbs);

        }
        catch (Exception ex)
        {
            // Any failure in parsing or responding reaches the container as a ServletException.
            throw new ServletException(ex);
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
                    throws ServletException, IOException
    {
        doGet(req, resp);
    }

    
    /**
     * Parses the arguments sent from the client-side Path dialog.
     */
    public void getArguments(HttpServletRequest req, HttpServletResponse resp, WebBrowserSession wbs, PathContext context)
    throws ServletException, IOException
    {
        // Names are matched case-insensitively, so if a request has two names that differ only in
        // case, the one enumerated later wins.
        Enumeration en = req.getParameterNames();

        while (en.hasMoreElements())
        {
            String paramName = (String)en.nextElement();
            String paramValue = req.getParameter(paramName);

            if (paramName.equalsIgnoreCase("destination"))
            {
                if (paramValue != null)
                    context.destination = paramValue;
            }

            else if (paramName.equalsIgnoreCase("location"))
            {
                if (paramValue != null)
                {
                    try
                    {
                        // A numeric value such as "1234" is used directly as the DBID; anything
                        // else is evaluated as an expression from the root node.
                        context.locationDbid = Long.parseLong(paramValue);
                    }
                    catch (NumberFormatException e)
                    {
                        try
                        {
                            // If the expression fails to evaluate, the earlier value (0 by
                            // default) is kept and no error is reported.
                            context.locationDbid = wbs.getCoreDataSession().getRoot().evalToNode(paramValue).getDbid();
                        }
                        catch (CoreExpressionException e1)
                        {
                            // Ignore.
                        }
                    }
                }
            }

            else if (paramName.equalsIgnoreCase("prefix"))
            {
                if (paramValue != null)
                    context.prefix = paramValue;
            }

            else if (paramName.equalsIgnoreCase("suffix"))
            {
                if (paramValue != null)
                    context.suffix = paramValue;
            }

            else if (paramName.equalsIgnoreCase("cjAfterSubmitCallback"))
            {
                if (paramValue != null)
                    context.afterSubmitCallback = paramValue;
            }

            else if (paramName.equalsIgnoreCase("relativepath"))
            {
                // Only "true", in any case, turns relative mode on; any other value leaves it
                // false.
                if (paramValue.equalsIgnoreCase("true"))
                    context.relativepath = true;
            }

            else if (paramName.equalsIgnoreCase("relativeparent"))
            {
                if (paramValue != null)
                    context.relativeParent = paramValue;
            }

            else if (paramName.equalsIgnoreCase("treedestination"))
            {
                if (paramValue != null)
                    context.treeDestination = paramValue;
            }
        }
    }

    /**
     * Creates the JS response to the Path dialog.
     */
    private void sendResponse(HttpServletRequest req, HttpServletResponse resp, CoreDataSession cs, PathContext context, WebBrowserSession wbs)
    throws ServletException
    {
        JscriptMsgList list = new JscriptMsgList();

        try
        {
            // The node is looked up by the DBID found in getArguments.
            CoreNode node = cs.getNode(new Long(context.locationDbid));

            // With a destination, the path is written into the named control in the parent window;
            // without one, the parent's finishedPath receives the full path.
            if (context.destination.length() > 0)
            {

                if (context.relativepath)
                {
                    String path = "";
                    // The relative base is resolved from the session's current location, not from
                    // the selected node.
                    CoreNode parentNode = wbs.getCurrentLocation().evalToNode(context.relativeParent);
                    path = node.getRelativePath(parentNode);

                    // The prefix, path and suffix are joined first and escaped as one string.
                    list.addItem(new JscriptSimple("window.parent.PrimitiveBase.findPrimitive('" + jsString(context.destination) + "').setValue('" + jsString(context.prefix + path + context.suffix) + "');"));
                }
                else
                {
                    list.addItem(new JscriptSimple("window.parent.PrimitiveBase.findPrimitive('" + jsString(context.destination) + "').setValue('" + jsString(context.prefix + node.getFullPath() + context.suffix) + "');"));
                }

                if (context.treeDestination.length() > 0)
                {
                    int treeType = node.getTreeType();
                    // The tree type is an int, so it goes into the script without escaping.
                    list.addItem(new JscriptSimple("window.parent.PrimitiveBase.findPrimitive('" + jsString(context.treeDestination) + "').setValue('" + treeType + "');"));
                }
            }
            else
            {
                list.addItem(new JscriptSimple("window.parent.finishedPath('" + jsString(node.getFullPath()) + "');"));
            }

            // The trimmed callback must be a dotted name, optionally followed by empty parentheses
            // and a semicolon: "a.b.done();" is accepted, while "done(1)" fails the match and is
            // silently dropped.
            if (context.afterSubmitCallback.length() > 0
                    && context.afterSubmitCallback.trim().matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*\\s*(\\(\\s*\\))?\\s*;?"))
            {
                list.addItem(new JscriptSimple(context.afterSubmitCallback.trim()));
            }

            stdContent(req, resp, null, list, null);
        }
        catch (Exception ex)
        {
            // A comment-only script is still sent so the client gets a response; the original
            // exception is then rethrown, or the send error if that send fails.
            list.addItem(new JscriptSimple("// ERROR - Get Path Failed"));
            trace.error("Get Path failed: ");
            try
            {
                stdContent(req, resp, null, list, null);
            }
            catch (Exception ex2)
            {
                throw new ServletException(ex2);
            }
            throw new ServletException(ex);
        }
    }

    private static String jsString(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
