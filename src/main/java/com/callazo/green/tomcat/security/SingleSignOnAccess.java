package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface defines the contract used by add-on developers to access Tomcat single sign on functionality.
 * The implementation is registered with {@link SingleSignOnSupport}.
 * <p></p>
 * This interface has been provided for the information and use of add-on developers who are interested
 * in getting access to the logged-in user or possibly forcing a login.
 */
public interface SingleSignOnAccess {

    /**
     * Retrieve the CJPrincipal associated with this request.
     *
     * @param req HttpServletRequest from browser client
     * @return the CJPrincipal associated with request or null if a user has not logged in
     */
    @Nullable
    CJPrincipal getPrincipal(@NotNull HttpServletRequest req);

    /**
     * Log in the user associated with the specified the principal.
     *
     * @param req the HttpServletRequest from a client
     * @param principal the CJPrincipal representing the user
     */
    void login(@NotNull HttpServletRequest req, @NotNull CJPrincipal principal);

    /**
     * Log in the user associated with the specified security ticket and principal.
     *
     * @param req the HttpServletRequest from a client
     * @param principal the CJPrincipal representing the user
     * @param ticketName the security ticket name, may be null
     * @param ticketValue the security ticket value, may be null
     */
    void login(@NotNull HttpServletRequest req, @NotNull CJPrincipal principal, @Nullable String ticketName, @Nullable String ticketValue);

    /**
     * Attempt to log in the user with the supplied credentials.
     *
     * @param req HttpServletRequest from browser client
     * @param loginName the user's login name
     * @param password the user's password
     * @throws CJException thrown on login failure or unexpected conditions
     */
    void login(@NotNull HttpServletRequest req, @NotNull String loginName, @NotNull String password) throws CJException;

    /**
     * Logout
     *
     * @param req the HttpServletRequest from a client
     */
    void logout(@NotNull HttpServletRequest req);
}
