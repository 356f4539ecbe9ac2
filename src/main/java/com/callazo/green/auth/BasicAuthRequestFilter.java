/*
 * Authenticates HTTP requests with a username and password from a Basic Authorization header
 * against operator records. It then passes on a request wrapped with an OauthPrincipal whose role
 * checks go through testOperatorRoles. A request that already has a principal is only checked for
 * its strict REST cookie and passed on unchanged. Validated operators must hold functional
 * privilege 220 and, when the funcpriv init parameter names one, that privilege too. init must run
 * first to load the redirect settings, the HTTP flag and the extra privilege.
 */
package com.callazo.green.auth;

import com.callazo.green.addonsupport.access.impl.OperatorImpl;
import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.oauth.filter.OauthPrincipal;
import com.callazo.green.oauth.utils.PrincipalRequestWrapper;
import com.callazo.green.webserver.SOAPMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class BasicAuthRequestFilter extends BaseRedirectFilter implements Filter
{

    public static final String BASIC_AUTH_HEADER = "Basic ";

    /**
     * -1 means no extra functional privilege is required; init sets it from funcpriv.
     */
    private int privilegeNumber;
    private boolean allowOverHttp = false;

    public BasicAuthRequestFilter() {
        privilegeNumber = (-1);
    }

    public void init(final FilterConfig filterConfig) throws ServletException {
        super.redirectInit(filterConfig);
        try {
            final WebserverSettingsManager webserverSettingsManager = new WebserverSettingsManager();
            webserverSettingsManager.loadConfig();
            // Any other mode, or a settings file that fails to load, leaves allowOverHttp false.
            allowOverHttp = SOAPMode.allowsoapoverhttp == webserverSettingsManager.getSoapMode();
        } catch (AbstractSettingsManager.CJConfigurationException e) {
            System.out.println("Could not load server settings file. " + e.getMessage());
        }
        final String privilegeParam = filterConfig.getInitParameter("funcpriv");
        if (privilegeParam != null) {
            // A name that maps to -1 leaves the extra privilege check off.
            privilegeNumber = PrivilegeSet.getNumberFromMemberName(privilegeParam);
        }
    }

    public boolean isMyRequest(HttpServletRequest servletRequest) {
        final String authHeader = servletRequest.getHeader("Authorization");
        return authHeader != null && authHeader.startsWith(BASIC_AUTH_HEADER);
    }

    public void doFilter(final ServletRequest servletRequest,
                         final ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;  // This is why this filter should be invoked only if we are a HTTP filter
        final HttpServletResponse response = (HttpServletResponse) servletResponse;  // This is why this filter should be invoked only if we are a HTTP filter
        // Remains the original request on the existing-principal path; replaced by the wrapper
        // after a successful login.
        HttpServletRequest useRequest = request;

        final Principal userPrincipal = request.getUserPrincipal();
        if (userPrincipal != null) {
            if (!verifyRestCookie(userPrincipal, request, response)) {
                return;
            }
        } else {
            if (!request.isSecure() && !allowOverHttp) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Basic Auth Over HTTP is not allowed.");
                return;
            }

            notateRequestForLicense(request);

            final String authHeader = request.getHeader("Authorization");
            final String base64Info = extractToken(authHeader);
            // No usable token: answers 401 with a Basic challenge for realm CJBasicAuth.
            if (base64Info == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"CJBasicAuth\", charset=\"UTF-8\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            final String decodedInfo = new String(Base64.getDecoder().decode(base64Info), StandardCharsets.UTF_8);
            final int separatorPos = decodedInfo.indexOf(':');
            // Splits at the first colon: "ann:pa:ss" gives user "ann" and password "pa:ss"; no
            // colon or an empty username gets 400.
            if (separatorPos <= 0) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);  // bad syntax, instead of forbidden
                return;
            }

            try {
                final String username = decodedInfo.substring(0, separatorPos);
                final String password = decodedInfo.substring(separatorPos + 1);
                useRequest = getPrincipalRequestWrapper(request, username, password);
            } catch (CJException ignored) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }

        super.continueRequest(request, useRequest, servletResponse, filterChain);
    }

    @NotNull
    private PrincipalRequestWrapper getPrincipalRequestWrapper(HttpServletRequest request, String username, String password) throws CJException {
        final Operator operatorObject = getOperatorObject(username, password, request.getRemoteAddr());
        final OperatorImpl operator = new OperatorImpl(operatorObject);
        final OauthPrincipal principal = new OauthPrincipal(operatorObject, operator);
        // Role checks on the wrapped request are answered by testOperatorRoles for this operator.
        return new PrincipalRequestWrapper(request, principal, role -> testOperatorRoles(role, operatorObject));
    }

    public static boolean testOperatorRoles(String role, Operator op) {

        // Every authenticated operator has the "login" role, in any letter case.
        if ("login".equalsIgnoreCase(role)) {
            return true;
        }

        // The session is closed by try-with-resources on every path.
        try (CoreDataSession session = CoreDataSession.open()) {
            final int privNumber = PrivilegeSet.getNumberFromMemberName(role);
            // Roles that name no privilege map to -1 and fall through to false.
            if (privNumber != -1) {
                // TODO: is this suitable for insight hierarchy roots?
                CoreNode geoRoot = session.getRoot().evalToNode("$geo");
                // Location privileges are tested at the node that "$geo" evaluates to from the
                // root.
                return op.hasLocationPriv(geoRoot, privNumber);
            }
        } catch (CoreDatabaseException | CoreExpressionException ignored) {
        }
        return false;
    }

    protected Operator getOperatorObject(String user, String passwd, String address) throws CJException
    {
        final Operator operator = Operator.validateOperator(user, passwd.toCharArray(), address);

        // The operator needs the remote data access privilege (220) and, if configured
        // through "funcpriv", that privilege as well.
        if (!operator.hasFunctionalPrivilege(220))
            throw new CJException("Operator does not have 'remote data access' privilege");

        // -1 skips this check; otherwise a failure names the missing privilege in the exception
        // message.
        if (privilegeNumber != -1 && !operator.hasFunctionalPrivilege(privilegeNumber))
            throw new CJException("Operator does not have " + PrivilegeSet.getMemberNameFromNumber(privilegeNumber));

        return operator;
    }

    private String extractToken(String authHeader) {
        // Case-sensitive prefix match; surrounding whitespace in the token is trimmed.
        if ((authHeader != null) && (authHeader.startsWith(BASIC_AUTH_HEADER))) {
            final String tokenValue = authHeader.substring(BASIC_AUTH_HEADER.length());
            if (!tokenValue.isEmpty()) {
                return tokenValue.trim();
            }
        }
        return null;
    }

}
