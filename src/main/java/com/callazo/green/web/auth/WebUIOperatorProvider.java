/*
 * Authenticates operators logging in to the web UI and turns failed logins into forwards,
 * redirects or audit entries. login reads the name, pass and mode parameters, falling back to a
 * one-shot session password. In "resetpw" mode it first clears the operator's password. It then
 * hands the credentials to getWebOperator, which takes one of three paths: a server token, an
 * encrypted fail-over reconnect, or the active authentication provider. A null result with an
 * uncommitted response shows the login page, and an operator is returned only when the request
 * carries the login-session mark; loginError handles the ValidationException thrown on the way,
 * using lastFailureAudit, instance state shared by all requests, to drop repeated identical audit
 * entries.
 */
package com.callazo.green.web.auth;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.addonsupport.web.auth.ExcessiveAttemptsException;
import com.callazo.green.addonsupport.web.auth.InvalidCredentialsException;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.SecureString;
import com.callazo.green.web.hierserver.ServerTokenManager;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.Lvl5LoginPageCreator;
import com.callazo.green.web.servlets.lvl5.ServletBase;
import com.callazo.green.web.util.RefreshHelper;
import com.callazo.green.web.util.SimpleConverter;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebUIOperatorProvider extends BasicCoreOperatorProvider implements WebOperatorProvider {
    private static final CJTrace trace = new CJTrace(WebUIOperatorProvider.class);

    /**
     * Session attribute under which loginError stores a password-policy error number before
     * forwarding to the change-password page.
     */
    public static final String ERROR_CODE = "error_code";

    /**
     * Request parameter names read by getWebOperator; the auth token is checked before the
     * fail-over password, which is checked before plain credentials.
     */
    private static final String PARAM_FAIL_OVER_PW = "fail-over";
    private static final String PARAM_FAIL_OVER_USER = "fail-over-user";
    private static final String PARAM_FAIL_OVER_KEY = "fail-over-key";
    private static final String PARAM_AUTH_TOK = "auth-tok";

    /**
     * Reason text of the last failure written to the audit log; it starts empty, so the first
     * non-empty reason is always logged.
     */
    private String lastFailureAudit = "";

    @Override
    @Nullable
    public WebOperator login(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws ValidationException, IOException, ServletException {
        String user;
        String pass;
        String mode;
        try {            
            user = AbstractServletBase.getInternationalParameter(req, "name");
            pass = AbstractServletBase.getInternationalParameter(req, "pass");
            mode = AbstractServletBase.getInternationalParameter(req, "mode");
            // A missing pass parameter falls back to a password left in the session, which
            // getChangePass removes as it reads it.
            if (pass == null) {
                pass = getChangePass(req);
            }
        } catch (Exception e) {
            CJProduct.logFault("Internationalization conversion failed", e);
            redirectToErrorPage(req, resp, "Internationalization_Conversion_failed");
            return null;
        }

        // In reset mode, a failed clear aborts the login; a successful clear continues into the
        // normal login with whatever pass was supplied.
        if ("resetpw".equals(mode) && !clearPassword(user, req, resp)) {
            redirectToErrorPage(req, resp, "Failed_to_reset_password");
            return null;
        }
        
        SecureString password = null;
        try {

            // The password lives only in this SecureString, which the finally block disposes on
            // every return and exception path.
            password = pass == null ? null : new SecureString(SimpleConverter.revertToChars(pass));

            WebOperator webOperator = getWebOperator(req, resp, user, password);
            if (null == webOperator) {
                // getWebOperator may already have sent a redirect (the expired fail-over case), so
                // nothing more may be written.
                if (resp.isCommitted()) {
                    return null;
                }
                // No operator yet, so show the login screen.

                // Includes an explicit fail-over parameter that's not been validated.
                // We don't want to redirect the response (breaking a page refresh
                // reconnect) so we forward instead.  Then a page refresh will reattempt
                // the failover.
                WebLoginValidator.markLoginSession(req.getSession());
                new Lvl5LoginPageCreator().createLoginPage(req, resp);
            } else {
                // A valid operator is still refused with 401 and an audit entry unless the request
                // matches the login session marked when the form was shown.
                if (!WebLoginValidator.isValidMarkedLoginRequest(req)) {
                    String remoteAddr = req.getRemoteAddr();
                    String remoteHost = req.getRemoteHost();
                    AuditLog.logComment(null, null, "Failed to authenticate request during login"
                            + " from addr=" + remoteAddr + " host=" + remoteHost + ". ", "");
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return null;
                }
            }
            return webOperator;

        } finally {
            if (password != null) {
                password.dispose();
            }
        }
    }

    /**
     * Consumes the "changepass" session attribute once by clearing it after reading, and never
     * creates a session.
     */
    public String getChangePass(@NotNull HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            String changepass = (String) session.getAttribute("changepass");
            if (changepass != null) {
                session.setAttribute("changepass", null);
                return changepass;
            }
        }
        return null;
    }

    @Override
    public void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest req, @NotNull HttpServletResponse resp)
            throws IOException, ServletException {
        HttpSession session = req.getSession();
        // We may be able to recover from embedded PasswordPolicyExceptions...
        if ((ex.getCause() instanceof PasswordPolicyException)) {
            int error = ((PasswordPolicyException) ex.getCause()).getErrorNumber();
            session.setAttribute(ERROR_CODE, error);
            WebLoginValidator.markLoginSession(session);
            // If the name cannot be read, the forward still happens, just without a stored
            // username.
            try {
                session.setAttribute("username", AbstractServletBase.getInternationalParameter(req, "name"));
            }
            catch (CJException e) {}
            RequestDispatcher dispatcher = req.getRequestDispatcher("/_common/lvl5/util/changepassword.jsp");
            dispatcher.forward(req, resp);
            return;
        }

        // For error 1024, go back to the requested path instead of the home page
        // and suppress the 'Operator authentication failed!' error message.
        if ((ex.getCause() instanceof CJException) && ((CJException) ex.getCause()).getErrorNumber() == 1024) {
            String path = req.getParameter("path");
            resp.sendRedirect(path != null ? "/?path=" + CJIO.urlQuery(path) : "/");
        }
        else {
            String remHost = req.getRemoteHost();
            String remAddr = req.getRemoteAddr();
            if (trace.general) {
                trace.error("Web Login failed from addr=" + remAddr + " host=" + remHost + ". Redirecting to login page", ex);
            }
            // Identical consecutive reasons are audited once; for example two bad passwords in a
            // row for the same operator produce one entry.
            String reasonMessage = getAuditLogFailureReason(req, ex);
            if (!lastFailureAudit.equals(reasonMessage)) {
                AuditLog.logComment(null, null, "Web Login failed from addr=" + remAddr + " host=" + remHost + ". " + reasonMessage, "");
                lastFailureAudit = reasonMessage;
            }
            // The session is dropped on a hard failure, so any login mark or attribute stored
            // earlier is gone.
            session.invalidate();
            String msgKey = "Operator_authentication_failed2";
            // The locked-account message appears only when the property is explicitly false; by
            // default excessive attempts show the generic message.
            if (ex instanceof ExcessiveAttemptsException && !CJProduct.getBooleanProperty("suppress_locked_login_message", true)) {
                msgKey = "This_account_has_been_locked";
            }

            redirectToErrorPage(req, resp, "Operator_authentication_failed1", msgKey);    
        }
    }

    /**
     * Prefers the exception's own message; otherwise it builds a category from the exception type
     * plus operator details.
     */
    private String getAuditLogFailureReason(@NotNull HttpServletRequest req, @NotNull ValidationException ex) {
        final String message = ex.getMessage();

        if (message != null) {
            return message;
        }
        else {
            String nameMessage = getUserNameInfo(req);
            if (ex instanceof InvalidCredentialsException) {
                return "Invalid credentials" + nameMessage;
            } else if (ex instanceof ExcessiveAttemptsException) {
                return "Excessive attempts" + nameMessage;
            } else {
                return "Login failure" + nameMessage;
            }
        }
    }

    @NotNull
    private String getUserNameInfo(@NotNull HttpServletRequest req) {
        // A known operator is named with its display name; an unknown name is shortened by
        // sanitizeName so a mistyped name is not written in full.
        String loginName = req.getParameter("name");
        if (loginName == null) {
            return "";
        }
        else {
            try {
                Operator operator = Operator.getOperator(loginName);
                return " for operator '" + loginName + "' (" + operator.getDisplayName() + ")";
            } catch (CJException e) {
                return " for unknown operator '" + sanitizeName(loginName) + "'";
            }
        }
    }

    /**
     * Keeps names of up to three characters and shortens longer ones, so "admin" becomes "adm*"
     * while "bob" stays "bob".
     */
    private String sanitizeName(String name) {
        if (name.length() <= 3) {
            return name;
        }
        else {
            return name.substring(0, 3) + "*";
        }
    }

    /**
     * Logging out needs no work from this provider.
     */
    @Override
    public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
        
    } 

    /**
     * The loopback literals match unconditionally; the machine's own short or full host name
     * counts as local only when no usable network interface exists.
     */
    public static boolean isLocalHost(String host) {

        boolean hasNIs = hasNetworkInterfaces();
        String machineName = CJProduct.getHostName();
        String fullMachineName = CJProduct.getFullHostName();
        return host.equalsIgnoreCase("127.0.0.1")
                || host.equalsIgnoreCase("localhost")
                || host.equalsIgnoreCase("::1")
                || host.equalsIgnoreCase("0:0:0:0:0:0:0:1")
                || (!hasNIs && (host.equalsIgnoreCase(machineName) || host.equalsIgnoreCase(fullMachineName)));
    }

    /**
     * Returns true at the first interface that is up, neither virtual nor loopback, and has an
     * IPv4 address; an error on one interface skips it, and an error listing interfaces yields
     * false.
     */
    private static boolean hasNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> myNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (myNetworkInterfaces.hasMoreElements()) {
                NetworkInterface net = myNetworkInterfaces.nextElement();
                try {
                    if (net.isUp() && !net.isVirtual() && !net.isLoopback()) {
                        for (InterfaceAddress interfaceAddr : net.getInterfaceAddresses()) {
                            if (interfaceAddr != null && (interfaceAddr.getAddress() instanceof Inet4Address)) {
                                return true;
                            }
                        }

                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * When CJProduct.isAOpen is true the CVU setting alone decides; otherwise the request must
     * come from the local host.
     */
    public static boolean hasPhysicalAccessToServer(String host) {
        if (CJProduct.isAOpen()) {
            return CvuSettings.isAllowedToClearPassword();
        }
        else {
            return isLocalHost(host);
        }
    }

    /**
     * Passes up to three message keys, with missing ones as null and any beyond the third ignored,
     * plus the raw language parameter.
     */
    private void redirectToErrorPage(HttpServletRequest req, HttpServletResponse resp, String... msgKeys) throws IOException {
        String msgKey1 = msgKeys.length >= 1 ? msgKeys[0] : null;
        String msgKey2 = msgKeys.length >= 2 ? msgKeys[1] : null;
        String msgKey3 = msgKeys.length >= 3 ? msgKeys[2] : null;
        ServletBase.redirectToErrorPageFromCurrent(req, resp, req.getParameter("language"), msgKey1, msgKey2, msgKey3);
    }

    private WebOperator getWebOperator(HttpServletRequest req, HttpServletResponse resp, String user,
                                       SecureString password) throws IOException, ServletException, ValidationException {

        if (trace.verbose) trace.info("Starting getWebOperator");

        // Creates the session if absent so each branch below, and the login page after a null
        // result, runs with one.
        req.getSession(true);

        if (req.getParameter(PARAM_AUTH_TOK) != null) {
            // Login with a server token.
            try {
                ServerTokenManager instance = ServerTokenManager.getInstance();
                return instance.getWebOperator(req.getParameter(PARAM_AUTH_TOK));
            } catch (CJException e) {
                // Token lookup failures are wrapped so loginError handles them like any other
                // failed login.
                throw new ValidationException("HS login failure", e);
            }
        } else if (req.getParameter(PARAM_FAIL_OVER_PW) != null) {
            // Fail-over login: the user name arrives AES-encrypted and the fail-over
            // parameter must match the operator's stored encrypted password.
            // Only the default authenticator supports this.

            try {
                if (!Authentication.isDefault()) {
                    throw new CJException("Custom authenticators don't support fail-over");
                }
                // The fail-over user replaces the name parameter; if it does not decrypt to a
                // value, null is returned and the login page is shown.
                user = PolicyUtils.AESdecrypt(req.getParameter(PARAM_FAIL_OVER_USER));

                if (user == null) return null;

                Operator operator = Operator.getOperator(user);

                String rawpass = req.getParameter(PARAM_FAIL_OVER_PW);

                // The fail-over parameter must equal the operator's stored encrypted password byte
                // for byte as UTF-8, compared with MessageDigest.isEqual; a mismatch raises error
                // 1017.
                String expected = operator.getEncryptedPassword();
                if (expected == null || rawpass == null
                        || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                                                  rawpass.getBytes(StandardCharsets.UTF_8))) {
                    if (trace.general) {
                        trace.error("Invalid failover password for " + user);
                    }
                    throw new CJException(1017, "Invalid failover password for " + user);
                }

                if (req.getParameter(PARAM_FAIL_OVER_KEY) != null) {

                    // The key is a time value in milliseconds; adding 3,900,000 gives 65 minutes,
                    // so a key of 1,000,000 yields 4,900,000 for the expiry check.
                    long then = Long.parseLong(req.getParameter(PARAM_FAIL_OVER_KEY));
                    then += 3900000L; // one hour and five minutes after the fail-over key time

                    String msg = "Server down too long, reconnect directed to login for user=" + user;
                    // When checkExpired returns false, the user is redirected to the root with
                    // their name and path prefilled, and null tells login the response is already
                    // committed.
                    if (!RefreshHelper.checkExpired(then, msg)) {
                        String url = "/?username=" + CJIO.urlQuery(user);
                        String path = req.getParameter("path");
                        if (path != null) {
                            url = url + "&path=" + CJIO.urlQuery(path);
                        }
                        resp.sendRedirect(url);

                        return null;
                    }
                }

                // Successfully authenticated our failover operator
                return toWebOperator(operator);

            } catch (CJException e) {
                // Any fail-over failure, including an unknown operator, becomes a
                // ValidationException with the cause kept.
                throw new ValidationException(e);
            }

            // We have a username or password, validate with the active provider
        } else if (user != null || password != null) {

            // Substitutes an empty name or empty password so the provider receives no nulls when
            // only one credential was given.
            final String userToUse = user != null ? user : "";
            final SecureString passwordToUse = password != null ? password : new SecureString(new char[0]);

            // This is optional audit information.  We'll log where this login attempt
            // came from.
            String fromWhere = "web browser at " + req.getRemoteAddr();
            try {
                // The password characters are exposed only inside this accessor, for the duration
                // of the provider's validate call.
                return passwordToUse.execute(new SecureString.CharsAccessor<WebOperator>() {
                    @Override
                    public WebOperator execute(char[] chars) throws ValidationException {
                        // Use our configured password validator
                        return Authentication.getActiveProvider().validate(userToUse, chars, fromWhere);
                    }
                });
            } catch (com.callazo.green.addonsupport.web.auth.ValidationException e) {
                // Validation failures pass through unchanged so loginError sees their type and
                // cause.
                throw e;
            } catch (Exception e) {
                CJProduct.logFault("Unexpected error validating user/pass", e);
                // Unexpected errors are logged and replaced by a bare ValidationException, so
                // loginError reports a generic login failure.
                throw new com.callazo.green.addonsupport.web.auth.ValidationException();
            }
        } else {
            // No credentials were given, so the caller shows the login form.
            return null;
        }
    }

    private WebOperator toWebOperator(Operator operator) {
        // Builds the web operator as the "webOperator" bean from the application context, with the
        // operator as its constructor argument.
        return ApplicationContextFactory.getBean(WebOperator.class, "webOperator", new Object[] {operator});
    }

    /**
     * Clears a password only for a request with physical access and a valid "challenge_response"
     * for the "susupport" helper; it empties the stored password, flags it temporary, audits the
     * change and commits.
     */
    private boolean clearPassword(String user, HttpServletRequest req, HttpServletResponse resp) {
        if (!hasPhysicalAccessToServer(req.getRemoteHost())) return false;
        
        CoreDataSession cds = null;
        CoreOTP.DatabaseHelper dbHelper = null;

        try {
            cds = CoreDataSession.open(1);

            dbHelper = new CoreOTP.DatabaseHelper("susupport");

            String challengeResponse = req.getParameter("challenge_response");
            if( !dbHelper.validateResponse(challengeResponse) ) {
                return false;
            }

            Operator operator = Operator.getOperator(user);

            CoreNode operatorNode = operator.getNode(cds);

            CoreNode password = operatorNode.getExpectedChild("password");
            password.setValueString("");

            CoreNode temporary = operatorNode.getExpectedChild("password_is_temporary");
            temporary.setValueString("true");

            cds.logAuditDetail("Cleared password for " + operator.getDisplayName());
            cds.commit();
            return true;

        } catch (Exception e) {
            CoreProduct.logFault("Failed to reset password", e);
        } finally {
            // Both resources are closed on every exit, including the early false return after a
            // failed challenge.
            if( dbHelper != null ) {
                dbHelper.close();
            }

            if( cds != null ) {
                cds.close();
            }
        }

        return false;
    }

}
