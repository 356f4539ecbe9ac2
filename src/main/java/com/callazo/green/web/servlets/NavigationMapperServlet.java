/*
 * Resolves which page a navigation request should show. It finds the user session, copying it when
 * cpyses is "true", and asks the session to update its location, either from the request or from a
 * fixed geographic tree when gogeo is set. It then escapes the page path and appends a query
 * string before redirecting or forwarding. PageRequest carries the URI and the redirect flag from
 * getPageUri to doGet, and the same object is stored in the HTTP session. An invalid user session
 * gets a small script page. Every other throwable is rethrown as a ServletException, IOException
 * or CJRuntimeException.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.InvalidActionSetException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.JasperException;

public class NavigationMapperServlet extends HttpServlet {
    private static final CJTrace trace = new CJTrace(NavigationMapperServlet.class);

    /**
     * Starts with the default manager. setWbsSessionManager lets callers substitute another one.
     */
    WebBrowserSessionManager wbsSessionManager = new WebBrowserSessionManager();

    public void setWbsSessionManager(WebBrowserSessionManager sessionManager) {
        wbsSessionManager = sessionManager;
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            PlatformUserSession us = getPlatformUserSession(request);
            PageRequest pageUri = getPageUri(request, us);

            // The parameters are appended whether the page is redirected or forwarded. This
            // mutates the same PageRequest already stored in the HTTP session, so the stored URI
            // includes the query string too.
            pageUri.uri = addParametersToUri(pageUri.uri, request, us);

            if(pageUri.redirect) {
                if(!pageUri.uri.startsWith("/")) {
                    throw new ServletException("Invalid page URI");
                }
                // Only WebBrowserSession users get updateBinders called, and only on the redirect
                // path.
                response.sendRedirect(pageUri.uri);

                // Hack: we really need an update binders callback
                //       in the PlatformUserSession interface
                if(us instanceof WebBrowserSession) {
                    ((WebBrowserSession) us).updateBinders();
                }
            } else {
                // The forward uses the request's dispatcher, which also accepts paths relative to
                // the current request.
                RequestDispatcher dispatcher = request.getRequestDispatcher(pageUri.uri);
                dispatcher.forward(request, response);
            }

        } catch(CJInvalidSessionException e) {
            // An invalid user session does not propagate. The browser gets a script page instead.
            handleInvalidUserSession(request, response, e);

        } catch (Throwable t) {
            // Catching Throwable means Errors also end up here and are turned into the exceptions
            // below.
            if (trace.on) trace.error("Error in NavigationMapperServlet", t);

            // JasperException is tested before ServletException because it is a subclass and would
            // otherwise be rethrown without the compile message.
            if (t instanceof JasperException) {
                throw new ServletException("The JSP page has failed to compile.", t);
            } else if (t instanceof ServletException) {
                throw (ServletException)t;
            } else if (t instanceof IOException) {
                throw (IOException)t;
            } else if (t instanceof CJRuntimeException) {
                throw (CJRuntimeException)t;
            } else if (t instanceof InternalError) {
                // The InternalError is not attached as the cause of the new exception.
                throw new ServletException("The navigation path for this JSP is too long");
            } else {
                throw new ServletException("Error in NavigationMapperServlet", t);
            }
        }
    }

    /**
     * Add the current query string (containing parameters that came in with the original
     * request) to the passed in URI.
     *
     * @param pageUri the current URI
     * @param request the web request
     * @param us the user session
     * @return the URI with the request parameters added as the query string
     */
    protected String addParametersToUri(String pageUri, HttpServletRequest request, PlatformUserSession us) {
        // Example: "/a.jsp?x=1" gets "&" and "/a.jsp" gets "?", followed by the query string.
        String separator = pageUri.contains("?") ? "&" : "?";
        return pageUri + separator + makeQueryString(request, us);
    }

    protected PlatformUserSession getPlatformUserSession(HttpServletRequest request) throws ServletException, CJInvalidSessionException {
        // The second argument decides whether the current session is copied.
        PlatformUserSession us = wbsSessionManager.getUserSession(request, isNewSessionRequested(request));
        if(trace.detail) trace.info("Found usersession: " + us.toString());
        return us;
    }

    private boolean isNewSessionRequested(HttpServletRequest request) {
        String copyString = request.getParameter("cpyses");
        // Only the exact, case-sensitive "true" requests a copy, whereas gogeo ignores case.
        return "true".equals(copyString);
    }

    protected PageRequest getPageUri(HttpServletRequest request, PlatformUserSession us) throws ServletException {
        PageRequest pageUri = new PageRequest();

        try {
            Location location = getLocation(request, us);

            // The page's existence is checked before any URI is built. A missing page becomes a
            // ServletException naming the base document.
            if (!location.doesCurrentPageExist(us, request)) {
                throw new ServletException("Missing file: " + location.getCurrentBaseDocument() );
            }

            String currentPage = location.getCurrentPage(us, request);
            // Only the path part is escaped. Any query the location already carried is kept as is.
            pageUri.uri = escapeUri(currentPage);
            pageUri.redirect = location.isRedirect();
            // getSession() creates an HTTP session if there is none yet.
            request.getSession().setAttribute("currentPage", pageUri);

        } catch (InvalidLocationException e) {
            throw new ServletException("Invalid URI", e);

        } catch (InvalidActionSetException e) {
            // An invalid action set shows a blank page. redirect stays false, so that page is
            // forwarded.
            pageUri.uri = handleInvalidActonSet(request);
        }

        return pageUri;
    }

    /**
     * Example: "/p/my page.jsp?a=b" splits into "/p/my page.jsp", which CJIO.urlPath processes,
     * and "?a=b", which is appended unchanged.
     */
    private static String escapeUri(String pageUri) {
        String path = pageUri;
        String queryString = "";

        int queryStartIndex = pageUri.indexOf("?");
        if(queryStartIndex > -1) {
            path= pageUri.substring(0, queryStartIndex);
            queryString = pageUri.substring(queryStartIndex);
        }

        return CJIO.urlPath(path) + queryString;
    }

    private String handleInvalidActonSet(HttpServletRequest request) {
        return "/_common/lvl5/texturedblank.html";
    }

    protected Location getLocation(HttpServletRequest request, PlatformUserSession us) throws InvalidLocationException, InvalidActionSetException {
        Location location;
        String goGeoString = request.getParameter("gogeo");
        // Any case of "true" (for example "TRUE") selects the geographic tree rather than the
        // request's own location.
        boolean goGeo = "true".equalsIgnoreCase(goGeoString);
        if(goGeo) {
            LocationRequest locationRequest= createLocationRequest("/trees/geographic","action-set");
            location = us.updateLocation(locationRequest);

        } else {
            location = us.updateLocation(request);
        }
        return location;
    }

    /**
     * Package-private so the location request construction can be replaced.
     */
    LocationRequest createLocationRequest(String gqlExpression, String actSetType) {
        return new LocationRequest(gqlExpression,actSetType);
    }

    private void handleInvalidUserSession(HttpServletRequest request,
                                  HttpServletResponse response, CJInvalidSessionException e) throws ServletException, IOException {

        if (trace.verbose) {
            trace.error("Can't find a valid usersession on navigation: ", e);
        }

        // no-cache keeps the browser from reusing this script response on a later navigation.
        response.setContentType("text/html; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        PrintWriter out = response.getWriter();
        out.print("<HTML>");
        out.print("<SCRIPT LANGUAGE=\"JavaScript\">");
        // The browser is moved by a script in the page rather than an HTTP redirect, so the
        // response status is left at its default.
        out.print("location.href=\"/_common/lvl5/darkblank.html\" ");
        out.print("</SCRIPT>");
        out.print("</HTML>");
    }

    private String makeQueryString(HttpServletRequest request, PlatformUserSession us) {
        // Only a new session gets a rebuilt query string. An existing one gets the request's
        // original query string unchanged.
        if(us.isNew()) {
            Map params = request.getParameterMap();
            StringBuilder queryString = new StringBuilder(40);
            Iterator it = params.keySet().iterator();
            while(it.hasNext()) {
                String key = (String)it.next();
                // wbs is rewritten to the id of the session in use. modalpopup and cpyses are
                // dropped, so a copy is not requested again on the next navigation.
                if(key.equals("wbs")) {
                    if(queryString.length() != 0) queryString.append("&");
                    queryString.append(key);
                    queryString.append("=");
                    queryString.append(us.getId());
                } else if(key.equals("modalpopup") || key.equals("cpyses")) {
                    //Don't add these particular ones
                } else if (key.equals("nextpage")) {
                    if (queryString.length() != 0) queryString.append("&");
                    queryString.append(key);
                    queryString.append("=");
                    // nextpage goes through CJIO.urlQuery. Every other kept parameter is encoded
                    // with URLEncoder in UTF-8.
                    queryString.append(CJIO.urlQuery(request.getParameter("nextpage")));
                } else {
                    if(queryString.length() != 0) queryString.append("&");
                    queryString.append(key);
                    queryString.append("=");
                    String[] values = (String[])params.get(key);
                    // Only the first value of a repeated parameter is kept: "a=1&a=2" becomes
                    // "a=1".
                    queryString.append(URLEncoder.encode(values[0], StandardCharsets.UTF_8));
                }
            }
            return queryString.toString();
        } else return request.getQueryString();
    }

    /**
     * Looks up the current platform session and, on request, replaces it with a copy.
     */
    protected static class WebBrowserSessionManager {

        public PlatformUserSession getUserSession(final HttpServletRequest request, final boolean createNewSession) throws ServletException, CJInvalidSessionException {
            try {
                PlatformUserSession us = getCurrentSession(request);
                // A copy is made only from a WebBrowserSession. Any other session type fails with
                // a ServletException.
                if(createNewSession) {
                    // copy the session if the cpyses parameter is "true"
                    if(!(us instanceof WebBrowserSession))
                        throw new ServletException("Attempt to copy session that isn't a WebBrowserSession");

                    us = createNewWebBrowserSession(request, (WebBrowserSession) us);
                    if(trace.detail) trace.info("copied the usersession: " + us.toString());
                }
                return us;

            } catch (CoreDataSession.ZombieException zex) {
                // Zombie sessions are logged only under verbose tracing and then rethrown
                // unchanged.
                if (trace.verbose) trace.error("Error while creating usersession: ", zex);
                throw zex;
            }
        }

        private WebBrowserSession createNewWebBrowserSession(HttpServletRequest request, WebBrowserSession us) {
            return WebBrowserSession.createNew(us, true, request, false);
        }

        private PlatformUserSession getCurrentSession(HttpServletRequest request) throws CJInvalidSessionException, ServletException {
            return PlatformUserSession.findCurrentSession(request);
        }
    }

    /**
     * Fields start as null and false. The false default is what sends the invalid-action-set blank
     * page through a forward.
     */
    protected static class PageRequest {
        String uri;
        boolean redirect;
    }

}
