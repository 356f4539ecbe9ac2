package com.callazo.green.tomcat.security;

import com.callazo.green.auth.BasicAuthRequestFilter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.CoreProduct;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.RealmBase;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * A much simplified interface to authenticate web log in users only.
 * {@code authenticate} is through {@code RealmBase} with different flows for regular operators
 * vs a server-side HSNav logging in as the root operator with the HS password.
 * {@code findSecurityConstraints} just makes a note of the IP address
 * {@code hasRole} tests roles against the operator of the principal
 */
public class CJWebRealm extends RealmBase {

    /**
     * Per-thread state: the address from findSecurityConstraints and the last failure, read later
     * by the authenticator on the same request thread.
     */
    private ThreadLocal<String> loginAddresses = new ThreadLocal<String>();
    private ThreadLocal<LoginFailure> failureReasons = new ThreadLocal<LoginFailure>();

    public CJWebRealm() {
        // Sets the failure only for the constructing thread; other threads start with null and so
        // read "unknown".
        clearFailure();
    }

    private static class LoginFailure {
        String key;
        String text;

        public LoginFailure(String key, String text) {
            this.key = key;
            this.text = text;
        }
    }

    protected String getName() {
        return "CJWebRealm";
    }

    /**
     * Both return null because authenticate(String, String) is overridden and does not use the
     * RealmBase password lookup.
     */
    protected String getPassword(String username) {
        return null;
    }

    protected Principal getPrincipal(String username) {
        return null;
    }

    public Principal authenticate(String username, String credentials) {
        // The address was captured earlier on this thread by findSecurityConstraints; it may be
        // null if that did not run.
        String addr = loginAddresses.get();
        if (username == null || credentials == null) {
            return null;
        }

        try {
            CJPrincipal principal;
            // A username equal to the root operator's login name is checked against the HS
            // password and never against the normal operator validation.
            if (username.equals(Operator.getRootOperator().getLoginName())) {
                principal = authenticateHSServerRequest(credentials);
            } else {
                principal = authenticateRequest(username, credentials, addr);
            }

            // A success clears any failure left over from an earlier attempt on this thread.
            clearFailure();
            return principal;

        }
        catch (CJException e) {
            // The failure is stored so forwardToErrorPage can show its text and key; returning
            // null tells the container that login failed.
            setFailure(e.getErrorNumber());
            return null;
        }
    }

    private CJPrincipal authenticateRequest(String username, String credentials, String addr) throws CJException {
        return SingleSignOnSupport.getAuthenticator().validate(username, credentials.toCharArray(), addr);
    }

    private CJPrincipal authenticateHSServerRequest(String credentials) throws CJException {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            String hsPassword = HSUtil.getPassword(session);
            // A mismatch uses 1017, the same code as an ordinary login error.
            if (!credentials.equals(hsPassword)) {
                throw new CJException(1017);
            }
            return SingleSignOnSupport.getAuthenticator().getRoot();
        }
        catch (CoreDatabaseException dbex) {
            // Database failures are reported as 1015; the session is still closed in finally.
            throw new CJException(1015);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * We've overridden this only as a way to grab a Request object and extract an IP address
     * so we can use it later to help with login problems.
     *
     * @param request request
     * @param context context
     * @return {@code super.findSecurityConstraints(request, context)}
     */
    @Override
    public SecurityConstraint[] findSecurityConstraints(Request request, Context context) {
        HttpServletRequest hreq = request.getRequest();
        String addr = hreq.getRemoteAddr();
        loginAddresses.set(addr);

        return super.findSecurityConstraints(request, context);
    }

    /**
     * Tests the role against the operator of the principal
     *
     * @param wrapper   Wrapper object associated with the incoming request
     * @param principal Principal containing the operator
     * @param role      the name to test
     * @return true if the operator passes the role test
     */
    public boolean hasRole(Wrapper wrapper, Principal principal, String role) {
        // Any principal that is not a CJPrincipal has no roles.
        if (principal instanceof CJPrincipal) {
            CJPrincipal prince = (CJPrincipal) principal;

            Operator op = (Operator) prince.getOperator();
            return BasicAuthRequestFilter.testOperatorRoles(role, op);
        }
        return false;
    }

    public void setFailure(int errorCode) {
        String key = getFailureKeyFor(errorCode);
        PropertyResource errorResource = new PropertyResource(LanguageManager.getSystemLocale(), "MessageLanguageResource");

        // Codes not listed in getFailureKeyFor map to DATABASE_ERROR and are shown with message
        // 1015; e.g. 1099 gives text "e1015_addon".
        if("DATABASE_ERROR".equals(key)) {
            // unknown error codes use the database error message
            errorCode = 1015;
        }

        // The message key is "e<code>_addon"; the distribution name is passed as an argument to
        // the message.
        String text = errorResource.lookup("e" + errorCode + "_addon", new String[]{CoreProduct.getDistName()});
        failureReasons.set(new LoginFailure(key, text));
    }

    public void clearFailure() {
        // Empty strings, not null, so the error page receives blank attributes after a clear.
        failureReasons.set(new LoginFailure("", ""));
    }

    public String getFailureReason() {
        LoginFailure loginFailure = failureReasons.get();
        // Null only on threads where no set or clear has run.
        if (loginFailure == null) {
            return "unknown";
        }
        return (loginFailure.text);
    }

    public String getFailureKey() {
        LoginFailure loginFailure = failureReasons.get();
        if (loginFailure == null) {
            return "unknown";
        }
        return (loginFailure.key);
    }

    private static String getFailureKeyFor(int errorCode) {
        switch(errorCode) {
            case 1017:
                return("LOGIN_ERROR");
            case 1018:
                return("PASSWORD_POLICY_CHANGED");
            case 1019:
                return("PASSWORD_TEMPORARY");
            case 1020:
                return("PASSWORD_EXPIRED");
            case 1021:
                return("PASSWORD_LOCKEDOUT");
            case 1023:
                return("PASSWORD_MATCHES_LOGIN");
            case 1027:
                return("DUPLICATE_LOGIN");
        }
        return("DATABASE_ERROR");
    }
}
