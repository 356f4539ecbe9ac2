/*
 * Authenticates HTTP requests that carry an API key as refName:key, either raw in the cj-api-key
 * header or Base64-encoded after "Basic " in the Authorization header. doFilter first passes on
 * requests that already have a principal with a matching strict REST cookie. It then rejects plain
 * HTTP unless SOAP over HTTP is allowed, and looks the key up through KeyManager. Next it checks
 * the secret, the expiry and the allowed method and endpoint, and forwards a request wrapped with
 * a principal built from SystemApiOperator. init must run before doFilter, since it sets the
 * redirect settings, the log file and the HTTP flag.
 */
package com.callazo.green.auth;

import com.callazo.green.addonsupport.access.impl.OperatorImpl;
import com.callazo.green.addonsupport.web.auth.OperatorAdapter;
import com.callazo.green.apikey.ApiKey;
import com.callazo.green.apikey.KeyManager;
import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.Operator;
import com.callazo.green.oauth.filter.OauthPrincipal;
import com.callazo.green.oauth.utils.PrincipalRequestWrapper;
import com.callazo.green.webserver.SOAPMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApiKeyAuthRequestFilter extends BaseRedirectFilter implements Filter
{

    public static final String BASIC_AUTH_HEADER = "Basic ";
    public static final String APIKEY_ALT_HEADER = "cj-api-key";
    /**
     * Shared by all instances and used only to pick the random wait before a 401.
     */
    private static final SecureRandom secureDelayRandom = new SecureRandom();

    /**
     * Stays false when the settings file can't be loaded or the mode differs, so plain-HTTP
     * requests without a principal then get 403.
     */
    private boolean allowOverHttp = false;
    private FileLogger fileLogger;

    public ApiKeyAuthRequestFilter() {
    }

    public void init(final FilterConfig filterConfig) throws ServletException {
        super.redirectInit(filterConfig);
        createLogger();
        try {
            final WebserverSettingsManager webserverSettingsManager = new WebserverSettingsManager();
            webserverSettingsManager.loadConfig();
            allowOverHttp = SOAPMode.allowsoapoverhttp == webserverSettingsManager.getSoapMode();
        } catch (AbstractSettingsManager.CJConfigurationException e) {
            CJProduct.logFault("Could not load server settings file. " + e.getMessage());
        }
    }

    private void createLogger() {
        try {
            // Creates a date-stamped log named apikeyfilter; on IOException the field stays null.
            fileLogger = FileLogger.createDateStampLogger("apikeyfilter");
        } catch (IOException e) {
            // How to report errors later in code?
        }
    }

    private void logMessage(final HttpServletRequest req, final String msg) {
        try {
            // Each line records the client address; write errors are swallowed, so logging never
            // changes the response.
            fileLogger.println("Request from '" + req.getRemoteAddr() + "' - " + msg);
        } catch (IOException e) {
            // How to report errors later?
        }
    }

    @Nullable
    private String getIdKeyString(HttpServletRequest request) {
        // The dedicated header wins over Authorization and is returned as is, without Base64
        // decoding.
        final String customerHeader = request.getHeader(APIKEY_ALT_HEADER);
        if (customerHeader != null) {
            return customerHeader;
        }

        final String base64Info = extractToken(request.getHeader("Authorization"));
        if (base64Info == null) {
            return null;
        }
        // Only the Authorization token is decoded; the result is the plain refName:key text.
        return new String(Base64.getDecoder().decode(base64Info), StandardCharsets.UTF_8);
    }

    public boolean isMyRequest(HttpServletRequest servletRequest) {
        final String idKeyString = getIdKeyString(servletRequest);

        // This marker alone decides whether MultiAuthRequestFilter routes the request here; a
        // Basic header whose decoded text lacks it falls through to the Basic-auth filter.
        return idKeyString != null && idKeyString.contains("CJAPIKEY:"); // looks cheesy. would like to find something better
    }

    public void doFilter(final ServletRequest servletRequest,
                         final ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;  // This is why this filter should be invoked only if we are a HTTP filter
        final HttpServletResponse response = (HttpServletResponse) servletResponse;  // This is why this filter should be invoked only if we are a HTTP filter

        final Principal userPrincipal = request.getUserPrincipal();
        // An already authenticated request skips all key checks; verifyRestCookie sends the 403
        // itself on failure, so this branch only returns.
        if (userPrincipal != null) {
            if (verifyRestCookie(userPrincipal, request, response)) {
                super.continueRequest(request, request, servletResponse, filterChain);
            }
            return;
        }

        if (!request.isSecure() && !allowOverHttp) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Apikey Auth Over HTTP is not allowed.");
            return;
        }

        // License attributes are attached to the request before any key checks run.
        notateRequestForLicense(request);

        String apiKeyString = getIdKeyString(request);

        if (apiKeyString != null) {
            // Splits at the first colon, so the key may itself contain colons: "ops:a:b" gives
            // refName "ops" and key "a:b"; a leading colon (position 0) or no colon is rejected.
            final int separatorPos = apiKeyString.indexOf(':');
            if (separatorPos > 0) {
                String refName = apiKeyString.substring(0, separatorPos);
                String key = apiKeyString.substring(separatorPos+1);
                KeyManager keyManager = KeyManager.getInstance();

                Optional<ApiKey> optionalApiKey = keyManager.findApiKey(refName);
                if (optionalApiKey.isPresent()) {
                    ApiKey apiKey = optionalApiKey.get();
                    // verify authentication
                    if (keyManager.authenticateApiKey(apiKey, key)) {
                        if (apiKey.expired()) {
                            logMessage(request, "ID '" + apiKey.getRefName() + "' has expired");
                            response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        } else {
                            // verify HTTP method and endpoint
                            String method = request.getMethod();
                            String endpoint = request.getRequestURI();
                            if (apiKey.validEndpoint(method, endpoint)) {
                                HttpServletRequest useRequest = getPrincipalRequestWrapper(request, apiKey);
                                super.continueRequest(request, useRequest, servletResponse, filterChain);
                            } else {
                                logMessage(request, "Invalid endpoint for '" + apiKey.getRefName() + "' " + method + " " + endpoint);
                                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                            }
                        }

                        // Every path past a correct secret has already sent its own response or
                        // passed the request on, so the generic 401 below is skipped.
                        return;
                    } else {
                        logMessage(request, "authentication failed for '" + apiKey.getRefName() + "'");
                    }
                } else {
                    logMessage(request, "unknown ID '" + refName + "'");
                }
            } else {
                // the value may contain the key itself, so it is not logged
                logMessage(request, "id:key format invalid");
            }
        }

        // if request wasn't handled, send generic 401 to avoid providing info to hacker
        sendErrorWithRandomDelay(response);
    }

    private void sendErrorWithRandomDelay(HttpServletResponse response) throws IOException {
        try {
            // nextInt(500) yields 0 to 499, so the wait before each 401 from this filter is 500 to
            // 999 ms.
            final int delay = 500 + secureDelayRandom.nextInt(500);
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the 401 is still sent.
            Thread.currentThread().interrupt();
        }
        response.setHeader("WWW-Authenticate", "Basic realm=\"CJAPIKEY\", charset=\"UTF-8\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @NotNull
    private PrincipalRequestWrapper getPrincipalRequestWrapper(HttpServletRequest request, ApiKey apiKey)  {
        // The API key becomes an addon Operator, adapted to the core Operator type; the principal
        // holds both views of it.
        final Operator operatorObject = new OperatorAdapter(new SystemApiOperator(apiKey));
        final OperatorImpl operator = new OperatorImpl(operatorObject);
        final OauthPrincipal principal = new OauthPrincipal(operatorObject, operator);
        return new PrincipalRequestWrapper(request, principal);
    }

    private String extractToken(String authHeader) {
        // The prefix match is case-sensitive and needs the trailing space; "Basic " followed only
        // by spaces yields an empty string, not null.
        if ((authHeader != null) && (authHeader.startsWith(BASIC_AUTH_HEADER))) {
            String tokenValue = authHeader.substring(BASIC_AUTH_HEADER.length());
            if (tokenValue.length() > 0) {
                return tokenValue.trim();
            }
        }
        return null;
    }

}
