/*
 * Base for servlets that answer with a small HTML page whose body is one JavaScript block.
 * stdContent sets UTF-8, no-cache and an already-expired Expires header, then writes stdHeader, an
 * optional comment string, any queued JscriptMsgList items and stdFooter, and closes the stream.
 * Static helpers fill in a default language and area for error redirects, and decide whether a
 * binder exception reflects a real failure.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletBase extends AbstractServletBase {
    protected void addStdJavaScriptReturn(final HttpServletRequest req, final JscriptMsgList list) {
        // Only a dotted identifier path, optionally followed by empty parentheses and a semicolon,
        // is accepted: "parent.main.refresh();" is queued, while "alert(1)" is ignored because the
        // parentheses must be empty.
        String js = req.getParameter("jsreturn");
        if (js != null && js.trim().matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*\\s*(\\(\\s*\\))?\\s*;?"))
            list.addItem(new JscriptSimple(js.trim()));
    }

    @Override
    protected void stdHeader(final PrintWriter out, UserSession us){
        out.println("<HTML>"); 
       
        out.println("<BODY>");
        out.println("<SCRIPT LANGUAGE=\"JavaScript\">if (parent.main.DisplayError) { window.onerror=parent.main.DisplayError.defaultUIError; }</SCRIPT>");
        // This SCRIPT element stays open after stdHeader returns, so the comment and list output
        // written next run as script until stdFooter closes it.
        out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        // Inside the open script this line is a JavaScript comment, so the server time appears in
        // the page source without running.
        out.println("// Time served is " + new Date());
    }

    @Override
    protected void stdFooter(final PrintWriter out) {
        out.println("</SCRIPT></BODY></HTML>");
    }

    @Override
    protected void stdContent(final HttpServletRequest req, final HttpServletResponse resp, UserSession us, String comment) throws IOException {
        // Headers are set before getOutputStream is used, because they cannot change once the body
        // is committed; the writer below encodes UTF-8 to match.
        resp.setContentType("text/html; charset=UTF-8");
        resp.setHeader("Cache-Control", "no-cache");
        addExpiration(resp);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF8"));
        stdHeader(out, us);

        if (comment != null) {
            out.println(comment);
        }

        stdFooter(out);
        out.close();

    }

    protected void stdContent(final HttpServletRequest req, final HttpServletResponse resp, final WebBrowserSession wbs, final JscriptMsgList list, String comment)
            throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        resp.setHeader("Cache-Control", "no-cache");

        addExpiration(resp);

        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF8"));

        // This runs before writing, so an accepted return call is appended after the caller's own
        // items and executes last.
        addStdJavaScriptReturn(req, list);

        stdHeader(out, wbs);

        if (comment != null) {
            out.println(comment);
        }

        if (list != null) {
            list.write(out);
        }

        stdFooter(out);
        out.close();

    }

    public static void redirectToErrorPageFromCurrent(final HttpServletRequest req, final HttpServletResponse resp, final String messageKey1,
                                                      final String messageKey2, final String messageKey3) throws IOException {
        redirectToErrorPageFromCurrent(req, resp, req.getParameter("lang"), messageKey1, messageKey2, messageKey3);
    }

    public static void redirectToErrorPageFromCurrent(final HttpServletRequest req, final HttpServletResponse resp, final String lang, final String messageKey1,
                                                      final String messageKey2, final String messageKey3) throws IOException {
        redirectToErrorPageFromCurrent(req, resp, lang, "lvl5", messageKey1, messageKey2, messageKey3);
    }


    protected void addExpiration(HttpServletResponse resp){
        final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
        DateFormat rfc1123Format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);

        // Expires is the Date(0) instant in RFC 1123 layout with US day and month names, a moment
        // in the past, so caches treat the page as already stale; the zone letters come from the
        // formatter's default time zone.
        resp.setHeader("Expires", rfc1123Format.format(new Date(0)));
    }


    /**
     * Helper routine for use in calling CJPrimitiveBinders. If the session has become invalid but not because of some problem with the
     * binder, then this exception does not really indicate a problem with the binder.
     * @param binder
     * @param ex
     * @return true if the exception seems to be real and not caused by an unhealthy binder or session
     */
    public static boolean isRealBinderException(PrimitiveBinder binder, Exception ex)
    {
        boolean real = true;

        // A missing binder makes the method return false.
        if (binder == null) return false;

        // A zombie exception is judged against the dead session it carries; any other exception is
        // judged only against the binder's general health.
        if (ex instanceof CoreDataSession.ZombieException)
        {
            if (!binder.isHealthy(((CoreDataSession.ZombieException)ex).getDeadSession()))
                real= false;
        }
        else
        {
            if (!binder.isHealthy())
                real= false;
        }

        return real;


    }
}
