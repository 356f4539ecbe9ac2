package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This interface defines the contract for authenticating web clients. It is used
 * as part of the Single Sign On security implementation for CJ-based web transactions.
 * <p></p>
 * An instance of Authenticator can be set on the {@link SingleSignOnSupport} class allowing for custom
 * authentication code to be plugged into the Single Sign On pathway.
 */
public interface Authenticator {
    /**
     * Validate the user based on the login name and password.
     *
     * @param loginName name of the user. Must match the user's name exactly.
     * @param password the user's password.
     * @param securityTicket the WebSecurityTicket such as found in the request cookie. May be null for no cookie provided.
     * @return the operator object if successful, null if not.
     * @throws CJException if there is a problem other than authorization failure.
     */
    CJPrincipal validate(String loginName, char[] password, String securityTicket) throws CJException;

    /**
     * Get the CJPrincipal corresponding to the latest system root.
     *
     * @return the CJPrincipal corresponding to the latest system root, null if there is a problem.
     */
    CJPrincipal getRoot();

    /**
     * Informs the Authenticator that a logout is taking place. This can be as simple as deleting the user's
     * session. If Single Sign On functionality is being used, this function should access the Single Sign On
     * logout methods.
     *
     * @see SingleSignOnSupport
     *
     * @param req the request
     * @param resp the response
     */
    void logout(HttpServletRequest req, HttpServletResponse resp);
   
}
