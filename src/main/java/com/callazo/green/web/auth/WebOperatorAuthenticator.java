/*
 * Handles operator login and logout for the web UI. On login it reuses a principal from single
 * sign-on if there is one; otherwise it asks the active WebOperatorProvider to log the operator
 * in. It then sets up the HTTP session, creates a WebBrowserSession, sets the strict REST cookie,
 * resolves a start location through several fallbacks and redirects to the start page. Logout
 * clears the cookie and notifies single sign-on and the provider. initialize registers a provider,
 * chosen by the auto-login setting, and an Authenticator whose callbacks route back into this
 * class's validation, conversion and logout code.
 */
package com.callazo.green.web.auth;

import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.LinkException;
import com.callazo.green.addonsupport.web.LinkInternal;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.AuthenticationManager;
import com.callazo.green.addonsupport.web.auth.ExcessiveAttemptsException;
import com.callazo.green.addonsupport.web.auth.InvalidCredentialsException;
import com.callazo.green.addonsupport.web.auth.OperatorAdapter;
import com.callazo.green.addonsupport.web.auth.OperatorAuthenticator;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorFactory;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ConditionCheck;
import com.callazo.green.directaccess.OperatorInternal;
import com.callazo.green.tomcat.security.Authenticator;
import com.callazo.green.tomcat.security.CJPrincipal;
import com.callazo.green.tomcat.security.SingleSignOnAccess;
import com.callazo.green.tomcat.security.SingleSignOnSupport;
import com.callazo.green.web.InvalidActionSetException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.startup.StartupProcessor;
import com.callazo.green.web.util.RefreshHelper;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static, and the only field is the trace, so calls share no mutable state here;
 * shared state lives in Authentication, SingleSignOnSupport and the HTTP session.
 */
public class WebOperatorAuthenticator {
    private static final CJTrace trace = new CJTrace(WebOperatorAuthenticator.class);

    /**
     * When neither single sign-on nor the provider yields a principal, including when validation
     * fails, nothing else happens: no session, cookie or redirect is made here.
     */
    public static void login(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        CJPrincipal principal = getLoggedInPrincipal(req);

        if (principal == null) {
            // Expired sessions are closed only on the path where a fresh login is attempted.
            UserSession.closeExpired();

            final WebOperatorProvider webOperatorProvider = Authentication.getActiveProvider();
            try {
                final WebOperator webOperator = webOperatorProvider.login(req, resp);
                if (webOperator != null) {
                    final Operator coreOperator = OperatorAuthenticator.convertOperator(webOperator);
                    principal = new CJPrincipal(coreOperator, webOperator);
                    final SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
                    if (signOnAccess != null) {
                        signOnAccess.login(req, principal);
                    }
                }
            } catch (ValidationException e) {
                // The provider handles the failed attempt itself; principal stays null, so the
                // session block below is skipped.
                webOperatorProvider.loginError(e, req, resp);
            }
        }

        if (principal != null) {
            final HttpSession session = req.getSession(true);
            // Idle timeout of 5*60 = 300 seconds.
            session.setMaxInactiveInterval(5*60); // 5 minutes

            boolean isMobileIsAlreadySet = "true".equals(session.getAttribute("isMobile"));
            // A request parameter touchscr=true forces the mobile layout; otherwise UIDetective
            // decides from the request.
            boolean forceMobile = isMobileIsAlreadySet || "true".equals(req.getParameter("touchscr"));
            session.setAttribute("isMobile", forceMobile || UIDetective.isMobileClient(req));

            // The casts rely on the principal having been built from a core Operator and a
            // WebOperator, as both constructors in this class do.
            final Operator coreOperator = (Operator) principal.getOperator();
            final WebOperator webOperator = (WebOperator) principal.getWebOperator();

            // if someone logs in as "autopilot" and there is already a wbs, then bring up a blank page while the other one continues.
            if ("autopilot".equalsIgnoreCase(coreOperator.getLoginName()) && WebBrowserSession.getActiveSessions(session).size() > 0) {
                // Returning here skips wbs creation, the REST cookie and start-location handling,
                // leaving the existing browser session untouched.
                resp.sendRedirect("/_common/lvl5/darkblank.html");
                return;
            }

            final WebBrowserSession wbs;
            // Locking the session keeps clearing the old refresh state and creating the new wbs
            // together, so another request on the same session cannot slip in between.
            synchronized (session) {
                RefreshHelper.clearHttpSession(session);
                wbs = WebBrowserSession.createNew(coreOperator, webOperator, session, req);
                if (trace.detail) trace.info("Created new wbs #" + wbs.getId());
            }

            // The cookie must be added before the redirect in forwardToStartPage, because cookies
            // added after sendRedirect commits the response are not sent.
            addRestCookie(principal, req, resp);
            // The start location is resolved first, then applied to the wbs, and only then does
            // the redirect carry the wbs id to the client.
            final LocationRequest startLocation = getOperatorsStartLocation(req, wbs, webOperator);
            setLoginLocation(startLocation, wbs);
            forwardToStartPage(webOperator, wbs, req, resp);
        }
    }

    private static void addRestCookie(CJPrincipal principal, final HttpServletRequest req, final HttpServletResponse resp) {
        // The cookie value comes from the principal, so each login sets its own value.
        final Cookie restcookie = makeRestCookieWithValue(req, resp, principal.getRestCookieValue());
        resp.addCookie(restcookie);
    }
    private static void removeRestCookie(HttpServletRequest request, HttpServletResponse response) {
        // A max age of 0 with the same name and path tells the browser to delete the cookie; the
        // value is ignored.
        final Cookie removeCookie = makeRestCookieWithValue(request, response, "REMOVE");
        removeCookie.setMaxAge(0);
        response.addCookie(removeCookie);
    }

    private static Cookie makeRestCookieWithValue(HttpServletRequest req, HttpServletResponse resp, String restCookieValue) {
        // Path "/" sends the cookie with every request to the host, HttpOnly hides it from page
        // scripts, and Secure is set only when the login request itself came over HTTPS.
        final Cookie restcookie = new Cookie("CJSTRICTREST", restCookieValue);
        restcookie.setPath("/");
        restcookie.setHttpOnly(true);
        restcookie.setSecure(req.isSecure());
        return restcookie;
    }

    public static void logout(final HttpServletRequest request, final HttpServletResponse response) {
        // The cookie is removed unconditionally, even when the request has no principal.
        removeRestCookie(request, response);
        final CJPrincipal principal = (CJPrincipal) request.getUserPrincipal();

        final SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
        if (signOnAccess != null) {
            signOnAccess.logout(request);
        }

        final WebOperatorProvider webOperatorProvider = Authentication.getActiveProvider();
        if (webOperatorProvider != null) {
            try {
                if (principal != null) {
                    // The provider is told about logout only when a principal exists; IO and
                    // servlet failures from it are swallowed, so logout itself never throws them.
                    webOperatorProvider.logout((WebOperator) principal.getWebOperator(), request, response);
                }
            }
            catch (IOException | ServletException ignored) { }
        }
    }

    /**
     * Pure delegation to the active provider; host may be null, and the provider decides how to
     * treat it.
     */
    public static WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException {
        final WebOperatorProvider operatorProvider = Authentication.getActiveProvider();
        return operatorProvider.validate(username, password, host);
    }

    /**
     * Translates provider validation failures into CJException for the single sign-on
     * Authenticator. Invalid credentials become code 1017 with a fixed message; excessive attempts
     * become code 1021 with the provider's message; any other ValidationException keeps its
     * message without a code. The narrower catches must come before the general one.
     */
    private static WebOperator validateWithCJException(String username, char[] password, String host) throws CJException {
        try {
            return validate(username, password, host);
        }
        catch (InvalidCredentialsException e) {
            throw new CJException(1017, "Invalid password or username");
        } catch (ExcessiveAttemptsException e) {
            throw new CJException(1021, e.getMessage());
        } catch (ValidationException e) {
            throw new CJException(e.getMessage());
        }
    }

    private static void forwardToStartPage(final WebOperator operator, final WebBrowserSession wbs, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // A caller-supplied forward URL is kept only if isSafeRedirectUrl accepts it; otherwise
        // the default main page is used.
        String homePage = request.getParameter("fwrdurl");
        if (!AbstractServletBase.isSafeRedirectUrl(homePage)) {
            homePage = null;
        }

        final StartupProcessor.StartupMode mode = getStartupMode();
        // Restore-from-backup mode overrides any forward URL and sends the operator to the startup
        // form.
        if (mode == StartupProcessor.StartupMode.ivu_restore_from_backup) {
            homePage = "/_common/lvl5/startup_form.jsp?language=" + StartupProcessor.getSpecificLanguage(operator.getLocale()) + "&name=" + CJIO.urlQuery(operator.getLoginName());
        } else if (homePage == null) {
//noinspection ReuseOfLocalVariable
            homePage = "/_common/lvl5/main.jsp?wbs=" + wbs.getId() + "&operatorlocale=" + operator.getLocale().toString();
        } else if (homePage.contains("?")) {
//noinspection ReuseOfLocalVariable
            homePage = homePage + "&wbs=" + wbs.getId() ;
        } else {
//noinspection ReuseOfLocalVariable
            homePage = homePage + "?wbs=" + wbs.getId() ;
        }

        response.sendRedirect(homePage);
    }

    /**
     * A data session is opened only for this check and closed by try-with-resources; a database
     * failure is logged and rethrown unchecked, which aborts the login.
     */
    private static StartupProcessor.StartupMode getStartupMode() {
        try (CoreDataSession cs = CoreDataSession.open()) {
            return StartupProcessor.getStartupMode(cs);
        } catch (CoreDatabaseException e) {
            final String msg = "Can't create a CoreDataSession to check startup mode";
            logError(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Tries three increasingly plain locations. First the request as given. Then the same request
     * stripped of action, action category, action instance and facet. Last, the system location's
     * path. If all three fail it logs and throws RuntimeException. The explicit login is cleared
     * first and set again only from the URL of the location that worked.
     */
    private static void setLoginLocation(@NotNull LocationRequest loginLocRequest, @NotNull WebBrowserSession wbs) {
        wbs.setExplicitLogin(null);

        Location updatedLoc = null;
        try {
            updatedLoc = wbs.updateLocation(loginLocRequest);
        } catch (CJException e) {

            // The location didn't work with its action; retry without action and facet.
            final UrlBean loginBean = loginLocRequest.getUrlBean();
            // This edits the UrlBean held by loginLocRequest, so the retry below reuses the same
            // request object with these fields cleared.
            loginBean.setAction(null);
            loginBean.setActionCategory(null);
            loginBean.setActionInstance(null);
            loginBean.setFacet(null);
            try {
                updatedLoc = wbs.updateLocation(loginLocRequest);
            } catch (InvalidLocationException|InvalidActionSetException e1) {
                // Give up and set the operator login location to the system location
                try (CoreDataSession session = CoreDataSession.open(wbs)) {
                    CoreNode systemLocation = session.getSystemLocation();
                    // Only the path is replaced; the action and facet fields stay cleared from the
                    // previous fallback.
                    loginBean.setGqlPath(systemLocation.getPath());
                    updatedLoc = wbs.updateLocation(loginLocRequest);
                } catch (CJException e2) {
                    final String msg = "Error setting an operator start location for \"" + wbs.getOperator().getLoginName() + "\".  Can't get any fallback to work.";
                    logError(msg, e2);
                    throw new RuntimeException(msg, e2);
                }
            }
        }
        // Reaching this line means one of the updateLocation calls returned, so updatedLoc holds
        // that location.
        wbs.setExplicitLogin(new LocationRequest(updatedLoc.getUrl()));
        if (trace.verbose) trace.info("At end setLoginLocation - loginLocRequest: " + LocationRequest.encodeLocationUri(updatedLoc.getUrl()));

    }

    /**
     * Picks the start location in priority order: the welcome screen when that feature is
     * supported and there is no geo content, even if a path is given; then the path parameter;
     * then the wbs's explicit login; then the operator's own start link; then the system default.
     * A path that is given but invalid skips the explicit-login step and falls straight to the
     * operator's start link.
     */
    @NotNull
    private static LocationRequest getOperatorsStartLocation(@NotNull HttpServletRequest req, @NotNull WebBrowserSession wbs, @NotNull WebOperator webOperator) {
        // Where this operator should go.  Not necessarily the most recent explicit login location of the user.
        LocationRequest result = null;
        final String path = req.getParameter("path");
        if (Feature.WelcomeScreen.isSupported() && !ConditionCheck.hasGeoContent()) {
            // if the welcome screen is supported and there is no geo content then start all users on WelcomeScreen
            result = new LocationRequest(new UrlBean("$net","action-set","status","default","default",  "welcome", true));   // true: clear the facet value
        }
        else if (path != null) {
            if (trace.verbose) trace.info("In getOperatorsStartLocation - 1 - path = " + path);
            try {
                result = new LocationRequest(path);
            } catch (InvalidLocationException e) {
                // fall through and try the other options
            }
        } else if (wbs.getExplicitLogin() != null) {
            if (trace.verbose) trace.info("In updateLoginLocation - 2");
            result = wbs.getExplicitLogin();
        }

        if (result == null) {
            if (trace.verbose) trace.info("In updateLoginLocation - 3");
            // A start link that is missing or cannot be turned into a valid location leaves result
            // null for the system default.
            final Link startLink = webOperator.getStartLocation();
            if (startLink != null) {
                try {
                    result = new LocationRequest(LinkInternal.getPath(startLink));
                } catch (InvalidLocationException | LinkException e) {
                    // fall through and try the other options
                }
            }
        }

        if (result == null) {
            // get system default start location
            result = getSystemDefaultStartLocation(wbs);
        }

        return result;
    }

    /**
     * Uses the geo tree and the system location when the product has a geo tree, otherwise the net
     * tree and the "$net" node, and builds a LocationRequest from that node's link path. Any
     * failure is logged and thrown as CJRuntimeException, so a normal return always carries a
     * location.
     */
    private static LocationRequest getSystemDefaultStartLocation(WebBrowserSession wbs) {
        LocationRequest result = null;
        try (CoreDataSession cs = CoreDataSession.open(wbs)) {
            final UITree defaultTree = CoreProduct.doesGeoTree() ? UITree.GEO : UITree.NET;
            final CoreNode systemLocation = (defaultTree == UITree.GEO) ? cs.getSystemLocation() : cs.getExpectedNode("$net");
            final Link link = Link.createLink(defaultTree, systemLocation.getPath());
            result = new LocationRequest(LinkInternal.getPath(link));
        } catch (InvalidLocationException | LinkException e1) {
            final String msg = "Can't find a valid default start location";
            logError(msg, e1);
            throw new CJRuntimeException(msg, e1);
        } catch (CoreDatabaseException e) {
            final String msg = "Can't open a CoreDataSession while getting a default start location";
            logError(msg, e);
            throw new CJRuntimeException(msg, e);
        }
        return result;
    }

    /**
     * Writes the message and stack trace to the web file logger; if that logger cannot be
     * obtained, both go to standard error instead.
     */
    private static void logError(String msg, Throwable th) {
        try {
            final FileLogger logger = FileLogger.getLogger(FileLogger.WEB);
            logger.println(msg);
            th.printStackTrace(new PrintWriter(logger));
        } catch (IOException e3) {
            // there's no file logger;  write to system err
            System.err.println(msg);
            th.printStackTrace(System.err);
        }
    }

    /**
     * Returns null whenever no single sign-on accessor is installed, which makes login always go
     * through the active provider.
     */
    private static CJPrincipal getLoggedInPrincipal(final HttpServletRequest req) {
        final SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
        return (signOnAccess != null) ? signOnAccess.getPrincipal(req) : null;
    }

    private static Operator convertOperator(com.callazo.green.addonsupport.access.Operator operator)  {
        // Operators backed by OperatorInternal are unwrapped to their core Operator; any other
        // operator is wrapped in an OperatorAdapter, and the cast through Object lets the compiler
        // accept it as a core Operator.
        return operator instanceof OperatorInternal ? ((OperatorInternal)operator).getCoreOperator() : (Operator) (Object) new OperatorAdapter(operator);
    }

    public static void initialize() {
        // The provider type is fixed when initialize runs: an auto-login provider if the product
        // auto-logs in, otherwise the web UI provider.
        AuthenticationManager.initialize(CoreProduct.doesAutoLogin() ? new AutoLoginOperatorProvider() : new WebUIOperatorProvider());

        SingleSignOnSupport.setAuthenticator(new Authenticator() {
            @Override
            public CJPrincipal validate(String username, char[] password, String host) throws CJException {
                // Credential failures arrive as CJException with the codes set in
                // validateWithCJException; success wraps both operator forms in a new principal.
                WebOperator webOperator = validateWithCJException(username, password, host);
                Operator operator = convertOperator(webOperator);
                return new CJPrincipal(operator, webOperator);
            }

            @Override
            public CJPrincipal getRoot() {
                final Operator rootOperator = Operator.getRootOperator();
                // The root principal pairs the core root operator with a WebOperator created from
                // it.
                return new CJPrincipal(rootOperator, WebOperatorFactory.createFromCoreOperator(rootOperator));
            }

            @Override
            public void logout (HttpServletRequest request, HttpServletResponse response) {
                // Single sign-on logouts go through the same cookie removal and provider
                // notification as a direct logout.
                WebOperatorAuthenticator.logout(request, response);
            }
        });
    }
}
