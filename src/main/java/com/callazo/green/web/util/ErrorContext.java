/*
 * Gathers what the servlet container reports about a failed request into one object. The
 * constructor reads the standard error attributes from the request, looks up the user session,
 * builds a response generator and decides whether the JSP exception should be ignored. Most
 * methods are plain getters over that captured state. Instances can be added with push to a static
 * list that every instance and every thread shares; the static methods test, return and clear that
 * list.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJExpiredUserSessionException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import org.apache.jasper.JasperException;

/**
 * Captures error context in one place. Error context can be pushed onto a static
 * error list.
 */
public class ErrorContext {
    /**
     * Set from the matching request attribute in the constructor, and left null when the container
     * did not supply that attribute.
     */
    private String errorMessage = null;
    private Throwable exception = null;
    private Throwable jspException = null;
    private String servletName = null;
    private String requestUri = null;
    private Class exceptionClass = null;
    private Integer statusCode = null;
    private List reqAttrsList = null;
    private ClientProfile uiType = null;
    private AbstractResponseGenerator generator = null;
    private boolean ignoreException = false;
    /**
     * Null when neither the current session nor any other platform session could be found;
     * getUserInfo then reports "unknown".
     */
    private UserSession currentSession = null;

    private HttpServletRequest request;
    private HttpServletResponse response;
    private Date time;

    public ErrorContext(HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.request = request;
        this.response = response;
        this.time = new Date();

        this.uiType = UIDetective.interrogate(request);
        // handle case where user timeout gets a nullpointer excpetion. no need to kill server
        try {
            // Any Throwable from the lookup is swallowed, so building the error context cannot
            // itself fail on a broken or timed-out session; the field just stays null.
            this.currentSession = PlatformUserSession.findCurrentSession(request);
        } catch (Throwable t) {
        }
        try {
            // try to generate basic user info if user is found, but doesn't have an open session
            if (this.currentSession == null) {
                request.getSession(false);
                // Tried only when the first lookup found nothing, and its failures are swallowed
                // the same way.
                this.currentSession = PlatformUserSession.findAnySession(request);
            }
        } catch (Throwable t) {
        }
        this.generator = AbstractResponseGenerator.create(request, response);

        // Every attribute name is recorded for toString. Names that match the standard servlet
        // error attributes, compared without regard to case, are also copied into fields.
        Enumeration reqAttrs = request.getAttributeNames();
        this.reqAttrsList = new ArrayList();
        while (reqAttrs != null && reqAttrs.hasMoreElements()) {
            String attr = (String) reqAttrs.nextElement();
            this.reqAttrsList.add(attr);

            if (attr.equalsIgnoreCase("javax.servlet.error.message")) {
                this.errorMessage = (String) request.getAttribute(attr);
            } else if (attr.equalsIgnoreCase("javax.servlet.error.exception")) {
                this.exception = (Throwable) request.getAttribute(attr);
            } else if (attr.equalsIgnoreCase("javax.servlet.error.servlet_name")) {
                this.servletName = (String) request.getAttribute(attr);
            } else if (attr.equalsIgnoreCase("javax.servlet.error.request_uri")) {
                this.requestUri = (String) request.getAttribute(attr);
            } else if (attr.equalsIgnoreCase("javax.servlet.error.exception_type")) {
                this.exceptionClass = (Class) request.getAttribute(attr);
            } else if (attr.equalsIgnoreCase("javax.servlet.error.status_code")) {
                this.statusCode = (Integer) request.getAttribute(attr);
                // convert final default status code to bad request
                if (this.statusCode.intValue() == 500) {
                    this.statusCode = 400;
                    // The response status is rewritten as well, so the client sees 400 rather than
                    // 500; any other code, such as 404, is kept as it is.
                    response.setStatus(400);
                }
            } else if (attr.equalsIgnoreCase("javax.servlet.jsp.jspException")) {
                this.jspException = (Throwable) request.getAttribute(attr);
            }
        }
        // Falls back to the URI of the request itself when the container supplied no original URI.
        if (this.requestUri == null)
            this.requestUri = request.getRequestURI();

        // Only the JSP exception is classified. An exception that arrived only through
        // javax.servlet.error.exception leaves ignoreException false.
        if (this.jspException != null) {
            try {
                ignoreException = setIgnoreException(request, response, this.jspException);
            } catch (IOException e) {
                // setIgnoreException may write a redirect page to the response; if getting the
                // writer fails, the IOException is turned into a CJException with this message.
                throw new CJException("Unable to inform user that their User session has expired");
            }
        }
    }

    /**
     * Prefers the JSP exception over the servlet error exception when both are present.
     */
    public Throwable getGenericException() {
        return (this.jspException != null ? this.jspException : this.exception);
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public Throwable getException() {
        return this.exception;
    }

    public Throwable getJspException() {
        return this.jspException;
    }

    public String getServletName() {
        return this.servletName;
    }

    public String getRequestUri() {
        return this.requestUri;
    }

    public Class getExceptionClass() {
        return this.exceptionClass;
    }

    public Integer getStatusCode() {
        return this.statusCode;
    }

    public ClientProfile getUIType() {
        return this.uiType;
    }

    public boolean getIgnoreException() {
        return this.ignoreException;
    }

    public UserSession getSession() {
        return this.currentSession;
    }

    public String getUserInfo() {
        return (getSession() == null ? "unknown" : this.getSession().toString());
    }

    public java.util.Date getTime() {
        return this.time;
    }

    public AbstractResponseGenerator getGenerator() {
        return this.generator;
    }

    public static String CONTROLJ_HTML_REQUEST = "CONTROLJ_HTML_REQUEST";

    /**
     * One list shared by every ErrorContext across all requests. Nothing in this class removes
     * single entries; purgeErrors empties the whole list.
     */
    private static ArrayList errorFifo = new ArrayList();

    public void push() {
        // Adds are serialized on the list itself, so code that walks the list should lock the same
        // object.
        synchronized (errorFifo) {
            errorFifo.add(this);
        }
    }

    public static boolean hasErrors() {
        return (errorFifo.size() > 0);
    }

    public static void purgeErrors() {
        errorFifo.clear();
    }

    public static List getErrors() {
        // Returns the shared list itself, so changes made through it affect every later caller.
        return errorFifo;
    }

    public String toString() {
        // Lists the client profile and the request attribute names, one per line; attribute values
        // are left out.
        StringBuffer buff = new StringBuffer();
        buff.append("UITYPE = [");
        buff.append(this.uiType);
        buff.append("]\n");
        for (int i = 0; this.reqAttrsList != null && i < this.reqAttrsList.size(); i++) {
            buff.append("attr = [");
            buff.append((String) this.reqAttrsList.get(i));
            buff.append("]\n");
        }
        return buff.toString();
    }

    /*
    * Checks whether the exception is one that should be ignored, such as a
    * sequence error, an expired or invalid session, or one raised while the
    * binder is unhealthy.
    */
    private boolean setIgnoreException(HttpServletRequest request,
                                       HttpServletResponse response,
                                       Throwable ex) throws IOException {
        // The specific exception types are tested before the broad
        // ServletException/IOException/RuntimeException/JasperException branch, so a specific type
        // that is also one of those broad types still gets its own rule.
        boolean returnValue = false;

        if (ex instanceof CJSequenceException) {
            returnValue = true;
        } else if (ex instanceof CoreDataSession.ZombieException) {
            // A zombie exception is ignored only when the binder reports that it is not healthy
            // for the dead session the exception carries.
            if (!isBinderHealthy(request, ((CoreDataSession.ZombieException) ex).getDeadSession()))
                returnValue = true;
        } else if (ex instanceof CJExpiredUserSessionException) {
            // When the session id did not come from a cookie, a small HTML page is written whose
            // script sends the browser to the failure message page. The exception is ignored in
            // both cases.
            if (!request.isRequestedSessionIdFromCookie()) {
                response.setContentType("text/html; charset=UTF-8");
                response.setHeader("Cache-Control", "no-cache");
                PrintWriter out = response.getWriter();
                out.print("<HTML><SCRIPT LANGUAGE=\"JavaScript\">" +
                        "location.href=\"" +
                        "/_common/lvl5/failuremessage.jsp" +
                        "?message1=Cookies_are_disabled" +
                        "\" " +
                        "</SCRIPT></HTML>");
            }
            returnValue = true;
        } else if (ex instanceof CJInvalidSessionException) {
            returnValue = true;
        } else if (ex instanceof JspException) {
            // A JSP exception is ignored only when its root cause is an invalid session; all other
            // JSP exceptions are reported.
            if (((JspException) ex).getRootCause() != null &&
                    ((JspException) ex).getRootCause() instanceof CJInvalidSessionException)
                returnValue = true;
        } else if (ex instanceof ServletException ||
                ex instanceof IOException ||
                ex instanceof RuntimeException ||
                ex instanceof JasperException) {

            // Any one of the three tests below is enough: a zombie root cause whose session the
            // binder finds unhealthy, a message that names CJSequenceException, or a binder that
            // is unhealthy in general (checked with a null session).
            if (ex instanceof ServletException &&
                    ((ServletException) ex).getRootCause() != null &&
                    ((ServletException) ex).getRootCause() instanceof CoreDataSession.ZombieException &&
                    !isBinderHealthy(request, ((CoreDataSession.ZombieException) ((ServletException) ex).getRootCause()).getDeadSession())) {
                returnValue = true;
            }
            if ((ex.getMessage() != null) && ex.getMessage().indexOf("CJSequenceException:") >= 0)
                returnValue = true;
            // isBinderHealthy returns false when no current platform session can be found, so a
            // broad exception in a request without one is ignored.
            if (!isBinderHealthy(request, null))
                returnValue = true;
        }
        return returnValue;
    }

    /*
    * Checks whether the binder of the current session is healthy for the given
    * CoreDataSession (which may be null). Returns false if it cannot be determined.
    */
    private boolean isBinderHealthy(HttpServletRequest request, CoreDataSession session) {
        try {
            // A null session from the lookup makes the next line throw, and the catch turns that
            // into false, so "no session" counts as unhealthy; a null associator also counts as
            // unhealthy.
            PlatformUserSession psess = PlatformUserSession.findCurrentSession(request);
            PrimitiveAssociator binder = psess.getAssociator();
            return (binder == null ? false : binder.isHealthy(session));
        } catch (Exception e) {
            return false;
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }
}
