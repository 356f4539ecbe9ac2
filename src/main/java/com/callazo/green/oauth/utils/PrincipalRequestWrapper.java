package com.callazo.green.oauth.utils;

import java.security.Principal;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request that a REST filter authenticated itself (OAuth bearer token, Basic, API key), so
 * that the rest of the chain sees the given principal as the request's user. Roles are answered by
 * the given role test; without one, the user is in no role.
 */
public class PrincipalRequestWrapper extends HttpServletRequestWrapper
{
    private final Principal principal;
    private final Predicate<String> roleTester;

    public PrincipalRequestWrapper(HttpServletRequest request, Principal principal)
    {
        // Without a role test, isUserInRole always answers false.
        this(request, principal, null);
    }

    public PrincipalRequestWrapper(HttpServletRequest request, Principal principal, Predicate<String> roleTester)
    {
        super(request);
        this.principal = principal;
        this.roleTester = roleTester;
    }

    @Override
    public Principal getUserPrincipal()
    {
        return principal;
    }

    @Override
    public String getRemoteUser()
    {
        // No principal means an anonymous request, so there is no remote user either.
        return principal == null ? null : principal.getName();
    }

    @Override
    public boolean isUserInRole(String role)
    {
        // A request without a principal is in no role, whatever the role test would say.
        return principal != null && roleTester != null && roleTester.test(role);
    }
}
