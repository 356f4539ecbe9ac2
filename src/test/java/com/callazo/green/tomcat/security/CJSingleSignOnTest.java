/*
 * Replaces the global authenticator in SingleSignOnSupport with one whose validate returns null,
 * and expects login to throw CJException with error number 1017. The previous authenticator is
 * read first and put back in a finally block, because the setting is shared static state that
 * later tests would otherwise inherit.
 */
package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Login by name and password through the single sign-on valve.
 */
class CJSingleSignOnTest
{
    @Test
    void anAuthenticatorRefusingWithNullIsALoginError()
    {
        Authenticator old = SingleSignOnSupport.getAuthenticator();
        // refuses as its contract allows: by returning null
        SingleSignOnSupport.setAuthenticator(new Authenticator() {
            public CJPrincipal validate(String loginName, char[] password, String ticket) { return null; }
            public CJPrincipal getRoot() { return null; }
            public void logout(HttpServletRequest req, HttpServletResponse resp) { }
        });
        // The proxy returns null from every method, which suits reference return types; a call to
        // a method with a primitive return type would throw instead.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        try {
            assertEquals(1017, assertThrows(CJException.class, () -> new CJSingleSignOn().login(req, "alice", "wrong")).getErrorNumber());
        } finally {
            SingleSignOnSupport.setAuthenticator(old);
        }
    }
}
