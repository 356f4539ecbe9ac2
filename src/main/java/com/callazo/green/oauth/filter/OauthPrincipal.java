/*
 * Principal built from an operator and its interface object, which are passed unchanged to
 * CJPrincipal.
 */
package com.callazo.green.oauth.filter;

import com.callazo.green.common.auth.IOperator;
import com.callazo.green.tomcat.security.CJPrincipal;

import javax.servlet.http.HttpServletRequest;

public class OauthPrincipal extends CJPrincipal {

    public OauthPrincipal(IOperator oper, Object operIface)
    {
        super(oper, operIface);
    }

    // No system connection is cached for OAuth principals.
    public Object getSystemConnection(HttpServletRequest request, String sessionKey) {return null;}

    /**
     * Discards the connection, so getSystemConnection still returns null afterward.
     */
    public void saveSystemConnection(HttpServletRequest request, String sessionKey, Object connection) { }
}
