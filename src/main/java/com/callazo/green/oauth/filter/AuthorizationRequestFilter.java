package com.callazo.green.oauth.filter;

import com.callazo.green.addonsupport.access.impl.OperatorImpl;
import com.callazo.green.auth.BaseRedirectFilter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.oauth.utils.AccessTokenCredentials;
import com.callazo.green.oauth.utils.InvalidTokenException;
import com.callazo.green.oauth.utils.PrincipalRequestWrapper;
import com.callazo.green.oauth.utils.TokenChecker;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthorizationRequestFilter extends BaseRedirectFilter implements Filter {
    public static final int SSL_PORT_DEFAULT = 443;
    private String defaultAuthUrl;

    /**
     * When set, these fields replace the real collaborators, and they must be set before init for
     * init to use them.
     */
    TokenChecker testChecker = null;        //used during UT
    private int privilegeNumber = -1;       //used in UT
    FilterUtils testFilterUtils;            //used in UT
    CoreDataSession testCoreDataSession;    //used in UT
    private FileLogger fileLogger;          //for logging errors & debugging
    WebserverSettingsManager testManager;   //used in UT

    int getPrivilegeNumber()
    {
        return privilegeNumber;
    }

    public String getDefaultAuthUrl() {
        return defaultAuthUrl;
    }

    /**
     * Runs on startup. Retrieves the privilege number and checks if the privilege is valid,
     * then determines the authorization server URL.
     * Logs error message if privilege is not valid.
     *
     * @param filterConfig contains the infrastructure with which to process the request
     * @throws ServletException if there is an error in this method.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        // The logger is created after redirectInit, so anything logged during redirectInit cannot
        // go through fileLogger.
        super.redirectInit(filterConfig);

        // If the logger cannot be created, fileLogger stays null and later println calls would
        // throw a NullPointerException.
        createLogger();

        FilterUtils filterUtils = (testFilterUtils != null) ? testFilterUtils : new FilterUtils();

        String privNameParam = filterConfig.getInitParameter("funcpriv");

        // Without funcpriv, privilegeNumber stays -1 and no functional privilege is checked for
        // operators.
        if (privNameParam != null)
            getAndCheckPrivName(filterUtils, privNameParam);

        determineAuthUrl();
    }

    @Override
    public boolean isMyRequest(HttpServletRequest servletRequest) {
        String authHeader = servletRequest.getHeader("Authorization");
        // The prefix check is case-sensitive and requires the space after "Bearer".
        return authHeader!=null && authHeader.startsWith("Bearer ");
    }

    private void getAndCheckPrivName(FilterUtils filterUtils, String privNameParam) {
        privilegeNumber = filterUtils.getNumberFromMemberName(privNameParam);
        // An unknown privilege name is only logged; afterwards the check is skipped, as if no
        // privilege had been configured.
        if (privilegeNumber == -1)
            try {
                fileLogger.println("'" + privNameParam + "' is not valid");
            }
            catch (IOException ignored) {
            }
    }

    private void createLogger() {
        try {
            fileLogger = FileLogger.createDateStampLogger("oauthfilter");
        }
        catch (IOException ignored) {
        }
    }


    /**
     * The lookup goes in this order: the property override, then the parent server, then the local
     * settings. A null result makes doFilter answer 503 to every request.
     */
    private void determineAuthUrl() {
        //  Determine what authorization server we should use and ignore
        //  any errors. If we can't get an authorization server then every
        //  request will fail.

        // First check for override in properties
        defaultAuthUrl = CJProduct.getProperty("oauth.providerurl");
        if (defaultAuthUrl != null)
            return;

        // then try the parent of a child HS
        defaultAuthUrl = getHSAuthorizationURL();
        if (defaultAuthUrl != null)
            return;

        final WebserverSettingsManager conf;
        if (testManager != null)            //testManager normally null!
            conf = testManager;
        else {
            conf = new WebserverSettingsManager();
            conf.loadConfigQuietly();
        }
        try {
            String addressString = conf.getAddressString();
            // An empty configured address falls back to the local host IP address.
            if (addressString.length() == 0) {
                addressString = InetAddress.getLocalHost().getHostAddress();
            }
            defaultAuthUrl = "https://" + addressString;

            int sslPortNumber = conf.getSSLPortNumber();
            if (sslPortNumber != SSL_PORT_DEFAULT) {
                defaultAuthUrl += ":" + sslPortNumber;
            }

            // This runs last because it can clear a URL that was just built when SSL is off.
            checkForHttpOnly(conf);
        }
        catch (UnknownHostException e) {
            defaultAuthUrl = null;
            try {
                fileLogger.println("Cannot get localhost IP address");
            } catch (IOException ignored) { }
        }
    }

    private void checkForHttpOnly(WebserverSettingsManager conf) {
        // Only the locally derived URL is checked here, while the property and parent-server URLs
        // skip this check.
        if (conf.getSSLMode() == SSLMode.off) {
            defaultAuthUrl = null;
            try {
                fileLogger.println("Cannot authenticate to HTTP only");
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * For OAuth 2.0 requests, this checks the bearer token, gets the credentials,
     * adds the principal, then continues the request. Returns an error if the credentials
     * are invalid or the principal cannot be added.
     *
     * @param req        an object containing the client's request
     * @param resp       an object containing the filter's reply
     * @param filterChain an object provided by the servlet container to the previous filter
     * @throws IOException      if an I/O error occurs
     * @throws ServletException if the rest of the filter chain fails
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) throws IOException, ServletException {

        HttpServletResponse response = (HttpServletResponse) resp;
        if (defaultAuthUrl == null) {
            // This happens when no authorization server could be determined in init.
            response.sendError(503 /* SC_SERVICE_UNAVAILABLE */);
            return;
        }

        // The request is noted before its token is checked, so requests that are rejected later
        // are counted as well.
        notateRequestForLicense(req);

        HttpServletRequest request = (HttpServletRequest) req;
        String bearerToken = request.getHeader("Authorization");

        TokenChecker checker = (testChecker != null) ? testChecker : new TokenChecker(defaultAuthUrl);
        // The name is set before the try so that the CJException message can use it; if
        // getCredentials fails, it is still empty.
        String operatorReferenceName = "";
        try {
            AccessTokenCredentials tokenCredentials = checker.getCredentials(bearerToken);
            operatorReferenceName = tokenCredentials.getOperatorReferenceName();
            continueRequest(request, addPrincipal(operatorReferenceName, request), resp, filterChain);
        }
        catch (InvalidTokenException e) {
            // The token checker chooses the status code for tokens that are invalid or missing.
            response.sendError(e.getResponseCode());
        } catch (IOException io) {
            logFailure(request, "IO error with auth server '" + defaultAuthUrl + "'", io);
            // An IOException thrown later in the chain is also caught here and reported as a 400.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (CJException e) {
            logFailure(request, "Invalid operator '" + operatorReferenceName + "'", e);
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }


    private void logFailure(HttpServletRequest req, String s, Exception e) {
        try {
            fileLogger.println("Request from '" + req.getRemoteAddr() + "' - " + s + " : " + e.getMessage());
        } catch (IOException ignored) {
        }
    }

    private void logMessage(HttpServletRequest req, String s) {
        try {
            fileLogger.println("Request from '" + req.getRemoteAddr() + "' - " + s);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void destroy() {
        //nothing to release
    }

    private PrincipalRequestWrapper addPrincipal(String operatorId, HttpServletRequest req) throws CJException {

        FilterUtils filterUtils = (testFilterUtils != null) ? testFilterUtils : new FilterUtils();

        Operator op = filterUtils.getOperator(operatorId);      //will throw CJException
        // An operator without the configured privilege is rejected with 403 through the
        // CJException handler in doFilter.
        if (privilegeNumber != -1 && !op.hasFunctionalPrivilege(privilegeNumber))
            throw new CJException(operatorId + " does not have privilege " + privilegeNumber);

        OperatorImpl operator = new OperatorImpl(op);

        OauthPrincipal principal = new OauthPrincipal(op, operator);
        return new PrincipalRequestWrapper(req, principal);
    }

    private String getHSAuthorizationURL() {
        try {
            // The session is opened only to ask about the parent server and is closed again
            // afterwards.
            try (CoreDataSession cds = (testCoreDataSession != null) ? testCoreDataSession : CoreDataSession.open()) {
                FilterUtils filterUtils = (testFilterUtils != null) ? testFilterUtils : new FilterUtils();
                if (filterUtils.isChildHS(cds))
                    return "https://" + filterUtils.getParentServerIP(cds);
            }
        } catch (CJException ignored) {
        }
        return null;
    }

    /**
     * Wraps calls to other CJ classes so they can be stubbed out in
     * JUnit tests.
     */
    class FilterUtils {

        int getNumberFromMemberName(String privName){
            return PrivilegeSet.getNumberFromMemberName(privName);
        }

        Operator getOperator(String operatorId)  throws CJException {
            return Operator.getOperator(operatorId);
        }

        boolean isChildHS(CoreDataSession cds){
            return HSUtil.isChildHS(cds);
        }

        String getParentServerIP(CoreDataSession cds) throws CJException {
            return HSUtil.getParentServerIP(cds);
        }
    }
}
