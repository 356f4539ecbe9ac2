package com.callazo.green.addonsupport.web.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used in concert with &lt;authentication providerClass="..."&gt; tag in the add-on
 * definition file. The provider is invoked as
 * part of the login and logout sequence for the web UI. This permits add-ons to provide alternative
 * authentication methods (LDAP, remote databases, etc).
 * <p>
 * To register an instance of this provider, create a class which implements this interface and
 * indicate it as a provider via:
 * <pre><code>
 *     &lt;authentication providerClass="com.example.web.BestWebOperator"/&gt;
 * </code></pre>
 * <p>
 * Providers are intended to allow central processing within the {@link #login(HttpServletRequest, HttpServletResponse)} and
 * {@link #logout(WebOperator, HttpServletRequest, HttpServletResponse)} methods.</p>
 *
 */

public interface WebOperatorProvider
{
    /**
     * Validate the credentials provided in the given request, creating and returning an operator object
     * if the credentials are valid. The request may or may not provide credentials. If credentials are not provided,
     * then this method should either automatically generate an Operator (if anonymous logins or other automatic
     * methods are allowed), or it should generate an appropriate error redirect and return <code>null</code>.
     *
     * @param request  the request which may or may not provide credentials
     * @param response the response to the UI
     * @return A valid operator, or <code>null</code> if the login process has terminated redirected or otherwise
     * established a response.
     * @throws ValidationException     if the provided credentials are not valid.
     * @throws IOException if any IOException occurs.
     * @throws ServletException if the operation causes a servlet exception.
     */
    @Nullable
    WebOperator login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws ValidationException, IOException, ServletException;

    /**
     * Indicate an error to the UI, if no other more appropriate response is available.
     *
     * @param ex       the validation failure to report
     * @param request  the raw request
     * @param response the response from this web interface
     * @throws IOException if an I/O error occurs
     */
    void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException;

    /**
     * Process a logout request for the give web operator
     *
     * @param operator the operator performing logout
     * @param request  the logout request from the UI
     * @param response the response to send to the UI
     * @throws IOException if an I/O error occurs
     */
    void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException;

    /**
     * Validate the provided credentials, without altering the HTTP request.
     *
     * @param username user for which to validate
     * @param password the password to validate against
     * @param host     the account host
     * @return the {@link WebOperator} object corresponding to the credentials
     * @throws ValidationException if the credentials are not valid
     */
    @NotNull
    WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException;

    /**
     * Get implementation-specific HTML that will be embedded on the login page of the built-in web application.
     * @param request the incoming servlet request.
     * @param translatedText translated text.
     * @return A string HTML representation of some implementation-specific UI component. The default implementation
     * returns an empty String.
     */
    default String addLoginHtml(HttpServletRequest request, String translatedText)
    {
        // An empty string means nothing is added to the login page. Providers that add no login
        // markup need not override this. The translated text is handed in so the markup can use
        // it.
        return "";
    }
}
