/*
 * Wraps an operator as a Java security principal named by its login name, and gives each instance
 * a random token, drawn once at construction, that must match on later REST calls. Equality and
 * hashing use only the login name, so two principals for the same login are equal even when their
 * tokens differ. The session helpers store and read named objects in the request's HTTP session.
 */
package com.callazo.green.tomcat.security;

import com.callazo.green.common.auth.IOperator;

import java.security.Principal;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;

public class CJPrincipal implements Principal {
    /**
     * One generator is shared by every instance; nextLong may be negative, so a token can start
     * with a minus sign.
     */
    private static final SecureRandom restCookieRandom = new SecureRandom();

    private final IOperator oper;
    private final Object operIface;
    private boolean auditLogInOut = true;
    private final String restCookieValue;

    public CJPrincipal(IOperator oper, Object operIface) {
        this.oper = oper;
        this.operIface = operIface;
        // The token never changes afterwards, so a principal built again for the same operator
        // gets a new value.
        restCookieValue = Long.toString(restCookieRandom.nextLong());
    }

    public IOperator getOperator() {
        return oper;
    }

    public Object getWebOperator() {
        return operIface;
    }

    public String getName() {
        return oper.getLoginName();
    }

    public String toString() {
        return oper.getDisplayName();
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CJPrincipal that = (CJPrincipal) o;

        // The token and audit flag are ignored here, and hashCode below must stay consistent with
        // this login-name rule.
        return oper.getLoginName().equals(that.oper.getLoginName());

    }

    public int hashCode() {
        return oper.getLoginName().hashCode();
    }

    public void setAuditLoginOut(boolean shouldAudit) {
        auditLogInOut = shouldAudit;
    }

    public boolean getAuditLogInOut() {
        return auditLogInOut;
    }

    public Object getSystemConnection(HttpServletRequest req, String name) {
        // Passing false avoids creating a session just to look something up; with no session the
        // result is null.
        HttpSession session = req.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    public void saveSystemConnection(HttpServletRequest req, String name, Object value) {
        // Passing true creates the session when none exists, so the value is always stored.
        HttpSession session = req.getSession(true);
        session.setAttribute(name, value);
    }

    /**
     * Each principal has a unique cookie value that must be saved alongside the client on initial authentication
     * and match whatever is offered up on subsequent rest calls.
     *
     * @return this user session's cookie value
     */
    @NotNull
    public String getRestCookieValue() {
        return restCookieValue;
    }
}
